package com.esri.arcgis.bds

import java.time.Instant
import java.util.{Map => JMap}

import com.esri.core.geometry.{Envelope, Envelope2D, Geometry, GeometryEngine, Point}
import org.json4s.JsonAST.{JArray, JDouble, JNull, JObject, JString}
import org.json4s.native.JsonMethods
import org.json4s.native.Serialization.write
import org.json4s.{DefaultFormats, Formats, JValue}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.util.Try

object Record {
  /**
   * The feature's geometry, already in WGS84, without its spatial reference.
   */
  def apply(feature: BDSFeature, timestamp: Instant, trackId: String): Record = {
    val geometry = Option(feature.geometry).map(_.getGeometry).orNull
    Record(geometry, feature.hasGeometry, feature.attributes, timestamp, trackId)
  }
}

/**
 * A record of a data source: a WGS84 geometry and attributes, stamped with a time.
 */
case class Record(@BeanProperty var geometry: Geometry,
                  @BeanProperty var hasGeometry: Boolean,
                  @BeanProperty var attributes: JMap[String, Any],
                  @BeanProperty var timestamp: Instant,
                  @BeanProperty var trackId: String) extends Serializable {

  @transient
  private implicit lazy val formats: Formats = DefaultFormats

  /**
   * A missing value or one that is not an integer returns defaultValue.
   */
  def getAsLong(name: String, defaultValue: Long): Long = Try(attributes.get(name).toString.toLong).getOrElse(defaultValue)

  /**
   * The Elasticsearch document of the record: its attributes, the geometry under geometryFieldName
   * ("lat,lon" for a point, GeoJSON otherwise), the time in epoch millis and, when asked, the point
   * or the shape's centre as "lat,lon" for the esri_geo_hash field.
   */
  def toGeoJson(geometryFieldName: String, addEsriGeoHashField: Boolean): String = {
    val geometryFields: Map[String, JValue] = if (hasGeometry) {
      val geoHashField = if (addEsriGeoHashField && geometry != null) {
        Map(Defaults.DEFAULT_ESRI_GEO_HASH_FIELD_NAME -> JString(centre))
      } else Map.empty[String, JValue]
      geoHashField + (geometryFieldName -> geometryValue)
    } else Map.empty
    val timestampField = Option(timestamp).map(t => Defaults.DEFAULT_TIMESTAMP_FIELD_NAME -> t.toEpochMilli)
    write(Option(attributes).map(_.asScala.toMap).getOrElse(Map.empty[String, Any]) ++ geometryFields ++ timestampField)
  }

  private def geometryValue: JValue = geometry match {
    case null => JNull
    case point: Point => JString(s"${point.getY},${point.getX}")
    case envelope: Envelope =>
      JObject("type" -> JString("envelope"), "coordinates" -> JArray(List(
        JArray(List(JDouble(envelope.getXMin), JDouble(envelope.getYMax))),
        JArray(List(JDouble(envelope.getXMax), JDouble(envelope.getYMin))))))
    case _ => JsonMethods.parse(GeometryEngine.geometryToGeoJson(GeometryUtils.SR_WGS84, geometry))
  }

  private def centre: String = geometry match {
    case point: Point => s"${point.getY},${point.getX}"
    case _ =>
      val envelope = new Envelope2D()
      geometry.queryEnvelope2D(envelope)
      val (upperLeft, lowerRight) = (envelope.getUpperLeft, envelope.getLowerRight)
      s"${(upperLeft.y + lowerRight.y) / 2},${(upperLeft.x + lowerRight.x) / 2}"
  }
}
