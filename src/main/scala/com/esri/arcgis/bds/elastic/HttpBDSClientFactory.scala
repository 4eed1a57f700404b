/*
 * Has the abstract factory build its clients as HttpBDSClient instances over the given connection
 * info.
 */
package com.esri.arcgis.bds.elastic

import com.esri.arcgis.bds.{AbstractBDSClientFactory, BDSClient, ConnectionInfo}

object HttpBDSClientFactory extends AbstractBDSClientFactory {
  protected def createNewBDSClient(connectionInfo: ConnectionInfo): BDSClient = new HttpBDSClient(connectionInfo)
}
