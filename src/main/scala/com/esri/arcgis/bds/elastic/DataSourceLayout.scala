package com.esri.arcgis.bds.elastic

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset}
import java.util.UUID

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.util.Validator
import org.apache.commons.logging.LogFactory
import org.json4s.JsonAST._
import org.json4s.native.JsonMethods.{compact, parse, render}
import org.json4s.{DefaultFormats, Formats}

import scala.collection.JavaConverters._

/**
 * How a data source is kept in Elasticsearch, whatever the protocol: an alias (the data source's
 * name) over the bare index named by a GUID prefix, which also holds the metadata and object id
 * documents, and the dated indices "prefix_yyyy[MM[dd[HH]]]" made from the prefix's index template
 * as records arrive.
 */
object DataSourceLayout {

  private val LOGGER = LogFactory.getLog(DataSourceLayout.getClass)

  @transient private implicit lazy val formats: Formats = DefaultFormats

  /**
   * A data source's name must be valid and be no reserved data source or type name.
   */
  def isValidName(name: String): Boolean = Validator.isValidDataSourceName(name) &&
    !Defaults.RESERVED_DATASOURCE_NAMES_LIST.contains(name) && !Defaults.RESERVED_TYPE_NAMES.contains(name)

  /**
   * Lower-case (an index name must be) and without "_", so that BDSUtils.getIndexPrefixGuid
   * finds it again in the dated index names.
   */
  def newIndexNamePrefix(): String = UUID.randomUUID().toString

  /**
   * The prefix of a data source from the names of its indices.
   */
  def indexNamePrefix(indexNames: Iterable[String]): String = BDSUtils.getIndexPrefixGuid(indexNames.head)

  def metadataInfo(indexNamePrefix: String): MetadataInfo =
    MetadataInfo(indexNamePrefix, Defaults.METADATA_TYPE_NAME, Defaults.DATASOURCE_METADATA_ID_NAME)

  /**
   * The object id document, beside the metadata document: written once per block of ids, its
   * versions are the block numbers (1 at creation, so the first block fetched is 2).
   */
  def objectIdDocument(metadataInfo: MetadataInfo): MetadataInfo = metadataInfo.copy(id = Defaults.OBJECTID_GENERATOR_ID_NAME)

  /**
   * The index a record stamped at the given instant goes to; without a rolling strategy, the bare
   * prefix index.
   */
  def indexName(properties: java.util.Map[String, String], timestamp: Instant): String = {
    val prefix = properties.get(MetadataProperties.INDEX_NAME_PREFIX)
    val pattern = RollingIndexStrategy.getRollingIndexStrategy(properties.get(MetadataProperties.ROLLING_INDEX_STRATEGY)) match {
      case RollingIndexStrategy.Yearly => "yyyy"
      case RollingIndexStrategy.Monthly => "yyyyMM"
      case RollingIndexStrategy.Daily => "yyyyMMdd"
      case RollingIndexStrategy.Hourly => "yyyyMMddHH"
      case _ => return prefix
    }
    prefix + "_" + DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(timestamp)
  }

  /**
   * The normalised metadata properties of a new data source.
   */
  def creationProperties(request: CreateRequest): Map[String, String] = {
    val name = request.dataSourceName
    val given = Option(request.properties).map(_.asScala.toMap).getOrElse(Map.empty[String, String])
    MetadataUtils.normalizeMetadataProperties(Map(
      MetadataProperties.REFRESH_INTERVAL -> Defaults.DEFAULT_REFRESH_INTERVAL.toString,
      MetadataProperties.GEOMETRY_FIELD_NAME -> Defaults.DEFAULT_GEOMETRY_FIELD_NAME,
      MetadataProperties.GEOMETRY_TYPE -> String.valueOf(request.geometryType)) ++ given ++ Map(
      MetadataProperties.ALIAS_NAME -> name,
      MetadataProperties.INDEX_TYPE_NAME -> Validator.normalizeESIndexTypeName(name),
      MetadataProperties.INDEX_NAME_PREFIX -> newIndexNamePrefix()))
  }

  /**
   * "-1" (no refresh) is kept; a number is taken as seconds.
   */
  def refreshIntervalSetting(refreshInterval: String): String =
    if (refreshInterval.matches("\\d+")) refreshInterval + "s" else refreshInterval

