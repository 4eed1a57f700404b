/*
 * Exercises the transport-port client against the same test node that an HTTP client reaches. It
 * checks three things: a source created over HTTP can be listed, appended to and counted over TCP;
 * a second create of the same name fails with the localized exists message; and a connection
 * naming another transport port raises NoNodeAvailableException.
 */
package com.esri.arcgis.bds.elastic

import java.time.Instant

import com.esri.arcgis.bds._
import com.esri.core.geometry.Point
import org.elasticsearch.client.transport.NoNodeAvailableException
import org.junit.Assert._
import org.junit.Test

class TcpBDSClientTest {

  private val httpClient = HttpBDSClientFactory.getClient(TestNode.connectionInfo())
  /**
   * The connection info carries both the HTTP and the transport port of the test node, with two
   * empty strings after the cluster name.
   */
  private val client = TcpBDSClientFactory.getClient(
    new ConnectionInfo(TestNode.clusterName, "", "").addMachine(TestNode.host, TestNode.httpPort, TestNode.tcpPort))

  /**
   * Builds a point-source create request with one long field and a geometry field named geometry;
   * each test passes its own name so the sources don't collide.
   */
  private def request(name: String): CreateRequest = {
    val schema = new BDSSchemaBuilder(Array(BDSField("objectid", BDSFieldType.Long))).setGeometryFieldName("geometry").build
    new CreateRequestBuilder(name, EsriGeometryType.esriGeometryPoint, schema).build
  }

  @Test
  def appendsToASourceMadeOverHttp(): Unit = {
    assertFalse(httpClient.createDataSource(request("tcpPoints")).hasFailed())
    // The TCP client lists the source the HTTP client just made, so both clients see the same
    // cluster.
    assertTrue(client.getDataSources.map(_.name).contains("tcpPoints"))
    val records = (1 to 3).map { i =>
      val attributes = new java.util.HashMap[String, Any]()
      attributes.put("objectid", i.toLong)
      // Record i sits at point (i, i) with objectid i and a timestamp on January i; the
      // single-digit day pattern holds only while i stays below 10.
      Record(new Point(i, i), hasGeometry = true, attributes, Instant.parse(s"2024-01-0${i}T10:00:00Z"), null)
    }.toArray
    assertEquals(3L, client.appendRecords(client.getDataSource("tcpPoints"), records).successCount)
    // Elasticsearch only makes appended documents searchable after a refresh, so the count of 3
    // depends on this step.
    assertFalse(client.refresh("tcpPoints").hasFailed())
    assertEquals(3L, client.count("tcpPoints"))
  }

  @Test
  def secondCreateFails(): Unit = {
    assertFalse(client.createDataSource(request("tcpTwice")).hasFailed())
    val again = client.createDataSource(request("tcpTwice"))
    assertTrue(again.hasFailed())
    assertEquals(Messages.getString("BDS_CLIENT_DATASOURCE_EXISTS", "tcpTwice"), again.failureMessage)
  }

  @Test
  def aConnectionToOtherMachinesGetsItsOwnClient(): Unit = {
    val elsewhere = TcpBDSClientFactory.getClient(
      new ConnectionInfo(TestNode.clusterName, "", "").addMachine(TestNode.host, TestNode.httpPort, TestNode.freePort()))
    assertThrows(classOf[NoNodeAvailableException], () => elsewhere.doesDataSourceExist("tcpPoints"))
  }
}
