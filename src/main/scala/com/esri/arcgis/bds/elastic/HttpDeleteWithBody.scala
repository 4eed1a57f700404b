package com.esri.arcgis.bds.elastic

import java.net.URI

import org.apache.http.client.methods.HttpPost

/**
 * Enables http delete with body.
 *
 * @param uri target
 */
class HttpDeleteWithBody(uri: URI) extends HttpPost(uri) {
  /**
   * Sends the request as DELETE while keeping the POST entity body.
   */
  override def getMethod(): String = "DELETE"
}
