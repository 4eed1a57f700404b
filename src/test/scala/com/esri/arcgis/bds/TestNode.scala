package com.esri.arcgis.bds

import java.net.ServerSocket
import java.nio.file.Files
import java.{util => ju}

import com.esri.arcgis.bds.aggregation.BDSAggregationPlugin
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.index.reindex.ReindexPlugin
import org.elasticsearch.node.{InternalSettingsPreparer, Node}
import org.elasticsearch.plugins.Plugin
import org.elasticsearch.transport.Netty4Plugin

/**
  * The one Elasticsearch node the tests share: started in the test JVM on 127.0.0.1 with free ports,
  * the transport and HTTP modules, delete-by-query and the project's plug-in.
  */
object TestNode {
  val clusterName = "bds-test"
  val host = "127.0.0.1"
  val httpPort: Int = freePort()
  val tcpPort: Int = freePort()

  private class PluginNode(settings: Settings, plugins: ju.Collection[Class[_ <: Plugin]])
    extends Node(InternalSettingsPreparer.prepareEnvironment(settings, null), plugins)

  private lazy val node: Node = {
    System.setProperty("es.set.netty.runtime.available.processors", "false")
    val home = Files.createTempDirectory("bds-es")
    val settings = Settings.builder()
      .put("cluster.name", clusterName)
      .put("path.home", home.toString)
      .put("network.host", host)
      .put("http.port", httpPort)
      .put("transport.tcp.port", tcpPort)
      .put("transport.type", "netty4")
      .put("http.type", "netty4")
      .put("discovery.type", "single-node")
      .build()
    val plugins = new ju.ArrayList[Class[_ <: Plugin]]()
    plugins.add(classOf[Netty4Plugin])
    plugins.add(classOf[ReindexPlugin])
    plugins.add(classOf[BDSAggregationPlugin])
    val started = new PluginNode(settings, plugins).start()
    Runtime.getRuntime.addShutdownHook(new Thread(() => started.close()))
    started.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get()
    started
  }

  /** Starts the node on first use and gives its client. */
  def client() = node.client()

  /** Starts the node and gives its connection info as Main builds it from "host:httpPort". */
  def connectionInfo(): ConnectionInfo = {
    node
    new ConnectionInfo(clusterName, "", "").addMachine(host, httpPort)
  }

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }
}
