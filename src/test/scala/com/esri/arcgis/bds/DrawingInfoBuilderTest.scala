package com.esri.arcgis.bds

import org.json4s.native.JsonMethods.parse
import org.json4s.{DefaultFormats, Formats}
import org.junit.Assert._
import org.junit.Test

class DrawingInfoBuilderTest {
  implicit val formats: Formats = DefaultFormats

  @Test
  def defaultDrawingInfo(): Unit = {
    // a point source with geohashes on a MapServer: aggregation renderer, flat triangles first
    val points = parse(DrawingInfoBuilder.normalizeDrawingInfoToDefaults(
      ServiceDefinitionRequest("MapServer", "esriGeometryPoint", Defaults.DEFAULT_ESRI_GEO_HASHES_ARRAY))) \ "renderer"
    assertEquals("aggregation", (points \ "type").extract[String])
    assertEquals(("flatHexagon", "102100"), ((points \ "geoHashStyle" \ "style").extract[String], (points \ "geoHashStyle" \ "sr").extract[String]))
    assertEquals("esriSMS", (points \ "featureRenderer" \ "symbol" \ "type").extract[String])
    assertEquals(List(255, 0, 0, 50), (points \ "binRenderer" \ "minColor").extract[List[Int]])
    assertEquals(org.json4s.JNull, points \ "binRenderer" \ "minValue")

    // a polygon source without geohashes: the feature renderer only
    val polygons = parse(DrawingInfoBuilder.normalizeDrawingInfoToDefaults(ServiceDefinitionRequest("MapServer", "esriGeometryPolygon"))) \ "renderer"
    assertEquals("simple", (polygons \ "type").extract[String])
    assertEquals(List(255, 0, 0, 150), (polygons \ "symbol" \ "color").extract[List[Int]])

    // a point source without geohashes gets the default style; a short colour is padded
    val request = AggregationRendererRequest("{}", labelsColor = Array(10, 20))
    val built = parse(DrawingInfoBuilder.build("esriGeometryPoint", null, "mapserver", request)) \ "renderer"
    assertEquals("geohash", (built \ "geoHashStyle" \ "style").extract[String])
    assertEquals(List(10, 20, 0, 255), (built \ "labels" \ "color").extract[List[Int]])
    assertEquals(parse("""{"renderer": {}}"""), parse(DrawingInfoBuilder.build("esriGeometryPoint", null, "FeatureServer", request)))

    // a drawing info given is kept as it is; an empty one counts as none
    val given = """{"renderer": {"type": "simple"}}"""
    assertEquals(given, DrawingInfoBuilder.normalizeDrawingInfoToDefaults(ServiceDefinitionRequest("MapServer", "esriGeometryPoint", drawingInfo = given)))
    val empty = DrawingInfoBuilder.normalizeDrawingInfoToDefaults(ServiceDefinitionRequest("MapServer", "esriGeometryPolyline", drawingInfo = "{ }"))
    assertEquals("esriSLS", (parse(empty) \ "renderer" \ "symbol" \ "type").extract[String])
  }
}
