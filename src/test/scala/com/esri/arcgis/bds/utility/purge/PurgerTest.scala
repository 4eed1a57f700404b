/*
 * Builds three daily sources with data retention, holding records stamped on both sides of a
 * one-month cut-off. It runs the purger once over the whole connection and checks what survives.
 * Without a where clause, expired indices go whole and expired records in live indices are
 * deleted. With a clause, expired records matching it stay. A clause that cannot be parsed leaves
 * everything.
 */
package com.esri.arcgis.bds.utility.purge

import java.time.Instant
import java.time.temporal.ChronoUnit

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import org.junit.Assert._
import org.junit.Test

class PurgerTest {

  private val connectionInfo = TestNode.connectionInfo()
  private val client = HttpBDSClientFactory.getClient(connectionInfo)

  /** A daily source with data retention (one month by default) holding records stamped at the instants, keep = 1 or 0. */
  private def create(name: String, whereClause: String, records: (Instant, Int)*): DataSource = {
    val schema = new BDSSchemaBuilder(Array(BDSField("keep", BDSFieldType.Integer))).build
    val request = new CreateRequestBuilder(name, EsriGeometryType.esriGeometryNull, schema).build
    request.properties.put("dataRetention", "true")
    request.properties.put("dataRetentionWhereClause", whereClause)
    assertFalse(client.createDataSource(request).hasFailed())
    val dataSource = client.getDataSource(name)
    val toAppend = records.map { case (instant, keep) =>
      val attributes = new java.util.HashMap[String, Any]()
      attributes.put("keep", keep)
      Record(null, hasGeometry = false, attributes, instant, null)
    }
    assertFalse(client.appendRecords(dataSource, toAppend.toArray).hasFailed)
    client.refresh(name)
    client.getDataSource(name)
  }

  @Test
  def purgesExpiredIndicesAndRecords(): Unit = {
    // The cut-off is computed with the purger's own helper: expired lies one hour past it, old ten
    // days past it.
    val cutOff = Purger.minus(Instant.now, 1, ChronoUnit.MONTHS)
    val (old, expired, now) = (cutOff.minus(10, ChronoUnit.DAYS), cutOff.minus(1, ChronoUnit.HOURS), Instant.now)
    val all = create("purge_all", "", old -> 0, expired -> 0, now -> 0)
    val where = create("purge_where", "keep = 1", old -> 1, expired -> 0, expired -> 1, now -> 0)
    val invalid = create("purge_invalid", "keep = = 1", old -> 0, expired -> 0)
    assertEquals("Months", all.properties.get("dataRetentionStrategyUnits"))
    assertEquals(4, all.indexes.length)

    // Execute still returns true although purge_invalid's clause cannot be parsed.
    assertTrue(Purger(connectionInfo).execute())
    client.refresh("purge_all")
    client.refresh("purge_where")
    client.refresh("purge_invalid")
    // the oldest index goes whole; the older record of a newer index by query
    assertEquals(all.indexes.toSeq.filterNot(_.endsWith(Purger.getDateTimeFormatter(RollingIndexStrategy.Daily).format(
      Purger.toLocalDateTime(old)))), client.getDataSource("purge_all").indexes.toSeq)
    // Only the current record remains; the expired one is deleted by query while its index stays.
    assertEquals(1L, client.count("purge_all"))
    // with a where clause, no index goes and the matching records stay
    assertEquals(where.indexes.toSeq, client.getDataSource("purge_where").indexes.toSeq)
    // Of the four records, old (keep 1) and expired (keep 1) match and stay, now is within
    // retention, and only expired with keep 0 goes, leaving 3.
    assertEquals(3L, client.count("purge_where"))
    // a clause that cannot be parsed keeps everything
    assertEquals(invalid.indexes.toSeq, client.getDataSource("purge_invalid").indexes.toSeq)
    assertEquals(2L, client.count("purge_invalid"))
  }
}
