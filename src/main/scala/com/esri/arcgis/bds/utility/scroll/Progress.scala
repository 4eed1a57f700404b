package com.esri.arcgis.bds.utility.scroll

/** Message object indicating progress.
  *
  * @param name Data source name
  * @param current Current number of read entries
  * @param total Total number of read entries
  */
case class Progress(name: String, current: Long, total: Long)
