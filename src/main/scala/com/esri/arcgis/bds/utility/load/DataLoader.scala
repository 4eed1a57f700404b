package com.esri.arcgis.bds.utility.load

import java.io.File
import java.nio.file._
import java.time.Instant
import java.util
import java.util.Locale

import com.esri.arcgis.bds.{Messages=>_,_}
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.json.JsonLike
import com.esri.arcgis.bds.utility._
import com.esri.arcgis.bds.utility.util.FormatUtils
import com.esri.core.geometry._
import org.apache.commons.logging.{Log, LogFactory}
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import org.json4s._
import org.json4s.native.{JsonMethods, Serialization}

import scala.collection.JavaConverters._

/**
  * DataLoader reads files in given directory and loads features into BigData Server using given DataSource name.
  */
case class DataLoader(connectionInfo: ConnectionInfo,
                      params: DataLoaderParams) {

  @transient private implicit lazy val formats: Formats = org.json4s.DefaultFormats
  val name: String = "DataLoader"
  // reserved attribute names
  val RESERVED_ATTRIBUTE_NAMES = Array("objectid", "globalid")
  // BDS client - used to connect to BDS
  private val bdsClient = HttpBDSClientFactory.getClient(connectionInfo)
  /**
   * Reset at the start of execute.
   */
  private var startTimeInMS = System.currentTimeMillis
  // get Logger for DataLoader
  private val LOGGER: Log = LogFactory.getLog(classOf[DataLoader])
  // number of loaded records
  private var recordCounter: Int = 0
  // Creation happens before the existence check, so both a failed create and a missing data source
  // stop construction with InitializationException.
  if (params.createDataSource) {
    // create schema using builder
    val bdsSchema: BDSSchema = new BDSSchemaBuilder(params.attributes)
      .setEndTimeField(params.endTimeFieldName.orNull)
      .setGeometryFieldName(params.geometryFieldName)
      .setStartTimeField(params.startTimeFieldName.orNull)
      .setTrackIdField(params.trackIdFieldName)
      .build
    // create data source request
    val createRequest = new CreateRequestBuilder(params.dataSourceName, params.geometryType, bdsSchema).build
    // create data source
    val response = bdsClient.createDataSource(createRequest)
    if (response.hasFailed()) {
      val errorMessage = Messages.getString("DATA_LOADER_CREATE_DATASOURCE_FAILED",
        params.dataSourceName, response.failureMessage)
      LOGGER.error(errorMessage)
      throw InitializationException(errorMessage)
    }
  }
  // ensure that data source exists
  if (!bdsClient.doesDataSourceExist(params.dataSourceName)) {
    val errorMessage = Messages.getString("DATA_LOADER_INVALID_DATASOURCE", params.dataSourceName)
    LOGGER.error(errorMessage)
    throw InitializationException(errorMessage)
  }
  // oid generator
  private val oidGenerator: ObjectIdGenerator = bdsClient.getObjectIdGenerator(params.dataSourceName)
  // data source which will be accessed for writing
  private val dataSource = bdsClient.getDataSource(params.dataSourceName)
  // geometry type of features to write
  private val geometryType = params.geometryType
  // date formatter
  private lazy val dateFormatter = DateTimeFormat.forPattern(params.dateFormatString).withLocale(Locale.ENGLISH)
  // attributes for mapping field data
  private val attributes = params.attributes
  // starting column, if column 0 is object id then start with column 1
  private val columnStartIndex = if (params.ignoreFirstColumn) 1 else 0
  // attributes without reserved attribute names
  private val filteredAttributes = attributes.filter(field => !RESERVED_ATTRIBUTE_NAMES.contains(field.name))
  // Writer which will be used to write data to BigData Server
  private val writer: DataWriter = new DataWriter(bdsClient, dataSource, params)

  /**
    * Execute data load
    * @return true if all files were loaded without errors
    */
  def execute(): Boolean = {
    // set start time of data load
    startTimeInMS = System.currentTimeMillis
    // The documents already there, which the wait below adds to the loaded ones.
    val countBefore = bdsClient.count(params.dataSourceName)
    // Read before it is overridden so it can be restored below.
    val currentRefreshInterval = dataSource.properties.get("refreshInterval");
    // disable refresh on index
    {
      // "-1" turns periodic index refresh off for the bulk write. The saved value is put back only
      // after the writer has finished.
      val properties = Map("refreshInterval" -> "-1")
      bdsClient.updateMetadataProperties(params.dataSourceName, properties.asJava)
    }
    var success = true
    // load all CSV or JSON files
    val dir = new File(params.directoryToLoad)
    val filesToLoad = if (dir.exists() && dir.isDirectory) {
      dir.listFiles.filter(_.isFile).
        filter { file =>
          // Only the name suffix is checked, case-insensitively, so "a.geojson" and "xcsv" are
          // both picked up.
          file.getName.toLowerCase.endsWith("csv") || file.getName.toLowerCase.endsWith("json")
        }.toList
    } else List.empty[File]
    // load files one by one
    val filesToLoadItr = filesToLoad.iterator
    // The try sits inside the loop, so a file that throws is logged, the result becomes false, and
    // loading moves on to the next file instead of ending the run.
    while (filesToLoadItr.hasNext) try {
      val fileToLoad = filesToLoadItr.next
      loadData(fileToLoad)
    } catch {
      case error: Throwable =>
        LOGGER.error(error.getMessage, error)
        success = false
    }
    // wait until writers finish writing
    writer.waitUntilFinished()
    // Stop only after waitUntilFinished, so queued batches are flushed before the interval is
    // restored and documents are counted.
    writer.stop();
    // restore refresh interval
    {
      val properties = Map("refreshInterval" -> currentRefreshInterval)
      bdsClient.updateMetadataProperties(params.dataSourceName, properties.asJava)
    }
    // refresh data source to make all data searchable
    bdsClient.refresh(params.dataSourceName)
    // wait until all documents are indexed, but for those refused, which also fail the load
    waitForDocsToIndex(countBefore + recordCounter - writer.getFailureCount)
    if (writer.getFailureCount > 0) success = false
    // Measured from the start of execute, so this includes waiting for indexing.
    val totalLoadTime = System.currentTimeMillis - startTimeInMS
    LOGGER.info(Messages.getString("DATA_LOADER_SUCCESS", filesToLoad.size.toString, params.dataSourceName,
      recordCounter.toString, FormatUtils.formatMilliseconds(totalLoadTime)))
    success
  }

  /**
    * Load data from CSV or JSON files
    * @param dataFileName file name
    */
  def loadData(dataFileName: File): Unit = {
    LOGGER.info(Messages.getString("DATA_LOADER_FILE_START", dataFileName, geometryType, params.dataSourceName))
    val loadStartTime = System.currentTimeMillis
    // Uses the same suffix rule as execute. A file with any other suffix still yields records,
    // each holding only globalid and objectid.
    val ext = dataFileName.getName.toLowerCase match {
      case fileName if fileName != null && fileName.endsWith("csv") =>
        "csv"
      case fileName if fileName != null && fileName.endsWith("json") =>
        "json"
      case _ => "unknown"
    }
    // Lines are read lazily as UTF-8. The stream is closed in the finally block even when a line
    // fails.
    val lines = Files.lines(Paths.get(dataFileName.getPath))
    try {
      val linesItr = lines.iterator
      // ignore first line if necessary (header row)
      if (params.ignoreFirstRow && linesItr.hasNext) {
        // The header is skipped only if present, so an empty file gives a count of 0.
        linesItr.next
      }
      // process all records of the file
      var counter = 0
      while (linesItr.hasNext) {
        counter += 1
        val line = linesItr.next
        val dataAsMap: Map[String, Any] = ext match {
          case "csv" =>
            parseLineAsCSV(line, columnStartIndex, filteredAttributes, dateFormatter)
          case "json" =>
            parseLineAsJSON(line, filteredAttributes, dateFormatter)
          case _ =>
            Map[String, Any]()
        }
        val oid = oidGenerator.getObjectId
        val globalId = UUIDUtils.generateGlobalId
        // Generated ids are added last, so they override any same-named parsed value.
        val allData = dataAsMap ++ Map("globalid" -> globalId, "objectid" -> oid)
        // create JMap of object properties
        val attributes = new java.util.HashMap[String, Any]
        allData.foreach { attribute => attributes.put(attribute._1, attribute._2) }
        // get geometry field and remove it from attributes
        val geometryFieldValue = attributes.remove(params.geometryFieldName)
        // create geometry object
        var geometry: Geometry = null
        val mapGeometry = Converter.fromGeoJsonGeometryFieldValue(geometryFieldValue)
        // X and Y are read from the parsed map. A line without them, such as one that failed to
        // parse, gets no geometry, and a field that failed to parse gives NaN.
        if (params.constructGeometryFromFields && params.xFieldName.isDefined && params.yFieldName.isDefined &&
          dataAsMap.contains(params.xFieldName.get) && dataAsMap.contains(params.yFieldName.get)) {
          // construct geometry from X and Y
          val x = Converter.toDouble(dataAsMap(params.xFieldName.get).toString)
          val y = Converter.toDouble(dataAsMap(params.yFieldName.get).toString)
          geometry = new Point(x, y)
        } else if (mapGeometry != null) {
          geometry = mapGeometry.getGeometry
        }
        // get trackId
        val trackId = allData.get(params.trackIdFieldName).map(_.toString).orNull
        // This depends only on parameters, so geometry may still be null when it is true, for
        // example if no value could be parsed.
        val hasGeometry: Boolean = params.geometryType != EsriGeometryType.esriGeometryNull &&
          params.geometryType != EsriGeometryType.esriGeometryUnknown &&
          params.geometryFieldName != null
        // create new Record to write
        val record = new Record(geometry, hasGeometry, attributes, Instant.now(), trackId)
        // write record to data source
        writer.writeRecord(record)
      }
      val loadEndTime = System.currentTimeMillis - loadStartTime
      LOGGER.info(Messages.getString("DATA_LOADER_FILE_DONE", dataFileName, geometryType,
        params.dataSourceName, counter.toString, FormatUtils.formatMilliseconds(loadEndTime)))
      // The count is added only after a file is fully read. A file that throws part way adds
      // nothing here, though its earlier records were already handed to the writer, so the wait
      // below expects fewer documents.
      recordCounter += counter
    } finally {
      lines.close()
    }
  }

  /**
    * Execute count request until expected number docs is returned
    * @param numberOfDocs number of document to wait for
    */
  private def waitForDocsToIndex(numberOfDocs: Long): Unit = {
    var lastKnownCount = 0
    var break = false
    while (!break) {
      val count = bdsClient.count(params.dataSourceName)
      // An unchanged count between polls triggers another refresh so pending documents become
      // visible. The first poll refreshes if the count is still 0.
      if (count == lastKnownCount) {
        bdsClient.refresh(params.dataSourceName)
      }
      lastKnownCount = count.toInt
      // Returns only once the count reaches numberOfDocs, polling every 500 ms.
      break = lastKnownCount >= numberOfDocs
      if (!break) {
        Thread.sleep(500)
      }
    }
  }

  /**
    * Parse line from delimited file into Map
    * @param line line to parse
    * @param columnStartIndex column start index
    * @param attributes map of BDS Fields for column mapping
    * @param dateFormatter used to format date fields
    * @return
    */
  private def parseLineAsCSV(line: String, columnStartIndex: Int, attributes: Array[BDSField],
                             dateFormatter: DateTimeFormatter): Map[String, Any] = {
    try {
      val columns = line.split(",")
      // Columns after columnStartIndex map by position onto the attributes without objectid and
      // globalid. For example, with ignoreFirstColumn, "7,true,3.5" against [flag Boolean, v
      // Double] gives flag=true and v=3.5. An extra column throws and empties the whole line.
      // split drops trailing empty columns, so the later attributes are left out.
      val data = columns.drop(columnStartIndex).zipWithIndex.map { pair =>
        val attribute = attributes(pair._2)
        val data = pair._1
        val dataValue = attribute.`type` match {
          case BDSFieldType.Boolean =>
            Converter.toBoolean(data)
          case BDSFieldType.Date =>
            Converter.toDateMillis(data, dateFormatter)
          case BDSFieldType.Float =>
            Converter.toFloat(data)
          case BDSFieldType.Double =>
            Converter.toDouble(data)
          case BDSFieldType.Short =>
            Converter.toShort(data)
          case BDSFieldType.Integer =>
            Converter.toInteger(data)
          case BDSFieldType.Long =>
            Converter.toLong(data)
          case BDSFieldType.GeoPoint =>
            Converter.toGeoJsonPoint(data)
          case BDSFieldType.GeoShape =>
            Converter.toGeoJsonGeometry(data)
          case BDSFieldType.String =>
            data
          case _ =>
            throw new Exception("Unsupported Attribute Data Type")
        }
        (attribute.name, dataValue)
      }
      data.toMap
    } catch {
      // A failed line still becomes a record carrying only its generated ids.
      case error: Throwable =>
        LOGGER.error(error.getMessage, error)
        Map[String, Any]()
    }
  }

  /**
    * Parse line from JSON file into Map
    * @param line line to parse
    * @param attributes map of BDS Fields for column mapping
    * @param dateFormatter used to format date fields
    * @return
    */
  private def parseLineAsJSON(line: String, attributes: Array[BDSField],
                              dateFormatter: DateTimeFormatter): Map[String, Any] = {
    try {
      val json = JsonMethods.parse(line)
      val data = attributes.map { attribute =>
        val valueObj = json \ attribute.name
        // A missing field gives null, which each converter turns into its default.
        val valueObjAsStr = valueObj.extractOpt[String].orNull
        val dataValue = attribute.`type` match {
          case BDSFieldType.Boolean =>
            Converter.toBoolean(valueObjAsStr)
          case BDSFieldType.Date => {
            Converter.toDateMillis(valueObjAsStr, dateFormatter)
          }
          case BDSFieldType.Float =>
            Converter.toFloat(valueObjAsStr)
          case BDSFieldType.Double =>
            Converter.toDouble(valueObjAsStr)
          case BDSFieldType.Short =>
            Converter.toShort(valueObjAsStr)
          case BDSFieldType.Integer =>
            Converter.toInteger(valueObjAsStr)
          case BDSFieldType.Long =>
            Converter.toLong(valueObjAsStr)
          case BDSFieldType.GeoPoint =>
            Converter.toGeoJsonPoint(valueObjAsStr)
          case BDSFieldType.GeoShape =>
            // Geometry is passed as raw JSON, since it is an object rather than a string.
            Converter.toGeoJsonGeometry(Serialization.write(valueObj))
          case BDSFieldType.String =>
            valueObjAsStr
          case _ =>
            throw new Exception("Unsupported Attribute Data Type")
        }
        (attribute.name, dataValue)
      }
      data.toMap
    } catch {
      case error: Throwable =>
        LOGGER.error(error.getMessage, error)
        Map[String, Any]()
    }
  }

}

