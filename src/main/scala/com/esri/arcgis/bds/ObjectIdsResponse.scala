package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * The block numbers fetched for a data source's object ids.
 */
case class ObjectIdsResponse(@BeanProperty objectIds: Array[Long],
                             @BeanProperty hasFailed: Boolean = false,
                             @BeanProperty failureMessage: String = null)
