/*
 * Converts features between Esri-style feature JSON, made of a geometry and an attributes object,
 * and BDSFeature instances. The companion parses a JSON array or a single object, keeps only
 * attributes named by the data source's fields minus reserved names, can stamp a fresh global id,
 * and projects geometry to WGS84. Instances write themselves back out with json4s, emitting a
 * geometry key only when hasGeometry is set.
 */
package com.esri.arcgis.bds

import java.time.Instant
import java.util.{Map => JMap}

import com.esri.core.geometry.{MapGeometry, OperatorImportFromJson, Geometry => EsriGeometry}
import org.json4s.native._
import org.json4s.native.Serialization.write
import org.json4s.JsonAST.{JNothing, JNull, JObject}
import org.json4s.{DefaultFormats, Formats, JValue}

import scala.beans.BeanProperty
import scala.util.Try

object BDSFeature extends Serializable {

  /**
   * Transient so the formats are not serialized with the object; being lazy, they are rebuilt on
   * first use after deserialization.
   */
  @transient
  private implicit lazy val formats: Formats = DefaultFormats

  def toFeatureJsonArrayString(features: Array[BDSFeature]): String = {
    val jsonArray = features.map(feature => feature.toFeatureJson(true)).mkString(",")
    s"[$jsonArray]"
  }

  def toFeatureList(featureJsonArrayString: String, dataSource: DataSource, includeOID: Boolean, generateNewGlobalId: Boolean): List[BDSFeature] = {
    val map = scala.collection.JavaConversions.mapAsScalaMap(dataSource.properties)
    val oidFieldName = map.getOrElse(MetadataProperties.OID_FIELD_NAME, Defaults.DEFAULT_OBJECT_ID_FIELD_NAME)
    val globalIdFieldName = map.getOrElse(MetadataProperties.GLOBAL_ID_FIELD_NAME, Defaults.DEFAULT_GLOBAL_ID_FIELD_NAME)
    // The ES id field is always excluded. When includeOID is false the OID field is excluded too,
    // so incoming object ids are discarded.
    val reservedFieldNames = if (includeOID) Array(Defaults.DEFAULT_ES_ID_FIELD_NAME) else Array(Defaults.DEFAULT_ES_ID_FIELD_NAME,oidFieldName)
    val allowableFieldNames = dataSource.fields.map(f => f.name).filterNot(reservedFieldNames.contains(_))
    // A null or empty string yields an empty list; otherwise each child of the parsed root becomes
    // one feature.
    val features = Option(featureJsonArrayString).filter(_.nonEmpty).map(json => JsonMethods.parse(json).children.map(child => fromJsonValue(child, allowableFieldNames, globalIdFieldName, generateNewGlobalId)))
    if (features.isDefined) features.get else List.empty
  }

  def toFeatureArray(featureJsonArrayString: String, dataSource: DataSource, includeOID: Boolean, generateNewGlobalId: Boolean): Array[BDSFeature] = {
    toFeatureList(featureJsonArrayString, dataSource, includeOID, generateNewGlobalId).toArray
  }

  def fromFeatureJson(featureJsonString: String, dataSource: DataSource, includeOID: Boolean, generateNewGlobalId: Boolean): BDSFeature = {
    val map = scala.collection.JavaConversions.mapAsScalaMap(dataSource.properties)
    val oidFieldName = map.getOrElse(MetadataProperties.OID_FIELD_NAME, Defaults.DEFAULT_OBJECT_ID_FIELD_NAME)
    val globalIdFieldName = map.getOrElse(MetadataProperties.GLOBAL_ID_FIELD_NAME, Defaults.DEFAULT_GLOBAL_ID_FIELD_NAME)
    val reservedFieldNames = if (includeOID) Array(Defaults.DEFAULT_ES_ID_FIELD_NAME) else Array(Defaults.DEFAULT_ES_ID_FIELD_NAME,oidFieldName)
    val allowableFieldNames = dataSource.fields.map(f => f.name).filterNot(reservedFieldNames.contains(_))
    val feature = Option(featureJsonString).filter(_.nonEmpty).map(json => fromJsonValue(JsonMethods.parse(json), allowableFieldNames, globalIdFieldName, generateNewGlobalId))
    // Unlike the list variant, null or empty input returns null rather than an empty value.
    if (feature.isDefined) feature.get else null
  }

