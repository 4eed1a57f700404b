/*
 * Runs the plug-in's grid and polygon aggregations on the shared test node through its REST API,
 * and checks the builders offline. searchGrid posts each aggregation to the lazily created
 * one-shard point index. It parses the reply with the plug-in's named parsers, so the class of the
 * result shows which grid variant answered. Polygon searches count the same points per polygon of
 * a second index, passing the node's cluster name and transport port. Every HTTP call goes through
 * rest, which starts the node first.
 */
package com.esri.arcgis.bds.aggregation

import java.net.URI

import scala.collection.JavaConverters._

import com.esri.arcgis.bds.TestNode
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.LongHexagonGridAggregationBuilder
import com.esri.arcgis.bds.aggregation.bucket.polygons.GeoPolygonsAggregationBuilder
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.LongSquareGridAggregationBuilder
import com.esri.arcgis.bds.aggregation.util.EsriAggregationBuilders
import com.esri.core.geometry.SpatialReference
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.elasticsearch.action.search.SearchResponse
import org.elasticsearch.common.io.stream.BytesStreamOutput
import org.elasticsearch.common.xcontent.NamedXContentRegistry
import org.elasticsearch.common.xcontent.json.JsonXContent
import org.elasticsearch.search.aggregations.AggregationBuilder
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation
import org.elasticsearch.search.builder.SearchSourceBuilder
import org.json4s._
import org.json4s.native.JsonMethods._
import org.junit.Assert._
import org.junit.Test

class EsriAggregationTest {
  import EsriAggregationTest._

  @Test def gridCountsOfEachStyle(): Unit = {
    val mercator = SpatialReference.create(102100)
    // a and its twin share every cell; b, 1.4 km off, shares only the coarse ones; c is far away
    val coarse = Seq(3L, 1L)
    val fine = Seq(2L, 1L, 1L)
    // Each case gives the style, level, spatial reference, expected parsed class and bucket
    // counts. For example, square at level 5 answers as ParsedLongSquareGrid and at level 33 as
    // ParsedStringSquareGrid.
    val cases = Seq(
      ("square", 5, mercator, "ParsedLongSquareGrid", coarse),
      ("square", 33, mercator, "ParsedStringSquareGrid", fine),
      ("flatTriangle", 5, mercator, "ParsedLongTriangleGrid", coarse),
      ("flatTriangle", 23, mercator, "ParsedStringTriangleGrid", fine),
      ("pointyTriangle", 5, mercator, "ParsedLongTriangleGrid", coarse),
      ("pointyTriangle", 23, mercator, "ParsedStringTriangleGrid", fine),
      ("flatHexagon", 5, mercator, "ParsedLongHexagonGrid", coarse),
      ("pointyHexagon", 23, mercator, "ParsedStringLongHexagonGrid", fine),
      ("flatHexagon", 32, mercator, "ParsedStringHexagonGrid", fine),
      ("geohash", 3, SpatialReference.create(4326), "ParsedGeohashGrid", coarse),
      ("geohash", 12, SpatialReference.create(4326), "ParsedGeohashGrid", fine))
    for ((style, level, sr, parsed, counts) <- cases) {
      val grid = searchGrid(EsriAggregationBuilders.esriGeoHash("cells", style, level, sr, "location", 100))
      assertEquals(s"$style $level", parsed, grid.getClass.getSimpleName)
      // Counts are sorted high to low before comparing, so the order of buckets in the reply does
      // not matter.
      assertEquals(s"$style $level", counts, grid.getBuckets.asScala.map(_.getDocCount).sorted.reverse)
    }
  }