  def indexSettings(properties: Map[String, String], numberOfDataNodes: Int): JObject = {
    val rollingIndexStrategy = RollingIndexStrategy.getRollingIndexStrategy(properties.getOrElse(MetadataProperties.ROLLING_INDEX_STRATEGY, null))
    val shards = properties.get(MetadataProperties.NUMBER_OF_SHARDS).map(_.toInt).filter(_ > 0)
      .getOrElse(MetadataUtils.calculateNumberOfShards(numberOfDataNodes, rollingIndexStrategy))
    val replicas = properties.get(MetadataProperties.REPLICATION_FACTOR).map(_.toInt).getOrElse(Defaults.DEFAULT_REPLICATION_FACTOR)
    JObject("number_of_shards" -> JInt(shards), "number_of_replicas" -> JInt(replicas),
      "refresh_interval" -> JString(refreshIntervalSetting(properties(MetadataProperties.REFRESH_INTERVAL))))
  }

  /**
   * The mapping of the records' type: the schema's fields, the geometry (geo_point for points,
   * geo_shape otherwise), the time stamp and, with hashes, the esri_geo_hash field.
   */
  def recordMapping(fields: Array[BDSField], properties: Map[String, String]): JObject = {
    val dateFormat = "format" -> JString(Defaults.DEFAULT_ES_DATE_FIELD_FORMAT)
    val fieldMappings = Option(fields).getOrElse(Array.empty[BDSField]).toList.flatMap { field =>
      BDSFieldTypeUtils.toEsFieldType(field.`type`) match {
        case "" => None
        case "date" => Some(field.name -> JObject("type" -> JString("date"), dateFormat))
        case esType => Some(field.name -> JObject("type" -> JString(esType)))
      }
    }
    val geometryType = properties.getOrElse(MetadataProperties.GEOMETRY_TYPE, "")
    val geometryMapping = properties.get(MetadataProperties.GEOMETRY_FIELD_NAME).filter(_ =>
      !Seq("", EsriGeometryType.esriGeometryNull.name, EsriGeometryType.esriGeometryUnknown.name).contains(geometryType)).map { name =>
      if (geometryType == EsriGeometryType.esriGeometryPoint.name) name -> JObject("type" -> JString("geo_point"))
      else {
        val settings = GeoShapeSettings(
          properties.getOrElse(MetadataProperties.GEO_SHAPE_PRECISION, Defaults.DEFAULT_GEO_SHAPE_PRECISION),
          properties.get(MetadataProperties.GEO_SHAPE_DISTANCE_ERROR_PCT).map(_.toDouble).getOrElse(Defaults.DEFAULT_GEO_SHAPE_DISTANCE_ERROR_PCT))
        name -> JObject("type" -> JString("geo_shape"), "precision" -> JString(settings.precision),
          "distance_error_pct" -> JDouble(settings.distanceErrorPct))
      }
    }
    val geoHashMapping = esriGeoHashes(properties).map(hashes =>
      Defaults.DEFAULT_ESRI_GEO_HASH_FIELD_NAME -> JObject("type" -> JString("esri_geo_hash"), "hashes" -> hashes))
    val timestampMapping = Defaults.DEFAULT_TIMESTAMP_FIELD_NAME -> JObject("type" -> JString("date"), dateFormat)
    JObject("properties" -> JObject(fieldMappings ++ geometryMapping ++ geoHashMapping :+ timestampMapping))
  }

  /**
   * The hashes of the esriGeoHashes property (a JSON array of the esri_geo_hash mapping's
   * "hashes" entries), if it names any.
   */
  def esriGeoHashes(properties: scala.collection.Map[String, String]): Option[JValue] =
    properties.get(MetadataProperties.ESRI_GEO_HASHES).filter(Validator.isNotBlank(_)).map(parse(_)).filter(_.children.nonEmpty)

  /**
   * The index template of the dated indices: their settings, the records' mapping and the alias.
   */
  def indexTemplate(properties: Map[String, String], fields: Array[BDSField], numberOfDataNodes: Int): String = {
    val prefix = properties(MetadataProperties.INDEX_NAME_PREFIX)
    compact(render(JObject("template" -> JString(prefix + "_*")) merge
      indexBody(properties, fields, numberOfDataNodes, includeMetadata = false)))
  }