/**
  * DataLoaderParams represents input parameters for data loading, parameters are
  * @param directoryToLoad directory path for directory containing CSV or JSON files with features
  * @param dataSourceName name of the DataSource into which features will be loaded
  * @param attributes array of names and types of attributes
  * @param recordsPerBatch number of records per batch
  * @param flushIntervalInMS flush interval in milliseconds
  * @param constructGeometryFromFields flag determines if geometry object will be created from X and Y coordinates,
  *                                    if true then xFieldName and yFieldName must be set to field names with X
  *                                    and Y coordinate values
  * @param xFieldName field name with X values
  * @param yFieldName field name with Y values
  * @param dateFormatString date format string for parsing attribute values into date
  * @param ignoreFirstRow flag indicating if first row (header row) should be ignored
  * @param ignoreFirstColumn flag indicating if first column should be ignored
  * @param geometryType geometry type for all geometries in file: point, line, polygon, multipoint
  * @param trackIdFieldName name for the track id field
  * @param geometryFieldName name for the geometry field
  * @param startTimeFieldName name for the start time field
  * @param endTimeFieldName name for the end time field
  * @param createDataSource flag indicating that data source should be created
  */
case class DataLoaderParams(directoryToLoad: String,
                            dataSourceName: String,
                            attributes: Array[BDSField],
                            recordsPerBatch: Int = DataLoaderParams.NUMBER_OF_RECORDS_PER_BATCH,
                            flushIntervalInMS: Int = DataLoaderParams.FLUSH_INTERVAL_IN_MS,
                            constructGeometryFromFields: Boolean = false,
                            xFieldName: Option[String] = None,
                            yFieldName: Option[String] = None,
                            dateFormatString: String = DataLoaderParams.DEFAULT_DATE_FORMAT_STRING,
                            ignoreFirstRow: Boolean = false,
                            ignoreFirstColumn: Boolean = false,
                            geometryType: EsriGeometryType = EsriGeometryType.esriGeometryPoint,
                            trackIdFieldName: String = "ID",
                            geometryFieldName: String = "Geometry",
                            startTimeFieldName: Option[String] = None,
                            endTimeFieldName: Option[String] = None,
                            createDataSource: Boolean = false) extends JsonLike

