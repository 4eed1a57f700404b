package com.esri.arcgis.bds

import com.esri.core.geometry.{Geometry, GeometryEngine, MapGeometry, Point, SpatialReference}
import org.json4s.JsonAST.{JInt, JString}
import org.json4s.native.JsonMethods

import scala.util.Try

object GeometryUtils {

  val SR_WGS84: SpatialReference = SpatialReference.create(Defaults.WGS84_ESRI_GEO_HASH_WKID)

  /**
   * A geometry without a spatial reference is taken to be in the target one already.
   */
  def project(mapGeometry: MapGeometry, sr: SpatialReference): MapGeometry = {
    val inputSR = mapGeometry.getSpatialReference
    if (inputSR == null || inputSR.getID == sr.getID) new MapGeometry(mapGeometry.getGeometry, sr)
    else new MapGeometry(GeometryEngine.project(mapGeometry.getGeometry, inputSR, sr), sr)
  }

  /**
   * Esri JSON of the geometry, with its spatial reference unless sr is null.
   */
  def toFeatureJsonString(geometry: Geometry, sr: SpatialReference): String = GeometryEngine.geometryToJson(sr, geometry)

  def isNullOrEmpty(geometry: Geometry): Boolean = geometry == null || geometry.isEmpty

  /**
   * A geo point written as "lat,lon".
   */
  def fromGeoPoint(latLon: String): Point = {
    val Array(lat, lon) = latLon.split(",").map(_.trim.toDouble)
    new Point(lon, lat)
  }

  /**
   * A geo point written as [lon, lat].
   */
  def fromGeoPoint(lonLat: Array[Double]): Point = new Point(lonLat(0), lonLat(1))

  /**
   * The spatial reference named by Esri JSON ("spatialReference": {"wkid": n}) or by a GeoJSON
   * "crs" ("EPSG:n"); null if none.
   */
  def srFromJson(json: String): SpatialReference = {
    val value = JsonMethods.parse(json)
    val wkid = (value \ "spatialReference" \ "wkid", value \ "crs" \ "properties" \ "name") match {
      case (JInt(id), _) => Some(id.toInt)
      case (_, JString(name)) => Try(name.substring(name.lastIndexOf(':') + 1).toInt).toOption
      case _ => None
    }
    wkid.map(id => SpatialReference.create(id)).orNull
  }
}