  private def fromJsonValue(feature: JValue, allowableFieldNames: Array[String], globalIdFieldName: String, generateNewGlobalId: Boolean): BDSFeature = {
    if (feature == null) return null

    // a missing geometry means no geometry; an explicit null still counts as having one
    val (geometry, hasGeometry) = (feature \ "geometry") match {
      case JNothing => (null, false)
      case JNull => (null, true)
      case jv =>
        // A geometry that is not a JSON object, such as a number, makes extractOpt return None, so
        // the feature ends up with a null geometry but hasGeometry true.
        val esriGeometry = jv.extractOpt[JObject].map(jobj => OperatorImportFromJson.local().execute(EsriGeometry.Type.Unknown, Serialization.write(jobj)))
        // Every parsed geometry is reprojected to WGS84, whatever reference the input JSON
        // declared.
        val projectedGeometry = esriGeometry.map(geom => GeometryUtils.project(geom, GeometryUtils.SR_WGS84))
        (projectedGeometry.orNull, true)
    }
    val attributes = (feature \ "attributes").extractOpt[JObject].map[Map[String,Any]](jobj => jobj.values).getOrElse(Map.empty[String,Any])
    val filteredAttributes = new java.util.HashMap[String,Any]()
    // Attributes whose keys are not allowed are dropped silently; values are kept as json4s
    // extracted them.
    attributes.foreach(pair => if (allowableFieldNames.contains(pair._1)) filteredAttributes.put(pair._1,pair._2))
    // The global id is put after filtering, so it replaces any incoming value and is kept even if
    // its field name is not among the allowed names.
    if (generateNewGlobalId) {
      val globalId = UUIDUtils.generateGlobalId
      filteredAttributes.put(globalIdFieldName, globalId)
    }
    BDSFeature(geometry, hasGeometry, filteredAttributes)
  }
}

case class BDSFeature(@BeanProperty var geometry: MapGeometry,
                      @BeanProperty var hasGeometry: Boolean,
                      @BeanProperty var attributes: JMap[String,Any]) extends Serializable {

  @transient
  private implicit lazy val formats: Formats = org.json4s.DefaultFormats

  def set(name: String, value: Any): Any = attributes.put(name,value)

  def get(name: String): Any = attributes.get(name)

  def getOrDefault(name: String, defaultValue: Any): Any = attributes.getOrDefault(name,defaultValue)

  /**
   * A missing key gives null, whose toString throws inside Try, so the default is returned; "12.5"
   * fails toLong and also yields the default.
   */
  def getAsLong(name: String, defaultValue: Long): Long = Try(attributes.get(name).toString.toLong).getOrElse(defaultValue)

  def getAsString(name: String, defaultValue: String): String = Option(attributes.get(name)).map(v => v.toString).getOrElse(defaultValue)

  def getAsString(name: String): String = Option(attributes.get(name)).map(v => v.toString).orNull

  override def toString: String = toFeatureJson(true)

  def toGeoJson(geometryFieldName: String, addEsriGeoHashField: Boolean): String = {
    // Wraps this feature in a Record stamped with the current instant and lets it render the
    // GeoJSON.
    val record = Record(this, Instant.now, null)
    record.toGeoJson(geometryFieldName, addEsriGeoHashField)
  }

  def toFeatureJson(includeSR: Boolean): String = {
    // Three outcomes: no geometry key when hasGeometry is false, "geometry": null when it is true
    // but geometry is null, otherwise the serialized geometry.
    val geometryMap = if (hasGeometry) {
      if (geometry == null) Map("geometry" -> null ) else {
        val sr = if (includeSR) geometry.getSpatialReference else null
        val geometryString = GeometryUtils.toFeatureJsonString(geometry.getGeometry, sr)
        // The geometry string is parsed back into a JValue so write embeds it as a nested object
        // instead of a quoted string.
        val geometryJValue = JsonMethods.parse(geometryString)
        Map("geometry" -> geometryJValue)
      }
    } else Map.empty[String,Any]

    // Converted to an immutable Scala map so json4s serializes the attributes as a JSON object.
    val attributesMap = Map("attributes" -> scala.collection.JavaConversions.mapAsScalaMap(attributes).toMap)
    val featureMap = geometryMap ++ attributesMap
    write(featureMap)
  }
}
