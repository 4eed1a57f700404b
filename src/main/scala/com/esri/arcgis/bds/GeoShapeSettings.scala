/*
 * Holds geo shape precision and distance error percentage, defaulting both from Defaults.
 */
package com.esri.arcgis.bds

case class GeoShapeSettings(precision: String = Defaults.DEFAULT_GEO_SHAPE_PRECISION, distanceErrorPct: Double = Defaults.DEFAULT_GEO_SHAPE_DISTANCE_ERROR_PCT)
