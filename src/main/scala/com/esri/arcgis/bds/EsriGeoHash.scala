package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * One hash of a geometry field: its style, the spatial reference of its grid and its number of
 * levels of detail, as in the "hashes" entries of an esri_geo_hash mapping.
 */
case class EsriGeoHash(@BeanProperty style: GeoHashStyle,
                       @BeanProperty sr: String,
                       @BeanProperty lods: Int)
