package com.esri.arcgis.bds.elastic

import java.net.InetSocketAddress
import java.util
import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.bds.{AbstractBDSClientFactory, BDSClient, ConnectionInfo}
import com.esri.arcgis.bds.aggregation.BDSAggregationPlugin
import com.esri.arcgis.bds.util.Validator
import org.apache.commons.codec.binary.Base64
import org.elasticsearch.client.Client
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.common.transport.InetSocketTransportAddress
import org.elasticsearch.transport.client.PreBuiltTransportClient

/**
 * Elastic client factory implementation.
 */
object TcpBDSClientFactory extends AbstractBDSClientFactory {

  /**
   * Clients are keyed by the whole connection: cluster name, credentials and machines.
   */
  private val esClients: util.Map[AnyRef, Client] = new ConcurrentHashMap[AnyRef, Client]()

  protected def createNewBDSClient(connectionInfo: ConnectionInfo): BDSClient = new TcpBDSClient(connectionInfo)

  protected[elastic] def getEsClient(connectionInfo: ConnectionInfo): Client = {
    // The client is created on the first request for a connection and reused afterwards.
    esClients.computeIfAbsent(connectionKey(connectionInfo), _ => createEsClient(connectionInfo))
  }

  private def createEsClient(connectionInfo: ConnectionInfo): Client = {
    val clusterName = connectionInfo.getClusterName
    val userName = connectionInfo.getUserName
    val password = connectionInfo.getPassword

    // Build settings
    val settingsBuilder = Settings.builder
      .put("cluster.name", clusterName)
      .put("network.server", false)
      .put("client.transport.sniff", true)
    // The Basic auth header is added only when both user name and password are non-blank. Its
    // value is Base64 of "user:password".
    if ((Validator.isNotBlank(userName)) && Validator.isNotBlank(password)) {
      val credentialString = Base64.encodeBase64String(s"$userName:$password".getBytes)
      settingsBuilder.put("request.headers.Authorization", s"Basic $credentialString")
    }

    /*
    Build client and add transport addresses,
    using the Elasticsearch class loader as context class loader meanwhile
     */
    val cl = Thread.currentThread.getContextClassLoader
    // The client is built with the Elasticsearch class loader as context class loader, and the
    // previous loader is restored once addresses are added, or when that fails.
    Thread.currentThread.setContextClassLoader(classOf[Settings].getClassLoader)
    try {
      // BDSAggregationPlugin is registered so this client can use its aggregations.
      val client = new PreBuiltTransportClient(settingsBuilder.build, classOf[BDSAggregationPlugin])
      try connectionInfo.machines.foreach { machine =>
        client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(machine.hostName, machine.tcpPort)))
      } catch {
        case e: Throwable => client.close(); throw e
      }
      client
    } finally Thread.currentThread.setContextClassLoader(cl)
  }

}
