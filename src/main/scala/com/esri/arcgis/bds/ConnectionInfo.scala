/*
 * Describes how to reach a cluster: its name, its credentials and its machines. Chained addMachine
 * calls append machines in order, and HttpBDSClient tries them in that order.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * A machine of a cluster: its HTTP port and its transport port.
 */
case class Machine(@BeanProperty hostName: String,
                   @BeanProperty httpPort: Int,
                   @BeanProperty tcpPort: Int = Machine.DEFAULT_TCP_PORT)

object Machine {
  /**
   * Used whenever no transport port is given.
   */
  val DEFAULT_TCP_PORT = 9300
}

case class ConnectionInfo(@BeanProperty clusterName: String,
                          @BeanProperty userName: String,
                          @BeanProperty password: String) {

  val machines = ArrayBuffer[Machine]()

  def addMachine(hostName: String, httpPort: Int, tcpPort: Int = Machine.DEFAULT_TCP_PORT): ConnectionInfo = {
    machines += Machine(hostName, httpPort, tcpPort)
    this
  }
}