object DataLoaderParams {

  val NUMBER_OF_RECORDS_PER_BATCH = 1000

  val FLUSH_INTERVAL_IN_MS = 500

  val DEFAULT_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss"

  def apply(jsonStr: String): DataLoaderParams = {
    JsonLike.fromJson[DataLoaderParams](jsonStr)
  }
}

/**
  * Converter object provides converter methods
  */
object Converter {

  @transient private implicit lazy val formats: Formats = org.json4s.DefaultFormats
  var geometryAsGeoJson: Boolean = false

  def isEmpty(str: String): Boolean = str == null || str.length == 0

  def toBoolean(value: String): Boolean = {
    if (isEmpty(value)) {
      return false
    }
    value.trim.toLowerCase match {
      case "true" | "y" | "yes" | "on" | "1" => true
      case _ => false
    }
  }

  /**
   * Null, empty or unparseable input gives NaN here. The integer converters give -1 and toBoolean
   * gives false, so these defaults cannot be told apart from real values.
   */
  def toFloat(value: String): Float = {
    if (isEmpty(value)) {
      return Float.NaN
    }
    try {
      value.toFloat
    } catch {
      case _: Throwable => Float.NaN
    }
  }

  def toDouble(value: String): Double = {
    if (isEmpty(value)) {
      return Double.NaN
    }
    try {
      value.toDouble
    } catch {
      case _: Throwable => Double.NaN
    }
  }