  /**
   * The bare prefix index also maps the metadata type, whose documents are only kept, not indexed.
   */
  def indexBody(properties: Map[String, String], fields: Array[BDSField], numberOfDataNodes: Int,
                includeMetadata: Boolean = true): JObject = {
    val metadataMapping = if (includeMetadata) List(Defaults.METADATA_TYPE_NAME -> JObject("enabled" -> JBool(false))) else Nil
    JObject("settings" -> indexSettings(properties, numberOfDataNodes),
      "mappings" -> JObject((properties(MetadataProperties.INDEX_TYPE_NAME) -> recordMapping(fields, properties)) :: metadataMapping),
      "aliases" -> JObject(properties(MetadataProperties.ALIAS_NAME) -> JObject()))
  }

  /**
   * The metadata document: the properties with prefixed keys.
   */
  def metadataDocument(properties: scala.collection.Map[String, String]): String =
    compact(render(JObject(MetadataUtils.prepareMetadataProperties(properties.toMap).toList.map { case (k, v) => k -> JString(v) })))

  def readMetadataDocument(source: JValue): Map[String, String] = MetadataUtils.normalizeMetadataProperties(source match {
    case JObject(fields) => fields.map { case (k, v) => k -> (v match {
      case JString(s) => s
      case JNull | JNothing => null
      case other => compact(render(other))
    })}.toMap
    case _ => Map.empty
  })

  /**
   * The fields of a data source from the mappings of its records' type in its indices, without the
   * reserved time stamp and geo hash fields.
   */
  def fieldsFromMappings(typeMappings: Iterable[JValue]): Array[BDSField] = {
    val reserved = Set(Defaults.DEFAULT_TIMESTAMP_FIELD_NAME, Defaults.DEFAULT_ESRI_GEO_HASH_FIELD_NAME)
    typeMappings.toList.flatMap(mapping => (mapping \ "properties") match {
      case JObject(fields) => fields.map { case (name, field) => name -> (field \ "type").extractOrElse[String]("") }
      case _ => Nil
    }).distinct.filterNot(p => reserved.contains(p._1))
      .map { case (name, esType) => BDSField(name, BDSFieldTypeUtils.fromEsFieldType(esType)) }.toArray
  }

  /**
   * The document of a record as (index, id, source): a record's "_id" attribute, when it has one,
   * becomes the document's id.
   */
  def recordDocument(properties: java.util.Map[String, String], record: Record): (String, Option[String], String) = {
    val id = Option(record.attributes).flatMap(attributes => Option(attributes.get(Defaults.DEFAULT_ES_ID_FIELD_NAME))).map(_.toString)
    val stored = if (id.isEmpty) record else {
      val attributes = new java.util.HashMap[String, Any](record.attributes)
      attributes.remove(Defaults.DEFAULT_ES_ID_FIELD_NAME)
      record.copy(attributes = attributes)
    }
    val timestamp = Option(record.timestamp).getOrElse(Instant.now)
    val addGeoHash = esriGeoHashes(properties.asScala).isDefined
    (indexName(properties, timestamp), id, stored.copy(timestamp = timestamp).toGeoJson(properties.get(MetadataProperties.GEOMETRY_FIELD_NAME), addGeoHash))
  }

  /**
   * A bulk of records as SaveResponse: each failed item, with Elasticsearch's reason.
   */
  def saveResponse(records: Array[Record], bulkResponse: BulkResponse): SaveResponse = {
    val results = records.zip(bulkResponse.items).map { case (record, item) =>
      SaveResponseItem(record, item.error.isDefined, item.error.orNull)
    }
    val failureCount = results.count(_.hasFailed)
    SaveResponse(results.length - failureCount, failureCount, results, failureCount > 0,
      results.find(_.hasFailed).map(_.failureMessage).orNull)
  }

  /**
   * Records of which none could be sent: each a failed item with the exception's message.
   */
  def failedSaveResponse(records: Array[Record], e: Exception): SaveResponse = {
    LOGGER.error(e.getMessage, e)
    SaveResponse(0, records.length, records.map(SaveResponseItem(_, hasFailed = true, e.getMessage)), hasFailed = true, e.getMessage)
  }

