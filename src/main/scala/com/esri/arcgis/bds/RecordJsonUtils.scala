/*
 * Rewrites object-id and global-id values in JSON records, either on a parsed json4s tree or by
 * direct text edits on the source string. The tree path parses, rewrites matching fields with
 * mapField, then renders compact JSON. The text path changes only the first key match and leaves
 * the rest of the string as it was.
 */
package com.esri.arcgis.bds

import java.util.regex.Pattern

import com.esri.arcgis.bds.util.Validator
import org.json4s.JsonAST.{JDecimal, JField, JNull, JString}
import org.json4s._
import org.json4s.native.JsonMethods.{compact, parse, render}

object RecordJsonUtils {

  @transient implicit private lazy val formats: Formats = org.json4s.DefaultFormats

  def fromString(str: String): JValue = parse(str)

  def toString(recordJson: JValue): String = compact(render(recordJson))

  def replaceIdValues(recordJsonString: String,
                      objectIdFieldName: String,
                      objectId: Long,
                      globalIdFieldName: String,
                      globalId: String): String = {
    val recordJson = fromString(recordJsonString)
    val convertedRecordJson = replaceIdValues(recordJson, objectIdFieldName, objectId, globalIdFieldName, globalId)
    toString(convertedRecordJson)
  }

  def replaceIdValuesToString(recordJson: JValue,
                              objectIdFieldName: String,
                              objectId: Long,
                              globalIdFieldName: String,
                              globalId: String): String = {
    val convertedRecordJson = replaceIdValues(recordJson, objectIdFieldName, objectId, globalIdFieldName, globalId)
    toString(convertedRecordJson)
  }

  /**
   * mapField walks the whole tree, so a matching field at any depth is replaced. When both names
   * are equal, the object-id case is checked first and wins.
   */
  def replaceIdValues(recordJson: JValue,
                      objectIdFieldName: String,
                      objectId: Long,
                      globalIdFieldName: String,
                      globalId: String): JValue = {

    // A null globalId fails the String type pattern and becomes JSON null; any other string
    // becomes a JSON string.
    val globalIdValue: JValue = globalId match {
      case str: String => JString(globalId)
      case _ => JNull
    }

    recordJson mapField {
      // The Long becomes a JSON number through JDecimal, so it renders without quotes.
      case (`objectIdFieldName`, _) => JField(objectIdFieldName, JDecimal(objectId))
      case (`globalIdFieldName`, _) => JField(globalIdFieldName, globalIdValue)
      case jField => jField
    }
  }

  def replaceObjectIdValue(recordJson: JValue,
                           objectIdFieldName: String,
                           objectId: Long): JValue = {
    recordJson mapField {
      case (`objectIdFieldName`, _) => JField(objectIdFieldName, JDecimal(objectId))
      case jField => jField
    }
  }

  def replaceGlobalIdValue(recordJson: JValue,
                           globalIdFieldName: String,
                           globalId: String): JValue = {
    val globalIdValue: JValue = globalId match {
      case str: String => JString(globalId)
      case _ => JNull
    }
    recordJson mapField {
      case (`globalIdFieldName`, _) => JField(globalIdFieldName, globalIdValue)
      case jField => jField
    }
  }

  def replaceObjectIdValueSimple(docSource: String, objectIdFieldName: String, objectId: Long): String = {
    replaceIdValueSimple(docSource, objectIdFieldName, objectId.toString, asString = false)
  }

  def replaceGlobalIdValueSimple(docSource: String, globalIdFieldName: String, globalId: String): String = {
    replaceIdValueSimple(docSource, globalIdFieldName, globalId, asString = true)
  }

  /**
   * Edits raw text without parsing: it finds the quoted key, marks the value span from just after
   * its colon to the value's end, and swaps that span. Blank input, a blank numeric value, a
   * missing key or no colon returns docSource unchanged. Example: {"id": 5, "x":1} with id, 7 and
   * asString false has its colon at 5, start 6 and comma at 8, so " 5" becomes "7", giving
   * {"id":7, "x":1}.
   */
  def replaceIdValueSimple(docSource: String, idField: String, idValueAsStr: String, asString: Boolean): String = {

    if (Validator.isBlank(docSource) || (!asString && Validator.isBlank(idValueAsStr))) {
      return docSource
    }

    // The key is matched with its quotes, so a longer key such as "xid" does not match id.
    val fieldNameStr = "\"" + idField + "\""
    val fieldNameStrLen = fieldNameStr.length
    var fieldNameIndex = docSource.indexOf(fieldNameStr)
    if (fieldNameIndex == -1) {
      return docSource
    }

    var nextColon = docSource.indexOf(":", fieldNameIndex + fieldNameStrLen)
    var nextComma = docSource.indexOf(",", fieldNameIndex + fieldNameStrLen)

    // skip matches where a comma comes before the next colon
    while (nextColon != -1 && nextComma != -1 && nextColon > nextComma) {
      // A comma before the colon means this match was a value, not a key, so the search resumes
      // from that comma.
      fieldNameIndex = docSource.indexOf(fieldNameStr, nextComma)
      if (fieldNameIndex == -1) {
        return docSource
      } else {
        nextColon = docSource.indexOf(":", fieldNameIndex + fieldNameStrLen)
        nextComma = docSource.indexOf(",", fieldNameIndex + fieldNameStrLen)
      }
    }

    // extract the current field value substring
    val startIndex = nextColon + 1
    val endIndex = {
      // startIndex is 0 only when no colon follows the key.
      if (startIndex == 0) {
        return docSource
      }
      val nextCommaIndex = docSource.indexOf(",", startIndex)
      if (nextCommaIndex == -1) {
        // no more fields to right
        val lastDoubleQuote = docSource.lastIndexOf('\"')
        if (lastDoubleQuote == -1) {
          // should be a right curly brace
          docSource.indexOf("}", startIndex)
        } else {
          // With no comma left, the value is taken to end at the first closing brace after the
          // document's last double quote.
          docSource.indexOf("}", lastDoubleQuote)
        }
      } else {
        // The last value of a nested object ends at that object's closing brace, before the comma;
        // a quoted value is passed over, so its braces stay in it.
        val nextQuote = docSource.indexOf('"', startIndex)
        val nextBrace = docSource.indexOf("}",
          if (nextQuote != -1 && nextQuote < nextCommaIndex) docSource.indexOf('"', nextQuote + 1) else startIndex)
        if (nextBrace != -1 && nextBrace < nextCommaIndex) nextBrace else nextCommaIndex
      }
    }
    // No closing brace was found for the value.
    if (endIndex == -1) {
      return docSource
    }
    val strToReplace = docSource.substring(startIndex, endIndex)

    // replace the old value with the new value
    val replacementStr = if (idValueAsStr == null) {
      "null"
    } else {
      // Global ids are wrapped in quotes and object ids are inserted bare; a null value becomes
      // the unquoted token null.
      if (asString) {
        "\"" + idValueAsStr + "\""
      } else {
        idValueAsStr
      }
    }
    // replace only the first match after the field's colon
    docSource.splitAt(startIndex) match {
      // Pattern.quote makes the old value match literally. The span starts at index 0 of tail, so
      // the first match is the span itself, and earlier identical text in head is never touched.
      case (head, tail) => head + tail.replaceFirst(Pattern.quote(strToReplace), replacementStr)
    }
  }
}
