/*
 * Checks the round trip between feature JSON and BDSFeature. An array of four features is read
 * against a data source with three fields. It is then written back as WGS84 feature JSON and
 * turned into the documents built for Elasticsearch. The same JSON is read twice: once dropping
 * object ids and minting new global ids, and once keeping both. Later assertions use whichever
 * array still holds the values they need.
 */
package com.esri.arcgis.bds

import org.json4s.native.JsonMethods.parse
import org.json4s.{DefaultFormats, Formats, JNothing}
import org.junit.Assert._
import org.junit.Test

class BDSFeatureTest {
  implicit val formats: Formats = DefaultFormats

  /**
   * Only objectid, name and globalid are fields, so the "other" attribute of the first feature has
   * nowhere to go.
   */
  private val dataSource = new DataSource("ds", "layer",
    Array(BDSField("objectid", BDSFieldType.Long), BDSField("name", BDSFieldType.String), BDSField("globalid", BDSFieldType.String)),
    new java.util.HashMap[String, String](), Defaults.DEFAULT_TIMESTAMP_FIELD_NAME)

  /**
   * The indexes 0 to 3 used below follow this order: a Web Mercator point, a polygon with no
   * spatial reference, an envelope with empty attributes, and a feature with no geometry.
   */
  private val featuresJson =
    """[{"geometry": {"x": -13046165.9, "y": 4036389.8, "spatialReference": {"wkid": 102100}}, "attributes": {"objectid": 7, "name": "a", "other": 1}},
      | {"geometry": {"rings": [[[0, 0], [10, 0], [10, 10], [0, 10], [0, 0]]]}, "attributes": {"name": "b", "globalid": "{OLD}"}},
      | {"geometry": {"xmin": 1, "ymin": 2, "xmax": 3, "ymax": 4}, "attributes": {}},
      | {"attributes": {"name": "d"}}]""".stripMargin

  @Test
  def featuresFromJsonAndBack(): Unit = {
    // object ids and attributes that are not fields are dropped, a new global id replaces the old
    val features = BDSFeature.toFeatureArray(featuresJson, dataSource, includeOID = false, generateNewGlobalId = true)
    // With includeOID = false the first feature keeps only name and a generated globalid; objectid
    // goes along with the non-field "other".
    assertEquals(Set("name", "globalid"), features(0).attributes.keySet.toArray.toSet)
    // The pattern wants a braced 36-character string of hex digits and dashes, which "{OLD}"
    // cannot match, so the old id was replaced.
    assertTrue(features(1).getAsString("globalid").matches("\\{[0-9A-F-]{36}\\}"))
    assertFalse(features(3).hasGeometry)
    val kept = BDSFeature.toFeatureArray(featuresJson, dataSource, includeOID = true, generateNewGlobalId = false)
    assertEquals((7L, "{OLD}"), (kept(0).getAsLong("objectid", -1), kept(1).getAsString("globalid")))

    // back to feature JSON in WGS84
    val back = parse(BDSFeature.toFeatureJsonArrayString(features)).children
    assertEquals(4326, (back(0) \ "geometry" \ "spatialReference" \ "wkid").extract[Int])
    // The point's Web Mercator x and y come back as about -117.196 and 34.057 degrees, within
    // 0.001.
    assertEquals(-117.196, (back(0) \ "geometry" \ "x").extract[Double], 0.001)
    assertEquals(34.057, (back(0) \ "geometry" \ "y").extract[Double], 0.001)
    assertEquals(JNothing, back(3) \ "geometry")

    // the Elasticsearch documents: a point as "lat,lon", shapes as GeoJSON, the geohash at the centre
    val point = parse(features(0).toGeoJson("geometry", addEsriGeoHashField = true))
    // The expected string is built from the WGS84 values read back above, y first and then x.
    val (x, y) = ((back(0) \ "geometry" \ "x").extract[Double], (back(0) \ "geometry" \ "y").extract[Double])
    assertEquals(s"$y,$x", (point \ "geometry").extract[String])
    // For a point the geohash field repeats the geometry string exactly.
    assertEquals(point \ "geometry", point \ "---geo_hash---")
    assertTrue((point \ "---timestamp---").extract[Long] > 0)
    val polygon = parse(kept(1).toGeoJson("shape", addEsriGeoHashField = true))
    // The ring spans 0 to 10 on both axes, so its centre, and thus its geohash, is "5.0,5.0".
    assertEquals(("Polygon", "5.0,5.0", "b"), ((polygon \ "shape" \ "type").extract[String], (polygon \ "---geo_hash---").extract[String], (polygon \ "name").extract[String]))
    val envelope = parse(kept(2).toGeoJson("shape", addEsriGeoHashField = false))
    // The envelope becomes two corners: [xmin, ymax] = [1, 4], then [xmax, ymin] = [3, 2].
    assertEquals(List(List(1.0, 4.0), List(3.0, 2.0)), (envelope \ "shape" \ "coordinates").extract[List[List[Double]]])
    assertEquals(JNothing, envelope \ "---geo_hash---")
    // A feature without geometry gets no shape member, even when the geohash field is asked for.
    assertEquals(JNothing, parse(kept(3).toGeoJson("shape", addEsriGeoHashField = true)) \ "shape")
  }
}
