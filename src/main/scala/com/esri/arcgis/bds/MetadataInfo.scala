package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * Where the metadata document of a data source lives.
 */
case class MetadataInfo(@BeanProperty indexName: String,
                        @BeanProperty typeName: String,
                        @BeanProperty id: String)
