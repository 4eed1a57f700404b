/*
 * Copies documents from one data source into another, batch by batch, as a DataSourceReader scroll
 * delivers them. Each batch of hits becomes Record objects that are appended to the output source
 * through BDSClient. The field names and geometry type are read once from the input source's
 * properties when the reader is built, and that geometry type decides how each hit's geometry
 * value is parsed. The total passed to onResponse goes to the supplied callback, and scroll errors
 * are only logged.
 */
package com.esri.arcgis.bds.utility.reindex

import java.time.Instant
import java.util

import com.esri.arcgis.bds.utility.Messages
import com.esri.arcgis.bds.utility.scroll.DataSourceReader
import com.esri.arcgis.bds.{BDSClient, DataSource, GeometryUtils, QueryResponseItem, Record}
import com.esri.core.geometry.{Geometry, MapGeometry, OperatorImportFromGeoJson}
import org.apache.commons.lang3.StringUtils
import org.apache.commons.logging.LogFactory
import org.json4s.native.JsonMethods
import org.json4s.native.Serialization.write
import org.json4s.{DefaultFormats, Formats}

import scala.collection.JavaConversions._
import scala.util.Try

case class ReIndexerReader(bdsClient: BDSClient,
                           dataSourceIn: DataSource,
                           dataSourceOut: DataSource,
                           callback: (Long) => Unit) extends DataSourceReader {

  /**
   * Transient and lazy, so the json4s formats are not serialized with the reader and are rebuilt
   * on first use.
   */
  @transient private implicit lazy val formats: Formats = DefaultFormats

  private val LOGGER = LogFactory.getLog(classOf[ReIndexerReader])

  val metadata = dataSourceIn.getProperties

  val trackIdFieldName = metadata.get("trackIdFieldName")

  val oidFieldName = metadata.get("oidFieldName")

  val globalIdFieldName = metadata.get("globalIdFieldName")

  val geometryType = metadata.get("geometryType")

  /**
   * An absent or unrecognized geometryType maps to Unknown, which makes the geometry of every hit
   * null.
   */
  val esriGeometryType = getEsriGeometryType(geometryType)

  val isPointGeometryType = "esriGeometryPoint".equalsIgnoreCase(geometryType)

  val geometryFieldName = metadata.get("geometryFieldName")

  val geoHashesStr = if (dataSourceOut.properties.containsKey("esriGeoHashes")) dataSourceOut.properties.get("esriGeoHashes") else ""

  val hasGeoHashes = StringUtils.isNotBlank(geoHashesStr) && geoHashesStr.trim != "[]"

  override def read(results: Array[QueryResponseItem]): Unit = {
    val records = results.map { doc =>
      val sourceAttributes = new util.HashMap[String, Any]
      doc.fields.foreach { case (fieldName, fieldValue) =>
        // These two fields are dropped so they are not copied into the new record's attributes.
        if (fieldName != "_id" && fieldName != "---geo_hash---") {
          sourceAttributes.put(fieldName, fieldValue)
        }
      }

      // Parse geometry.
      val hasGeometry = sourceAttributes.containsKey(geometryFieldName)
      // The geometry is removed from the attributes so it is stored only as the Record geometry;
      // hasGeometry was read first, so a present but unparseable value still gives true with a
      // null geometry.
      val geometry = sourceAttributes.remove(geometryFieldName) match {
        case null => null
        case geometryFieldValue: Any =>
          esriGeometryType match {
            case Geometry.Type.Point =>
              geometryFieldValue match {
                // Points may arrive as a string or as a double array; any other shape gives a null
                // geometry.
                case c: String => GeometryUtils.fromGeoPoint(c)
                case ds: Array[Double] => GeometryUtils.fromGeoPoint(ds)
                case _ => null
              }
            case Geometry.Type.Unknown => null
            case _ =>
              // Wrapping the value in a one-entry map and serializing it lets json4s render
              // whatever structure the hit holds; pulling the field back out gives GeoJSON text
              // for the Esri importer.
              val geometryMap = Map(geometryFieldName -> geometryFieldValue)
              val geometryJsonObject = JsonMethods.parse(write(geometryMap))
              val geometryJsonValue = geometryJsonObject \ geometryFieldName
              val geometryJsonString = write(geometryJsonValue)

              val mapGeometry: MapGeometry =
                // Import flags 0 and no progress tracker; a null result stays a null geometry.
                OperatorImportFromGeoJson.local.execute(0, esriGeometryType, geometryJsonString, null)

              if (mapGeometry == null) null else mapGeometry.getGeometry
          }
      }

      // Fall back to the current time when the timestamp is missing or not a number
      val creationInstant = {
        Try {
          // A missing key makes toString throw, and a non-numeric value makes toLong throw; Try
          // catches both.
          val timestampFieldValue = sourceAttributes.get("---timestamp---").toString.toLong
          Instant.ofEpochMilli(timestampFieldValue)
        }.getOrElse(Instant.now)
      }

      new Record(geometry, hasGeometry, sourceAttributes, creationInstant, null)
    }
    // Each batch is appended in a single call.
    val result = bdsClient.appendRecords(dataSourceOut, records)
    // A failed append is not retried; it ends the scroll, which reports the failure.
    if (result.hasFailed) {
      throw new IllegalStateException(Messages.getString("REINDEX_READER_FAILURE", dataSourceOut, result.getFailureMessage))
    }
  }

  /**
   * The error is logged but not rethrown here.
   */
  override def onFailure(error: Throwable): Unit = LOGGER.error(Messages.getString("REINDEX_READER_ERROR", dataSourceOut, error.getMessage), error)

  override def onResponse(total: Long): Unit = callback(total)

  /**
   * Matching is exact and case-sensitive; both line spellings map to Polyline, and anything else,
   * null included, maps to Unknown.
   */
  private def getEsriGeometryType(geometryType: String): Geometry.Type = geometryType match {
    case "esriGeometryPoint" => Geometry.Type.Point
    case "esriGeometryPolygon" => Geometry.Type.Polygon
    case "esriGeometryPolyline" | "esriGeometryLine" => Geometry.Type.Polyline
    case "esriGeometryEnvelope" => Geometry.Type.Envelope
    case "esriGeometryMultipoint" => Geometry.Type.MultiPoint
    case _ => Geometry.Type.Unknown
  }
}