  @Test def polygonCountsOverPolygonIndex(): Unit = {
    // Two 0.01-degree squares near longitude 10, latitude 45 are indexed with refresh=true, so the
    // search right after sees them.
    rest("POST", "/agg_polygons/polygon/_bulk?refresh=true",
      Seq(polygon("p1", 10.0, 45.0), polygon("p2", 10.01, 45.01)).map(p => s"""{"index":{}}\n$p\n""").mkString)
    val (status, body) = polygonSearch("agg_polygons")
    assertEquals(body, 200, status)
    implicit val formats: Formats = DefaultFormats
    val counts = (parse(body) \ "aggregations" \ "regions" \ "buckets").children
      .map(b => (b \ "key").extract[String] -> (b \ "doc_count").extract[Long]).toMap
    // The twins at 45.0017,10.0013 fall inside p1 and the third point inside p2. The far point is
    // in no polygon, so it counts under the default category name. The document without a location
    // is not counted.
    assertEquals(Map("p1" -> 2L, "p2" -> 1L, "___default_category_name___" -> 1L), counts)
    // a polygon without an id, second in the one shard, fails the layer instead of leaving it short
    rest("PUT", "/agg_bad_polygons", """{"settings":{"number_of_shards":1}}""")
    rest("POST", "/agg_bad_polygons/polygon/_bulk?refresh=true", Seq(polygon("p1", 10.0, 45.0),
      polygon("p2", 10.01, 45.01).replace("\"id\":\"p2\",", "")).map(p => s"""{"index":{}}\n$p\n""").mkString)
    // The whole search is answered with 400 rather than with counts for p1 alone.
    assertEquals(400, polygonSearch("agg_bad_polygons")._1)
  }

  @Test def polygonBuilderRendersAndTravels(): Unit = {
    // the layer is found by index and id field alone, so type and shape field may be left out
    val builder = new GeoPolygonsAggregationBuilder("regions").field("location.point")
      .polygonIndex("agg_polygons").polygonIdField("id").size(5)
    val json = (b: AggregationBuilder) => new SearchSourceBuilder().aggregation(b).toString
    // The rendered JSON must hold exactly one "size" key.
    assertEquals(1, "\"size\"".r.findAllIn(json(builder)).size)
    val out = new BytesStreamOutput()
    // Writing to a stream and reading back through the stream constructor must give the same JSON,
    // as the builder does when it is sent between nodes.
    builder.writeTo(out)
    assertEquals(json(builder), json(new GeoPolygonsAggregationBuilder(out.bytes.streamInput)))
  }

  @Test def refusals(): Unit = {
    // The long square grid refuses precision 32 and the long hexagon grid refuses 22, already in
    // the builder.
    assertThrows(classOf[IllegalArgumentException], () => new LongSquareGridAggregationBuilder("a").precision(32))
    assertThrows(classOf[IllegalArgumentException], () => new LongHexagonGridAggregationBuilder("a").precision(22))
    assertThrows(classOf[IllegalArgumentException],
      () => EsriAggregationBuilders.esriGeoHash("a", "circle", 5, SpatialReference.create(102100)))
    // An unknown style is also refused when the mapping is created, and the body carries the
    // plug-in's message.
    val (status, body) = rest("PUT", "/agg_refused", mapping("""{"style":"circle","sr":"102100","lods":5}"""))
    assertEquals(400, status)
    assertTrue(body, body.contains("Unknown esri geohash style"))
    // a second type may share the field only with the same hashes
    val square = (lods: Int) => properties(s"""{"style":"square","sr":"102100","lods":$lods}""")
    assertEquals(200, rest("PUT", "/agg_types", s"""{"mappings":{"point":${square(35)}}}""")._1)
    val second = (lods: Int) => rest("PUT", "/agg_types/_mapping/other", square(lods))._1
    // A second type with 12 levels is refused, while 35 levels, the same as the first type, is
    // accepted.
    assertEquals(Seq(400, 200), Seq(second(12), second(35)))
  }
}

object EsriAggregationTest {
  /**
   * The registry holds the plug-in's named parsers, so SearchResponse.fromXContent can turn typed
   * results into the parsed grid classes.
   */
  private val registry = new NamedXContentRegistry(new BDSAggregationPlugin().getNamedXContent)

  private def properties(hashes: String) =
    // The esri_geo_hash field takes a list of hash specs and has a geo_point sub-field "point",
    // which the polygon search reads as location.point.
    s"""{"properties":{"location":{"type":"esri_geo_hash","hashes":[$hashes],"fields":{"point":{"type":"geo_point"}}}}}"""