  def toInteger(value: String): Int = {
    if (isEmpty(value)) {
      return -1
    }
    try {
      value.toInt
    } catch {
      case _: Throwable => -1
    }
  }

  def toShort(value: String): Short = {
    if (isEmpty(value)) {
      return -1.toShort
    }
    try {
      value.toShort
    } catch {
      case _: Throwable => -1.toShort
    }
  }

  def toLong(value: String): Long = {
    if (isEmpty(value)) {
      return -1L
    }
    try {
      value.toLong
    } catch {
      case _: Throwable => -1L
    }
  }

  def toDateMillis(value: String, dateFormatter: DateTimeFormatter): Long = {
    try {
      dateFormatter.parseMillis(value)
    } catch {
      // Any parse failure, including null or empty input, yields the current time rather than an
      // error.
      case _: Throwable => System.currentTimeMillis
    }
  }

  def toGeoJsonPoint(value: String): String = {
    if (isEmpty(value)) return null
    try {
      // Quotes are stripped and the order is swapped, so "1.5,2.5" becomes "2.5,1.5". A
      // non-numeric part becomes NaN, and a value with no comma returns null from the index error.
      val points = value.replace("\"", "").split(",")
      val x = toDouble(points(0))
      val y = toDouble(points(1))
      // create point as "y,x" string
      s"""$y,$x"""
    } catch {
      case _: Throwable => null
    }
  }

