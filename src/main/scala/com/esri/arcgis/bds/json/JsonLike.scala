/*
 * Builds json4s Formats that add serializers for Java enums and String maps to the defaults, and
 * fromJson extracts any type using those formats.
 */
package com.esri.arcgis.bds.json

import org.json4s._
import org.json4s.native.JsonMethods.{compact, parse, render}

import scala.collection.JavaConverters._

/**
 * A value read from JSON: Java enums by their names, java.util.Map from an object; formats also
 * writes them so.
 */
trait JsonLike

object JsonLike {

  private object JavaEnumSerializer extends Serializer[Enum[_]] {
    def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), Enum[_]] = {
      case (TypeInfo(clazz, _), JString(name)) if clazz.isEnum =>
        // Enum constants are matched by exact name. An unknown name throws MappingException.
        clazz.getEnumConstants.collectFirst { case e: Enum[_] if e.name == name => e }
          .getOrElse(throw new MappingException(s"No $name in ${clazz.getName}"))
    }

    def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
      case e: Enum[_] => JString(e.name)
    }
  }

  private object JavaMapSerializer extends Serializer[java.util.Map[String, String]] {
    def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), java.util.Map[String, String]] = {
      case (TypeInfo(clazz, _), JObject(fields)) if classOf[java.util.Map[_, _]].isAssignableFrom(clazz) =>
        val map = new java.util.HashMap[String, String]()
        fields foreach {
          case (key, JString(value)) => map.put(key, value)
          // JSON null or a missing value is stored as a null entry.
          case (key, JNull | JNothing) => map.put(key, null)
          // Other values keep their compact JSON text, so 5 becomes "5" and {"a":1} becomes
          // "{\"a\":1}".
          case (key, value) => map.put(key, compact(render(value)))
        }
        map
    }

    def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
      case map: java.util.Map[_, _] => Extraction.decompose(map.asScala.toMap)
    }
  }

  val formats: Formats = DefaultFormats + JavaEnumSerializer + JavaMapSerializer

  /**
   * Parse errors and extraction errors propagate as json4s exceptions.
   */
  def fromJson[T: Manifest](json: String): T = parse(json).extract[T](formats, manifest[T])
}
