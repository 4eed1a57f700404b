/*
 * One field of a data source's schema: a name and its BDSFieldType.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class BDSField(@BeanProperty name: String,
                    @BeanProperty `type`: BDSFieldType)