  def toGeoJsonGeometry(value: String): JValue = {
    if (isEmpty(value)) return null
    // Whichever parser last succeeded sets geometryAsGeoJson, so the next value tries that format
    // first. Each parser falls back to the other once when it throws or yields no geometry, and a
    // value neither can read gives null.
    val mapGeometry = if (geometryAsGeoJson) {
      toMapGeometryGeoJson(value)
    } else {
      toMapGeometryFeatureJson(value)
    }
    if (mapGeometry == null) return null
    // WKID 4326 is WGS84.
    val outputSR = SpatialReference.create(4326)
    val inputSR = mapGeometry.getSpatialReference
    // Reproject only when the input names a spatial reference other than WKID 4326. A geometry
    // with no spatial reference passes through unchanged.
    val projectedGeometry = if (inputSR != null && inputSR.getID != outputSR.getID) {
      // project to WGS84
      val outputGeometry = GeometryEngine.project(mapGeometry.getGeometry, inputSR, outputSR)
      new MapGeometry(outputGeometry, outputSR)
    } else {
      mapGeometry
    }
    // Envelopes are written by hand as two corners, upper-left then lower-right. For example, xmin
    // 0, ymin 0, xmax 10, ymax 5 gives [[0, 5], [10, 0]].
    val geoJson = projectedGeometry.getGeometry match {
      case envelope: Envelope =>
        s"""
           |{
           |   "type" : "envelope",
           |   "coordinates" : [ [${envelope.getXMin}, ${envelope.getYMax}], [${envelope.getXMax}, ${envelope.getYMin}] ]
           |}
        """.stripMargin
      case _ =>
        GeometryEngine.geometryToGeoJson(projectedGeometry.getSpatialReference, projectedGeometry.getGeometry)
    }
    JsonMethods.parse(geoJson)
  }