  /**
   * Runs the body, giving a failed response with its message if it throws.
   */
  def attempt(dataSourceName: String)(body: => Any): Response = {
    try {
      body
      response(dataSourceName, None)
    } catch {
      case e: Exception =>
        LOGGER.error(e.getMessage, e)
        response(dataSourceName, Some(e.getMessage))
    }
  }

  /**
   * Creates a data source as attempt does, once its name is found valid and free: write puts the
   * index template, the prefix index and its metadata and object id documents for the new
   * properties and the schema's fields; then the factory's listeners are told.
   */
  def createDataSource(client: BDSClient, factory: AbstractBDSClientFactory, request: CreateRequest)
                      (write: (Map[String, String], Array[BDSField]) => Unit): Response = {
    val name = request.dataSourceName
    if (!isValidName(name)) {
      return response(name, Some(Messages.getString("BDS_CLIENT_INVALID_DATASOURCE_NAME", name)))
    }
    attempt(name) {
      if (client.doesDataSourceExist(name)) throw new IllegalArgumentException(Messages.getString("BDS_CLIENT_DATASOURCE_EXISTS", name))
      write(creationProperties(request), Option(request.schema).map(_.fields).orNull)
      factory.notifyOnCreation(name)
    }
  }

  /**
   * Deletes indices as attempt does, telling the factory's listeners when that removed the data
   * source named, which existed before.
   */
  def deleteIndices(client: BDSClient, factory: AbstractBDSClientFactory, dataSourceName: String)(delete: => Any): Response =
    attempt(dataSourceName) {
      val existed = client.doesDataSourceExist(dataSourceName)
      delete
      if (existed && !client.doesDataSourceExist(dataSourceName)) factory.notifyOnDeletion(dataSourceName)
    }

  def response(dataSourceName: String, failureMessage: Option[String]): Response =
    BulkResponse(dataSourceName, dataSourceName, failureMessage.isDefined, failureMessage.orNull)

  /**
   * The block numbers of a bulk of writes of the object id document.
   */
  def objectIdsResponse(bulkResponse: BulkResponse): ObjectIdsResponse = bulkResponse.items.find(_.error.isDefined) match {
    case Some(item) => ObjectIdsResponse(Array.empty, hasFailed = true, failureMessage = item.error.get)
    case None => ObjectIdsResponse(bulkResponse.items.map(_.version))
  }

  /**
   * A search hit as QueryResponseItem: its source's fields (JSON values when raw, else plain
   * values) and "_id"; a point geometry normalised out as "lat,lon".
   */
  def queryResponseItem(hit: JValue, properties: java.util.Map[String, String], returnRawJson: Boolean,
                        normalizeOutGeometry: Boolean): QueryResponseItem = {
    val id = (hit \ "_id").extract[String]
    val isPoint = properties.get(MetadataProperties.GEOMETRY_TYPE) == EsriGeometryType.esriGeometryPoint.name
    val geometryFieldName = properties.get(MetadataProperties.GEOMETRY_FIELD_NAME)
    val source = (hit \ "_source") match {
      case JObject(fields) => fields.map {
        case (name, value) if normalizeOutGeometry && isPoint && name == geometryFieldName => name -> latLon(value)
        case field => field
      }
      case _ => Nil
    }
    val fields = (Defaults.DEFAULT_ES_ID_FIELD_NAME -> JString(id)) :: source
    QueryResponseItem(id, (hit \ "_index").extract[String], (hit \ "_type").extract[String],
      fields.map { case (name, value) => name -> (if (returnRawJson) value else value.values) }.toMap)
  }

  /**
   * A geo_point value, whether "lat,lon", [lon, lat] or {"lat", "lon"}, as "lat,lon".
   */
  private def latLon(value: JValue): JValue = value match {
    case JArray(List(lon, lat)) => JString(s"${lat.extract[Double]},${lon.extract[Double]}")
    case JObject(_) => JString(s"${(value \ "lat").extract[Double]},${(value \ "lon").extract[Double]}")
    case other => other
  }
}