  /**
   * Puts the properties under the single type "point".
   */
  private def mapping(hashes: String) = s"""{"mappings":{"point":${properties(hashes)}}}"""

  /**
    * The point index, made on first use, in one shard: four points, two of them equal, and a
    * document without one. Flat triangles go past level 31 for the finest hexagons.
    */
  private lazy val points: String = {
    // .tail drops the opening brace of the mapping, so that it continues the settings object as
    // one JSON body.
    rest("PUT", "/agg_points", """{"settings":{"number_of_shards":1},""" + mapping(
      """{"style":"square","sr":"102100","lods":35},{"style":"flatTriangle","sr":"102100","lods":33},
        |{"style":"pointyTriangle","sr":"102100","lods":25},{"style":"geohash","sr":"4326","lods":12}""".stripMargin).tail)
    // Locations are "lat,lon" strings. The first two are equal, the third is 0.01 degrees off on
    // both axes, and the fourth is in the other hemisphere.
    val docs = Seq("45.0017,10.0013", "45.0017,10.0013", "45.0117,10.0113", "-30.2,-70.3")
    // The trailing "{}" is the document without a location.
    rest("POST", "/agg_points/point/_bulk?refresh=true",
      (docs.map(p => s"""{"location":"$p"}""") :+ "{}").map(d => s"""{"index":{}}\n$d\n""").mkString)
    "agg_points"
  }

  private def polygon(id: String, lon: Double, lat: Double) = {
    // A closed ring around (lon, lat) that spans 0.005 degrees each way: four corners, with the
    // first repeated at the end.
    val ring = Seq((lon - 0.005, lat - 0.005), (lon + 0.005, lat - 0.005), (lon + 0.005, lat + 0.005),
      (lon - 0.005, lat + 0.005), (lon - 0.005, lat - 0.005)).map { case (x, y) => s"[$x,$y]" }.mkString(",")
    s"""{"id":"$id","shape":{"type":"polygon","coordinates":[[$ring]]}}"""
  }

  /**
   * Searches the point index, which is created through points on first use, and counts the points
   * per polygon of the given index.
   */
  private def polygonSearch(index: String) = rest("POST", s"/$points/_search",
    s"""{"size":0,"aggs":{"regions":{"GeoPolygons":{"field":"location.point","polygon_index":"$index",
       |"polygon_type":"polygon","polygon_id_field":"id","polygon_shape_field":"shape",
       |"cluster_name":"${TestNode.clusterName}","tcp_port_number":${TestNode.tcpPort}}}}}""".stripMargin)

  /** Runs the aggregation through the REST API and reads it back with the plug-in's parsers. */
  private def searchGrid(aggregation: AggregationBuilder): MultiBucketsAggregation = {
    // typed_keys=true puts each aggregation's type before its name in the reply, which the parser
    // needs in order to pick the parsed class.
    val (status, body) = rest("POST", s"/$points/_search?typed_keys=true",
      new SearchSourceBuilder().size(0).aggregation(aggregation).toString)
    assertEquals(body, 200, status)
    val response = SearchResponse.fromXContent(JsonXContent.jsonXContent.createParser(registry, body))
    response.getAggregations.get[MultiBucketsAggregation](aggregation.getName)
  }

  private def rest(method: String, path: String, body: String): (Int, String) = {
    // Touching the client starts the shared node before the first HTTP call.
    TestNode.client()
    // An anonymous request class lets any method name, such as PUT or POST, carry a body.
    val request = new HttpEntityEnclosingRequestBase { override def getMethod: String = method }
    request.setURI(URI.create(s"http://${TestNode.host}:${TestNode.httpPort}$path"))
    request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON))
    // A new HTTP client is made per call and closed in finally, whatever the outcome.
    val client = HttpClients.createDefault()
    try {
      val response = client.execute(request)
      (response.getStatusLine.getStatusCode, EntityUtils.toString(response.getEntity))
    } finally client.close()
  }
}
