/*
 * Translates between BDS field types and Elasticsearch mapping type names in both directions, so a
 * type survives a round trip.
 */
package com.esri.arcgis.bds.elastic

import com.esri.arcgis.bds.BDSFieldType
import com.esri.arcgis.bds.util.Validator

object BDSFieldTypeUtils {

  def toEsFieldType(fieldType: BDSFieldType): String = fieldType match {
    // Null and Unknown both give an empty name, which fromEsFieldType reads back as Unknown
    // because it is blank.
    case BDSFieldType.Unknown | null => ""
    case BDSFieldType.Boolean => "boolean"
    case BDSFieldType.Double => "double"
    case BDSFieldType.Float => "float"
    case BDSFieldType.Date => "date"
    case BDSFieldType.Integer => "integer"
    case BDSFieldType.Short => "short"
    case BDSFieldType.Long => "long"
    case BDSFieldType.GeoPoint => "geo_point"
    case BDSFieldType.GeoShape => "geo_shape"
    case BDSFieldType.EsriGeoHash => "esri_geo_hash"
    case BDSFieldType.Binary => "binary"
    case BDSFieldType.Byte => "byte"
    // Any type not listed, including String, is stored as "keyword"; reading "keyword" back falls
    // to the String default.
    case _ => "keyword"
  }

  def fromEsFieldType(fieldType: String): BDSFieldType = fieldType match {
    case _ if Validator.isBlank(fieldType) => BDSFieldType.Unknown
    // Names are trimmed and lower-cased first, so " Double " maps to Double.
    case s => s.trim.toLowerCase() match {
      case "boolean" => BDSFieldType.Boolean
      case "double" => BDSFieldType.Double
      case "float" => BDSFieldType.Float
      case "date" => BDSFieldType.Date
      case "integer" => BDSFieldType.Integer
      case "short" => BDSFieldType.Short
      case "long" => BDSFieldType.Long
      case "geo_point" => BDSFieldType.GeoPoint
      case "geo_shape" => BDSFieldType.GeoShape
      case "esri_geo_hash" => BDSFieldType.EsriGeoHash
      case "binary" => BDSFieldType.Binary
      case "byte" => BDSFieldType.Byte
      case _ => BDSFieldType.String
    }
  }

}
