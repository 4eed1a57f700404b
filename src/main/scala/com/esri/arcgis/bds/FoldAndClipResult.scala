package com.esri.arcgis.bds

import com.esri.core.geometry.Geometry

/**
  * An object of this type contains information resulting from a FoldAndClip procedure
  *
  * @param geometryRawResult geometry
  * @param clipped           clipped flag
  * @param folded            folded flag
  */
case class FoldAndClipResult(geometryRawResult: Geometry, clipped: Boolean, folded: Boolean) extends Serializable {
  /**
   * An empty raw result is exposed as null, so callers need only test for null.
   */
  val geometry: Geometry = if (GeometryUtils.isNullOrEmpty(geometryRawResult)) null else geometryRawResult
}
