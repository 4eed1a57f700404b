/*
 * Runs the data loader end to end against the test node. Each test writes lines into a fresh
 * temporary directory, builds parameters from JSON with DIR replaced by that directory, and
 * executes the loader. It then reads the records back through the HTTP client in objectid order.
 * The cases cover points built from x/y columns in a CSV, GeoJSON polygons in JSON lines, bad
 * lines that must not take good ones down, and refusal when the target source does not exist.
 */
package com.esri.arcgis.bds.utility.load

import java.nio.file.Files

import com.esri.arcgis.bds.elastic.{HttpBDSClient, HttpBDSClientFactory}
import com.esri.arcgis.bds.utility.{InitializationException, Messages}
import com.esri.arcgis.bds.{BDSField, EsriGeometryType, TestNode}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class DataLoaderTest {

  private val connectionInfo = TestNode.connectionInfo()
  private val client = HttpBDSClientFactory.getClient(connectionInfo).asInstanceOf[HttpBDSClient]

  /** Loads one file with the given lines, with the parameters' JSON naming its directory DIR. */
  private def load(fileName: String, lines: Seq[String], json: String): (DataLoaderParams, Boolean) = {
    // A new directory per call means each load sees only its own file.
    val dir = Files.createTempDirectory("load")
    Files.write(dir.resolve(fileName), lines.asJava)
    // The parsed parameters are returned too, so tests can check the defaults filled in from the
    // JSON.
    val params = DataLoaderParams(json.replace("DIR", dir.toString))
    (params, DataLoader(connectionInfo, params).execute())
  }

  private def read(dataSourceName: String): Seq[Map[String, Any]] =
    // Sorting by objectid returns hits in file order, since the loader numbers records 1, 2, … as
    // asserted below; normalized point geometry comes back as a "y,x" string.
    client.query(dataSourceName, """{"sort":["objectid"]}""", returnRawJson = false, normalizeOutGeometry = true, None).hits.map(_.fields)

  @Test
  def loadsCsvIntoANewPointSource(): Unit = {
    val (params, loaded) = load("points.csv", Seq("name,x,y,t", "a,10.5,20.25,2020-01-02T15:30:00", "b,-30,40,2020-01-03T08:00:00"),
      """{"directoryToLoad":"DIR","dataSourceName":"load_points","attributes":[{"name":"name","type":"String"},
        |{"name":"x","type":"Double"},{"name":"y","type":"Double"},{"name":"t","type":"Date"}],"constructGeometryFromFields":true,
        |"xFieldName":"x","yFieldName":"y","ignoreFirstRow":true,"geometryFieldName":"geometry","createDataSource":true}""".stripMargin)
    // The JSON names no geometry type, batch size or start time field. Parsing still yields a
    // point type from constructGeometryFromFields, the default batch size and None.
    assertEquals((Some("x"), EsriGeometryType.esriGeometryPoint, DataLoaderParams.NUMBER_OF_RECORDS_PER_BATCH, None), (params.xFieldName, params.geometryType, params.recordsPerBatch, params.startTimeFieldName))
    assertTrue(loaded)
    assertEquals(2L, client.count("load_points"))
    val hits = read("load_points")
    // The header row is skipped, so a and b get objectids 1 and 2. Point x 10.5, y 20.25 reads
    // back as "20.25,10.5", and -30 comes back as "-30.0".
    assertEquals(Seq(("a", "20.25,10.5", 1), ("b", "40.0,-30.0", 2)), hits.map(f => (f("name"), f("geometry"), f("objectid"))))
    // 24-hour times: 16.5 hours apart
    assertEquals(BigInt(59400000), hits(1)("t").asInstanceOf[BigInt] - hits(0)("t").asInstanceOf[BigInt])
    // The source the loader creates carries a refreshInterval property of "1".
    assertEquals("1", client.getMetadataProperties("load_points").get("refreshInterval"))
  }

  @Test
  def loadsGeoJsonPolygonsFromJsonLines(): Unit = {
    // The first and last positions are equal, which closes the ring of this 2 by 1 rectangle.
    val polygon = """{"type":"Polygon","coordinates":[[[0,0],[2,0],[2,1],[0,1],[0,0]]]}"""
    val (_, loaded) = load("shapes.json", Seq(s"""{"name":"p","geometry":$polygon}""", s"""{"name":"q","geometry":$polygon}"""),
      """{"directoryToLoad":"DIR","dataSourceName":"load_shapes","attributes":[{"name":"name","type":"String"},
        |{"name":"geometry","type":"GeoShape"}],"geometryType":"esriGeometryPolygon","geometryFieldName":"geometry",
        |"createDataSource":true}""".stripMargin)
    assertTrue(loaded)
    val hits = read("load_shapes")
    assertEquals(Seq("p", "q"), hits.map(_("name")))
    val geometry = hits.head("geometry").asInstanceOf[Map[String, Any]]
    // Lowercasing lets either "Polygon" or "polygon" pass.
    assertEquals("polygon", geometry("type").toString.toLowerCase)
  }

  @Test
  def unreadableValuesLoseNoMoreThanTheirLine(): Unit = {
    // a shape neither as Esri JSON nor as GeoJSON, a line with a column too many, and a latitude Elasticsearch refuses
    val (_, loaded) = load("bad.csv", Seq("a,1,2,nowhere", "b,1,2,,extra", "c,3,4", "d,1,100"),
      """{"directoryToLoad":"DIR","dataSourceName":"load_bad","attributes":[{"name":"name","type":"String"},
        |{"name":"x","type":"Double"},{"name":"y","type":"Double"},{"name":"shape","type":"GeoShape"}],"constructGeometryFromFields":true,
        |"xFieldName":"x","yFieldName":"y","geometryFieldName":"geometry","createDataSource":true}""".stripMargin)
    // Execute reports false when any line fails, even though good lines still load.
    assertFalse(loaded)
    // In objectid order, a and c keep their names and the record between them has no name. No
    // record shows name d, whose latitude of 100 is refused.
    assertEquals(Seq(Some("a"), None, Some("c")), read("load_bad").map(_.get("name")))
  }

  @Test
  def refusesAMissingDataSource(): Unit = {
    // The constructor itself throws, before execute, since load_none does not exist; the literal
    // DIR is never used.
    val error = assertThrows(classOf[InitializationException], () => DataLoader(connectionInfo, DataLoaderParams("DIR", "load_none", Array.empty[BDSField])))
    assertEquals(Messages.getString("DATA_LOADER_INVALID_DATASOURCE", "load_none"), error.errorMessage)
  }
}
