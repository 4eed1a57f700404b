/*
 * Exercises the HTTP client on the shared test node. It covers creating point and polygon data
 * sources, appending records into daily indices, scrolled queries, and deletes by query and by
 * object ids. It also covers metadata updates, object id generation, creation and deletion
 * listeners, and failures of single records. create builds every source with the same four fields
 * and a "geometry" field. Each test uses its own source names, so tests share the node but not
 * their indices.
 */
package com.esri.arcgis.bds.elastic

import java.time.Instant

import com.esri.arcgis.bds._
import com.esri.core.geometry.{Geometry, Point, Polygon}
import org.elasticsearch.index.query.QueryBuilders
import org.elasticsearch.search.builder.SearchSourceBuilder
import org.elasticsearch.search.sort.SortOrder
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class HttpBDSClientTest {

  /**
   * Asking for the connection info starts the node before the client is made.
   */
  private val connectionInfo = TestNode.connectionInfo()
  private val client = HttpBDSClientFactory.getClient(connectionInfo).asInstanceOf[HttpBDSClient]

  private def create(name: String, geometryType: EsriGeometryType): Response = {
    val fields = Array(BDSField("objectid", BDSFieldType.Long), BDSField("globalid", BDSFieldType.String),
      BDSField("name", BDSFieldType.String), BDSField("value", BDSFieldType.Double))
    val schema = new BDSSchemaBuilder(fields).setGeometryFieldName("geometry").build
    client.createDataSource(new CreateRequestBuilder(name, geometryType, schema).build)
  }

  /**
   * The day becomes the day of the record's timestamp, which the daily strategy turns into an
   * index suffix. No globalid is set.
   */
  private def record(oid: Long, value: Double, geometry: Geometry, day: Int): Record = {
    val attributes = new java.util.HashMap[String, Any]()
    attributes.put("objectid", oid)
    attributes.put("name", s"n$oid")
    attributes.put("value", value)
    Record(geometry, hasGeometry = true, attributes, Instant.parse(s"2024-01-0${day}T10:00:00Z"), null)
  }

  /**
   * A unit square whose path starts at (x, 0) and runs through the other three corners.
   */
  private def square(x: Double): Polygon = {
    val polygon = new Polygon()
    polygon.startPath(x, 0)
    polygon.lineTo(x + 1, 0)
    polygon.lineTo(x + 1, 1)
    polygon.lineTo(x, 1)
    polygon
  }

  @Test
  def pointAndPolygonSources(): Unit = {
    assertFalse(create("httpPoints", EsriGeometryType.esriGeometryPoint).hasFailed())
    assertFalse(create("httpPolygons", EsriGeometryType.esriGeometryPolygon).hasFailed())
    assertTrue(client.doesDataSourceExist("httpPoints"))
    assertFalse(client.doesDataSourceExist("httpNone"))

    val points = client.getDataSource("httpPoints")
    val polygons = client.getDataSource("httpPolygons")
    // Records 1 to 5 get value i, point (i, 10 + i) and day 1 + i % 2, so odd ids land on day 2
    // and even ids on day 1.
    val saved = client.appendRecords(points, (1 to 5).map(i => record(i, i, new Point(i, 10 + i), 1 + i % 2)).toArray)
    assertEquals(5L, saved.successCount)
    assertFalse(client.appendRecords(polygons, Array(record(1, 1, square(1), 1), record(2, 2, square(5), 1))).hasFailed)
    // The refresh makes the appended records visible to count.
    assertFalse(client.refresh("httpPoints").hasFailed())
    client.refresh("httpPolygons")
    assertEquals(5L, client.count("httpPoints"))
    assertEquals(2L, client.count("httpPolygons"))

    // the dated indices and the records' fields
    val prefix = points.properties.get(MetadataProperties.INDEX_NAME_PREFIX)
    val reread = client.getDataSource("httpPoints")
    // The bare prefix comes first, then one dated index for each day used.
    assertEquals(Seq(prefix, prefix + "_20240101", prefix + "_20240102"), reread.indexes.toSeq)
    val types = reread.fields.map(f => f.name -> f.`type`).toMap
    assertEquals(BDSFieldType.GeoPoint, types("geometry"))
    assertEquals(BDSFieldType.Double, types("value"))
    assertEquals(BDSFieldType.GeoShape, client.getDataSource("httpPolygons").fields.find(_.name == "geometry").get.`type`)
    assertEquals("Daily", reread.properties.get(MetadataProperties.ROLLING_INDEX_STRATEGY))
    assertEquals("objectid", reread.properties.get(MetadataProperties.OID_FIELD_NAME))
    assertTrue(Set("httpPoints", "httpPolygons").subsetOf(client.getDataSources.map(_.name).toSet))

    // scrolled in batches of two, sorted by object id, points out as "lat,lon"
    val source = new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(2).sort("objectid", SortOrder.ASC)
    val batches = ArrayBuffer[QueryResponse]()
    // With two hits per page and a callback, the five hits arrive in batches of 2, 2 and 1, each
    // reporting a total of 5.
    client.query("httpPoints", source.toString, returnRawJson = false, normalizeOutGeometry = true, Some(batches.append(_)))
    assertEquals(Seq(2, 2, 1), batches.map(_.hits.length))
    assertEquals(5L, batches.head.totalCount)
    val first = batches.head.hits.head
    // Object id 1 sits at point (1, 11), written as "lat,lon", so "11.0,1.0".
    assertEquals("11.0,1.0", first.fields("geometry"))
    assertEquals(first.id, first.fields("_id"))
    // Without a callback the hits come back in the returned response.
    val all = client.query("httpPolygons", "{}", returnRawJson = false, normalizeOutGeometry = true, None)
    assertEquals(2, all.hits.length)
    assertEquals("polygon", all.hits.head.fields("geometry").asInstanceOf[Map[String, Any]]("type").toString.toLowerCase)

    // deleted by query and by object ids
    val deleted = HttpBDSClient.deleteFeatures(connectionInfo, "httpPoints", Some(QueryBuilders.rangeQuery("value").lt(3)), None)
    assertEquals(2L, deleted.successCount)
    assertEquals(1L, HttpBDSClient.deleteFeatures(connectionInfo, "httpPoints", None, Some(Array(5L))).successCount)
    client.refresh("httpPoints")
    assertEquals(2L, client.count("httpPoints"))
  }

  @Test
  def refreshIntervalReachesIndices(): Unit = {
    create("httpRefresh", EsriGeometryType.esriGeometryPoint)
    // Reads refresh_interval straight from the index settings through the node client.
    def setting(): String = TestNode.client().admin().indices().prepareGetSettings("httpRefresh").get()
      .getIndexToSettings.valuesIt().next().get("index.refresh_interval")
    assertEquals("1", client.getMetadataProperties("httpRefresh").get(MetadataProperties.REFRESH_INTERVAL))
    client.updateMetadataProperties("httpRefresh", Map("refreshInterval" -> "-1").asJava)
    // "-1" reaches the index as it is. "1" reaches it as "1s", while the metadata keeps the bare
    // value.
    assertEquals("-1", setting())
    assertEquals("-1", client.getDataSource("httpRefresh").properties.get("refreshInterval"))
    client.updateMetadataProperties("httpRefresh", Map("refreshInterval" -> "1").asJava)
    assertEquals("1s", setting())
  }

  @Test
  def objectIdsAreConsecutiveAndUnique(): Unit = {
    create("httpOids", EsriGeometryType.esriGeometryPoint)
    val first = client.getObjectIdGenerator("httpOids")
    // A new generator hands out 1 to 5 in order.
    assertEquals((1L to 5L).toSeq, (1 to 5).map(_ => first.getObjectId()))
    val second = client.getObjectIdGenerator("httpOids")
    // Two generators on the same source, drawing alternately for 6000 ids, must not repeat any id.
    val ids = (1 to 3000).flatMap(_ => Seq(first.getObjectId(), second.getObjectId()))
    assertEquals(ids.length, ids.distinct.length)
  }

  @Test
  def creationAndDeletionAreNotifiedOnce(): Unit = {
    val created, deleted = ArrayBuffer[String]()
    // The listener appends each name it is told about, so the lists show how often each event
    // fires.
    HttpBDSClientFactory.registerListener("httpCreated", new DataSourcesListener {
      override def onCreation(dataSourceName: String): Unit = created += dataSourceName
      override def onDeletion(dataSourceName: String): Unit = deleted += dataSourceName
    })
    assertFalse(create("httpCreated", EsriGeometryType.esriGeometryPoint).hasFailed())
    assertEquals(Seq("httpCreated"), created)
    // Creating the same name again fails with the exists message and fires no second creation
    // event.
    val again = create("httpCreated", EsriGeometryType.esriGeometryPoint)
    assertTrue(again.hasFailed())
    assertEquals(Messages.getString("BDS_CLIENT_DATASOURCE_EXISTS", "httpCreated"), again.failureMessage)
    // A name equal to the metadata type is refused as well.
    assertTrue(create(Defaults.METADATA_TYPE_NAME, EsriGeometryType.esriGeometryPoint).hasFailed())
    assertEquals(Seq("httpCreated"), created)
    // Deleting no indices under another name succeeds and adds nothing to the deleted list.
    assertFalse(client.deleteIndices("purger", Array.empty).hasFailed())
    assertFalse(client.deleteIndices("httpCreated", client.getDataSource("httpCreated").indexes).hasFailed())
    assertFalse(client.doesDataSourceExist("httpCreated"))
    assertEquals(Seq("httpCreated"), deleted)
  }

  @Test
  def rejectedRecordIsAFailedItem(): Unit = {
    create("httpRejects", EsriGeometryType.esriGeometryPoint)
    val dataSource = client.getDataSource("httpRejects")
    // Record 2 has no geometry and a string in the numeric value field. The append therefore keeps
    // record 1 and fails only record 2.
    val rejected = record(2, 2, null, 1)
    rejected.attributes.put("value", "not a number")
    val response = client.appendRecords(dataSource, Array(record(1, 1, new Point(1, 1), 1), rejected))
    assertTrue(response.hasFailed)
    assertEquals((1L, 1L), (response.successCount, response.failureCount))
    assertFalse(response.results(0).hasFailed)
    // The rejected item's failure message names the field.
    assertTrue(response.results(1).failureMessage, response.results(1).failureMessage.contains("value"))
  }
}
