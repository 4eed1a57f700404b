/*
 * Represents one query hit: its id, index name and type, and its field values keyed by name.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class QueryResponseItem(@BeanProperty id: String,
                             @BeanProperty indexName: String,
                             @BeanProperty indexType: String,
                             @BeanProperty fields: Map[String, Any])
