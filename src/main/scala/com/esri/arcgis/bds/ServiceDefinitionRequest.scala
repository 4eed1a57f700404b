package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * What a service's drawing info is built from: DrawingInfoBuilder.normalizeDrawingInfoToDefaults.
 */
case class ServiceDefinitionRequest(@BeanProperty var serviceType: String,
                                    @BeanProperty var geometryType: String,
                                    @BeanProperty var esriGeoHashes: Array[EsriGeoHash] = Array.empty,
                                    @BeanProperty var drawingInfo: String = null)