  def toMapGeometryFeatureJson(value: String, orGeoJson: Boolean = true): MapGeometry = {
    try {
      val fromFeatureJson = GeometryEngine.jsonToGeometry(value)
      if (fromFeatureJson != null && fromFeatureJson.getGeometry != null) {
        // Remember that Esri JSON worked so the next call starts with it.
        geometryAsGeoJson = false
        fromFeatureJson
      } else {
        if (orGeoJson) toMapGeometryGeoJson(value, orFeatureJson = false) else null
      }
    } catch {
      case _: Throwable =>
        if (orGeoJson) toMapGeometryGeoJson(value, orFeatureJson = false) else null
    }
  }

  def toMapGeometryGeoJson(value: String, orFeatureJson: Boolean = true): MapGeometry = {
    try {
      GeometryUtils.srFromJson(value)
      val fromGeoJson = GeometryEngine.geometryFromGeoJson(value, 0, Geometry.Type.Unknown)
      if (fromGeoJson != null && fromGeoJson.getGeometry != null) {
        // Remember that GeoJSON worked so the next call starts with it.
        geometryAsGeoJson = true
        fromGeoJson
      } else {
        if (orFeatureJson) toMapGeometryFeatureJson(value, orGeoJson = false) else null
      }
    } catch {
      case _: Throwable =>
        if (orFeatureJson) toMapGeometryFeatureJson(value, orGeoJson = false) else null
    }
  }

  def fromGeoJsonGeometryValue(geometryGeoJsonValue: JValue,
                               esriGeometryType: Geometry.Type = Geometry.Type.Unknown): MapGeometry = {
    if (geometryGeoJsonValue == null) return null
    val geometryJsonString = Serialization.write(geometryGeoJsonValue)
    OperatorImportFromGeoJson.local().execute(0, esriGeometryType, geometryJsonString, null)
  }

  def fromGeoJsonGeometryFieldValue(geometryFieldValue: Any,
                                    esriGeometryType: Geometry.Type = Geometry.Type.Unknown): MapGeometry = {
    if (geometryFieldValue == null) return null
    val geometryFieldName = "geometry"
    val geometryMap = Map[String, Any](geometryFieldName -> geometryFieldValue)
    // The value is wrapped under a key and serialized so any Scala value becomes a JSON field that
    // can then be extracted as a JValue.
    val geometryJsonObject = JsonMethods.parse(Serialization.write(geometryMap))
    val geometryJsonValue = geometryJsonObject \ geometryFieldName
    fromGeoJsonGeometryValue(geometryJsonValue, esriGeometryType)
  }

}
