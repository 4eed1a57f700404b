/*
 * Pairs one field with its own success flag and failure message, defaulting to success.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class FieldResponseItem(@BeanProperty field: BDSField,
                             @BeanProperty hasFailed: Boolean = false,
                             @BeanProperty failureMessage: String = null)
