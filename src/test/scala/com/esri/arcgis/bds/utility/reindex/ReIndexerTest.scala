/*
 * Copies the records matching a where clause from one point source to another with ReIndexer. It
 * then runs ObjectIdSynchronizer so the output's generator moves past the copied ids. It also
 * checks that execute returns false when the output's mapping refuses a value, and that
 * construction throws for a missing source.
 */
package com.esri.arcgis.bds.utility.reindex

import java.time.Instant

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.{HttpBDSClient, HttpBDSClientFactory}
import com.esri.arcgis.bds.utility.{InitializationException, Messages}
import com.esri.core.geometry.Point
import org.junit.Assert._
import org.junit.Test

class ReIndexerTest {

  private val connectionInfo = TestNode.connectionInfo()
  private val client = HttpBDSClientFactory.getClient(connectionInfo).asInstanceOf[HttpBDSClient]

  /**
   * The kind type lets one test make the output's kind a Long, so string values no longer fit.
   */
  private def create(name: String, kindType: BDSFieldType = BDSFieldType.String): Unit = {
    val schema = new BDSSchemaBuilder(Array(BDSField("objectid", BDSFieldType.Long), BDSField("kind", kindType)))
      .setGeometryFieldName("geometry").build
    assertFalse(client.createDataSource(new CreateRequestBuilder(name, EsriGeometryType.esriGeometryPoint, schema).build).hasFailed())
  }

  @Test
  def reindexesMatchingRecordsAndSynchronizesObjectIds(): Unit = {
    create("reindex_in")
    create("reindex_out")
    // The input's generator hands out the objectids; the assertion below expects them to run 1 to
    // 5 in order.
    val generator = client.getObjectIdGenerator("reindex_in")
    val records = (1 to 5).map { i =>
      val attributes = new java.util.HashMap[String, Any]()
      attributes.put("objectid", generator.getObjectId)
      // Odd i gets "a", so the clause kind = 'a' selects records 1, 3 and 5.
      attributes.put("kind", if (i % 2 == 1) "a" else "b")
      Record(new Point(i, 10 + i), hasGeometry = true, attributes, Instant.parse("2024-03-01T10:00:00Z"), null)
    }
    assertFalse(client.appendRecords(client.getDataSource("reindex_in"), records.toArray).hasFailed)
    client.refresh("reindex_in")

    assertTrue(ReIndexer(connectionInfo, "reindex_in", "reindex_out", "kind = 'a'", 2, null).execute())
    // The synchronizer runs after the copy so it can see the ids now in the output.
    assertTrue(ObjectIdSynchronizer(connectionInfo, "reindex_in", "reindex_out").execute())
    client.refresh("reindex_out")
    val hits = client.query("reindex_out", """{"sort":["objectid"]}""", returnRawJson = false, normalizeOutGeometry = true, None).hits
    // Point (i, 10 + i) reads back as "10+i,i": i = 3 gives "13.0,3.0".
    assertEquals(Seq((1, "11.0,1.0"), (3, "13.0,3.0"), (5, "15.0,5.0")), hits.map(h => (h.fields("objectid"), h.fields("geometry"))).toSeq)
    // The timestamp is copied unchanged into the default timestamp field, as epoch milliseconds.
    assertEquals(BigInt(Instant.parse("2024-03-01T10:00:00Z").toEpochMilli), hits.head.fields(Defaults.DEFAULT_TIMESTAMP_FIELD_NAME))
    // After synchronizing, the output's next id lies beyond the highest copied objectid, 5.
    assertTrue(client.getObjectIdGenerator("reindex_out").getObjectId > 5)
  }

  @Test
  def reportsRecordsTheOutputRefuses(): Unit = {
    create("reindex_from")
    create("reindex_numbers", BDSFieldType.Long)
    val attributes = new java.util.HashMap[String, Any]()
    attributes.put("objectid", 1L)
    attributes.put("kind", "a")
    assertFalse(client.appendRecords(client.getDataSource("reindex_from"), Array(Record(new Point(1, 2), hasGeometry = true, attributes, Instant.now, null))).hasFailed)
    client.refresh("reindex_from")
    // Kind "a" cannot be stored in a Long field, so execute reports false.
    assertFalse(ReIndexer(connectionInfo, "reindex_from", "reindex_numbers", "1=1", 2, null).execute())
  }

  @Test
  def refusesAMissingDataSource(): Unit = {
    // Construction throws with the input-source message, naming reindex_none.
    val error = assertThrows(classOf[InitializationException], () => ReIndexer(connectionInfo, "reindex_none", "reindex_none", "1=1", 2, null))
    assertEquals(Messages.getString("REINDEX_INVALID_DATASOURCE_IN", "reindex_none"), error.errorMessage)
  }
}
