/*
 * Implements BDSClient against an Elasticsearch cluster's REST API with Apache HttpClient, leaving
 * names, mappings and documents to DataSourceLayout. Every request goes through execute, which
 * adds basic auth when it is set and tries the connection's machines in order until one answers.
 * call then turns any status of 300 or more into a RuntimeException that carries Elasticsearch's
 * reason. Most operations first resolve the data source's alias to its prefix index and read the
 * metadata document there, since the type name and field names in later paths come from those
 * properties. Object ids are fetched in blocks by rewriting a single document through _bulk.
 */
package com.esri.arcgis.bds.elastic

import java.io.IOException
import java.net.{URI, URLEncoder}
import java.nio.charset.StandardCharsets

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.DataSourceLayout.attempt
import com.esri.arcgis.bds.util.Validator
import org.apache.commons.codec.binary.Base64
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods._
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.apache.http.{HttpHeaders, HttpHost}
import org.elasticsearch.common.unit.TimeValue
import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}
import org.json4s.JsonAST._
import org.json4s.native.JsonMethods.{compact, parse, render}
import org.json4s.{DefaultFormats, Formats}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

object HttpBDSClient {

  /**
   * Deletes the records of a data source that match the query (all of them without one) and
   * have one of the object ids, if given; the number deleted is the successCount.
   */
  def deleteFeatures(connectionInfo: ConnectionInfo, dataSourceName: String, query: Option[QueryBuilder],
                     objectIds: Option[Array[Long]]): SaveResponse = {
    // The delete-by-query time-out sets this client's connect and socket limits as well as the
    // request's own timeout parameter.
    val client = new HttpBDSClient(connectionInfo, Defaults.DELETE_BY_QUERY_ACTION_TIME_OUT)
    // Closing in finally releases the connection pool even if deleteFeatures throws;
    // deleteFeatures itself already turns exceptions into a failed SaveResponse.
    try client.deleteFeatures(dataSourceName, query, objectIds) finally client.close()
  }
}

/**
 * The data sources of a cluster over HTTP, kept as DataSourceLayout says.
 */
class HttpBDSClient(connectionInfo: ConnectionInfo, actionTimeOut: String = Defaults.DEFAULT_ACTION_TIME_OUT) extends BDSClient {

  /**
   * Needed by every extract and extractOrElse on a parsed response.
   */
  @transient private implicit lazy val formats: Formats = DefaultFormats

  /**
   * An Elasticsearch time value in milliseconds, e.g. "1m" gives 60000; the raw string is reused
   * as the scroll keep-alive and the delete-by-query timeout.
   */
  private val timeOutInMS = TimeValue.parseTimeValue(actionTimeOut, "timeout").millis.toInt

  /**
   * One pooled client for the object's whole life, released by close.
   */
  private val httpClient = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
    .setConnectTimeout(timeOutInMS).setSocketTimeout(timeOutInMS).build()).build()

  /**
   * Basic auth only when both the user name and the password are non-blank.
   */
  private val authorization = if (Validator.isNotBlank(connectionInfo.userName) && Validator.isNotBlank(connectionInfo.password))
    // Built once and set on every request by execute.
    Some("Basic " + Base64.encodeBase64String(s"${connectionInfo.userName}:${connectionInfo.password}".getBytes(StandardCharsets.UTF_8)))
  else None

  override def createDataSource(request: CreateRequest): Response =
    // DataSourceLayout checks the name, rejects an existing data source and wraps failures; this
    // block only performs the writes, and a failure part-way leaves the earlier ones in place.
    DataSourceLayout.createDataSource(this, HttpBDSClientFactory, request) { (properties, fields) =>
      val prefix = properties(MetadataProperties.INDEX_NAME_PREFIX)
      // The number of data nodes sets the shard count unless a positive numberOfShards property is
      // given.
      val dataNodes = (call(new HttpGet("/_cluster/health")) \ "number_of_data_nodes").extract[Int]
      // Only indices named prefix_* pick up this template, so it must exist before appendRecords
      // creates the first dated index.
      call(withBody(new HttpPut(s"/_template/$prefix"), DataSourceLayout.indexTemplate(properties, fields, dataNodes)))
      call(withBody(new HttpPut(s"/$prefix"), compact(render(DataSourceLayout.indexBody(properties, fields, dataNodes)))))
      val metadataInfo = DataSourceLayout.metadataInfo(prefix)
      // refresh=true makes the metadata document searchable at once, so the _search in
      // getDataSources finds the new source straight away.
      call(withBody(new HttpPut(documentPath(metadataInfo) + "?refresh=true"), DataSourceLayout.metadataDocument(properties)))
      // Starts the object id document at version 1; each later write by getObjectIdBlocks raises
      // the version by one, and that version is the block number.
      call(withBody(new HttpPut(documentPath(DataSourceLayout.objectIdDocument(metadataInfo))), "{}"))
    }

  override def doesDataSourceExist(dataSourceName: String): Boolean =
    // A 200 from HEAD means an alias of that name exists; every other status, 404 included, gives
    // false, while an unreachable cluster throws from execute.
    execute(new HttpHead(s"/_alias/${encode(dataSourceName)}"))._1 == 200

  /**
   * Null when there is no such data source.
   */
  override def getDataSource(dataSourceName: String): DataSource = {
    // The name is an alias, so _mapping answers with one entry per index behind it.
    val (status, mappings) = execute(new HttpGet(s"/${encode(dataSourceName)}/_mapping"))
    // A 404 means there is no index or alias by that name.
    if (status == 404) return null
    // Sorting puts the bare prefix index first, since a name sorts before any longer name that
    // begins with it, e.g. "abc" before "abc_X".
    val indexNames = checked(status, mappings, "_mapping").asInstanceOf[JObject].obj.map(_._1).sorted
    val properties = metadataProperties(DataSourceLayout.metadataInfo(DataSourceLayout.indexNamePrefix(indexNames)))
    val typeName = properties.get(MetadataProperties.INDEX_TYPE_NAME)
    // An index without the record type gives JNothing, which fieldsFromMappings treats as having
    // no fields.
    val fields = DataSourceLayout.fieldsFromMappings(indexNames.map(index => mappings \ index \ "mappings" \ typeName))
    val dataSource = new DataSource(dataSourceName, typeName, fields, properties, Defaults.DEFAULT_TIMESTAMP_FIELD_NAME)
    // Indexes are added in sorted order, so two reads of the same source compare equal.
    indexNames.foreach(dataSource.addIndex)
    dataSource
  }

  override def getDataSources: Array[DataSource] = {
    // Finds metadata documents by their fixed id across all indices; size caps how many data
    // sources one call can return.
    val search = JObject("size" -> JInt(Defaults.MIN_RECORD_COUNT),
      "query" -> JObject("ids" -> JObject("values" -> JArray(List(JString(Defaults.DATASOURCE_METADATA_ID_NAME))))))
    // Each hit's alias property is loaded as a full DataSource; a name whose alias no longer
    // resolves gives null from getDataSource and is dropped.
    val result = call(withBody(new HttpPost(s"/_all/${encode(Defaults.METADATA_TYPE_NAME)}/_search"), compact(render(search))))
    (result \ "hits" \ "hits").children.toArray
      .map(hit => DataSourceLayout.readMetadataDocument(hit \ "_source")(MetadataProperties.ALIAS_NAME))
      .flatMap(name => Option(getDataSource(name)))
  }

  /**
   * Takes two round trips, the alias lookup and then the metadata document, and throws a
   * RuntimeException when the alias is missing.
   */
  override def getMetadataProperties(dataSourceName: String): java.util.Map[String, String] =
    metadataProperties(metadataInfo(dataSourceName))

  override def getMetadataTypeInfo(dataSourceName: String): Option[MetadataInfo] = {
    val (status, aliases) = execute(new HttpGet(s"/_alias/${encode(dataSourceName)}"))
    // _alias answers with an object keyed by index name; the prefix can be read from any of those
    // names, so the first key is used unsorted.
    if (status == 404) None
    else Some(DataSourceLayout.metadataInfo(DataSourceLayout.indexNamePrefix(checked(status, aliases, "_alias").asInstanceOf[JObject].obj.map(_._1))))
  }

  /**
   * A refreshInterval among the properties also goes to the settings of the data source's indices.
   */
  override def updateMetadataProperties(dataSourceName: String, properties: java.util.Map[String, String]): Response =
    attempt(dataSourceName) {
      // A partial update: only the keys given are merged into the metadata document, with the
      // prefixed keys that metadataDocument writes.
      val update = JObject("doc" -> parse(DataSourceLayout.metadataDocument(properties.asScala)))
      // retry_on_conflict retries when another writer changed the document first; refresh=true
      // makes the change visible to the next read.
      call(withBody(new HttpPost(documentPath(metadataInfo(dataSourceName)) +
        s"/_update?retry_on_conflict=${Defaults.UPDATE_RETRY_ON_CONFLICT}&refresh=true"), compact(render(update))))
      // The metadata is already updated before this runs, so a failing settings call still returns
      // a failed response after that update. The setting goes through the alias to the indices
      // that exist now; the template is not changed here.
      Option(properties.get(MetadataProperties.REFRESH_INTERVAL)).foreach { refreshInterval =>
        val settings = JObject("index" -> JObject("refresh_interval" -> JString(DataSourceLayout.refreshIntervalSetting(refreshInterval))))
        call(withBody(new HttpPut(s"/${encode(dataSourceName)}/_settings"), compact(render(settings))))
      }
    }

  /**
   * A new generator on every call, drawing its blocks through getObjectIdBlocks.
   */
  override def getObjectIdGenerator(dataSourceName: String): ObjectIdGenerator = new HttpObjectIdGenerator(this, dataSourceName)

  /**
   * Each record goes to the index of its time stamp.
   */
  override def appendRecords(dataSource: DataSource, records: Array[Record]): SaveResponse = {
    try {
      // The _bulk body alternates an action line and a source line, each ending in a newline, the
      // last one included; two records give four lines.
      val body = new StringBuilder
      records.foreach { record =>
        val (index, id, source) = DataSourceLayout.recordDocument(dataSource.properties, record)
        // A record with no "_id" attribute gets no _id in its action, so Elasticsearch assigns
        // one.
        body.append(bulkAction(index, dataSource.properties.get(MetadataProperties.INDEX_TYPE_NAME), id)).append('\n').append(source).append('\n')
      }
      // No request is sent for no records; the answer is zero successes and zero failures.
      if (records.isEmpty) SaveResponse(0, 0)
      else DataSourceLayout.saveResponse(records, bulk(dataSource.name, body.toString))
    } catch {
      // Any exception, whether from building the body or from the request, marks every record as
      // failed with the exception's message.
      case e: Exception => DataSourceLayout.failedSaveResponse(records, e)
    }
  }

  override def refresh(dataSourceName: String): Response =
    // Forces a refresh of every index behind the alias, so records written just before become
    // searchable.
    attempt(dataSourceName)(call(new HttpPost(s"/${encode(dataSourceName)}/_refresh")))

  override def count(dataSourceName: String): Long = {
    // Counting within the record type leaves out the metadata and object id documents kept in the
    // prefix index.
    val typeName = getMetadataProperties(dataSourceName).get(MetadataProperties.INDEX_TYPE_NAME)
    (call(new HttpGet(s"/${encode(dataSourceName)}/${encode(typeName)}/_count")) \ "count").extract[Long]
  }

  override def deleteIndices(dataSourceName: String, indexNames: Array[String]): Response =
    // The indices are deleted by name in one comma-joined request, and nothing is sent for an
    // empty array; listeners hear of a deletion only if the alias is gone afterwards.
    DataSourceLayout.deleteIndices(this, HttpBDSClientFactory, dataSourceName)(if (indexNames.nonEmpty) call(new HttpDelete("/" + indexNames.map(encode).mkString(","))))

  /**
   * Scrolls through the records matching the query (JSON as SearchSourceBuilder writes it), a
   * batch at a time, each given to the callback; without one, all hits are returned together.
   */
  def query(dataSourceName: String, queryStr: String, returnRawJson: Boolean, normalizeOutGeometry: Boolean,
            callback: Option[QueryResponse => Unit]): QueryResponse = {
    val properties = getMetadataProperties(dataSourceName)
    val typeName = properties.get(MetadataProperties.INDEX_TYPE_NAME)
    // The first search returns the first batch and opens a scroll context that lives for
    // actionTimeOut between requests.
    var result = call(withBody(new HttpPost(s"/${encode(dataSourceName)}/${encode(typeName)}/_search?scroll=$actionTimeOut"), queryStr))
    // The total is read from the first page and repeated in every batch given to the callback.
    val totalCount = (result \ "hits" \ "total").extract[Long]
    val allHits = ArrayBuffer[QueryResponseItem]()
    try {
      var hits = (result \ "hits" \ "hits").children
      // The loop stops at the first empty page; each round fetches the next page with the latest
      // scroll id.
      while (hits.nonEmpty) {
        val items = hits.map(DataSourceLayout.queryResponseItem(_, properties, returnRawJson, normalizeOutGeometry)).toArray
        callback match {
          case Some(processBatch) => processBatch(QueryResponse.success(dataSourceName, typeName, totalCount, items))
          // Without a callback every hit is kept in memory until the end.
          case None => allHits ++= items
        }
        val scroll = JObject("scroll" -> JString(actionTimeOut), "scroll_id" -> (result \ "_scroll_id"))
        result = call(withBody(new HttpPost("/_search/scroll"), compact(render(scroll))))
        hits = (result \ "hits" \ "hits").children
      }
    } finally {
      // Runs even when a callback throws, so the scroll context is freed early.
      val clear = JObject("scroll_id" -> JArray(List(result \ "_scroll_id")))
      // Uses execute, not call, so an error status from the clear is ignored.
      execute(withBody(new HttpDeleteWithBody(URI.create("/_search/scroll")), compact(render(clear))))
    }
    // With a callback the returned response holds the total but no items.
    QueryResponse.success(dataSourceName, typeName, totalCount, allHits.toArray)
  }

  private[elastic] def deleteFeatures(dataSourceName: String, query: Option[QueryBuilder], objectIds: Option[Array[Long]]): SaveResponse = {
    try {
      val properties = getMetadataProperties(dataSourceName)
      val typeName = properties.get(MetadataProperties.INDEX_TYPE_NAME)
      // Object ids become a terms query on the data source's object id field.
      val queries = query.toList ++ objectIds.map(ids => QueryBuilders.termsQuery(properties.get(MetadataProperties.OID_FIELD_NAME), ids: _*))
      val deleteQuery = queries match {
        case Nil => QueryBuilders.matchAllQuery()
        case single :: Nil => single
        // With neither a query nor ids everything of the type matches; with both, each is a must
        // clause and a record has to match both.
        case _ => queries.foldLeft(QueryBuilders.boolQuery())(_ must _)
      }
      // A QueryBuilder prints itself as JSON, which is placed here as the query body.
      val result = call(withBody(new HttpPost(s"/${encode(dataSourceName)}/${encode(typeName)}/_delete_by_query?timeout=$actionTimeOut"),
        s"""{"query":$deleteQuery}"""))
      val failures = (result \ "failures").children.map(failure => errorMessage(failure \ "cause"))
      // A time-out takes precedence as the failure message and is reported as the time-out string
      // itself.
      val failureMessage = if ((result \ "timed_out").extractOrElse[Boolean](false)) Some(actionTimeOut) else failures.headOption
      // failureCount counts failure entries, not records; deleted still counts the records removed
      // when some failed.
      SaveResponse((result \ "deleted").extract[Long], failures.length, hasFailed = failureMessage.isDefined, failureMessage = failureMessage.orNull)
    } catch {
      // Any exception gives a failed response with both counts at zero.
      case e: Exception => SaveResponse(0, 0, hasFailed = true, failureMessage = e.getMessage)
    }
  }

  /**
   * Writes the data source's object id document once per block; the versions written are the
   * block numbers.
   */
  private[elastic] def getObjectIdBlocks(metadataInfo: MetadataInfo, numberOfBlocks: Int): ObjectIdsResponse = {
    val document = DataSourceLayout.objectIdDocument(metadataInfo)
    val action = bulkAction(document.indexName, document.typeName, Some(document.id))
    // One bulk request repeats the same index action numberOfBlocks times, and each write raises
    // the version by one; right after creation (version 1), three blocks return versions 2, 3 and
    // 4.
    DataSourceLayout.objectIdsResponse(bulk(metadataInfo.indexName, s"$action\n{}\n" * numberOfBlocks))
  }

  /**
   * After this the client can't send requests.
   */
  private[elastic] def close(): Unit = httpClient.close()

  /**
   * Throws a RuntimeException when the data source has no alias.
   */
  private def metadataInfo(dataSourceName: String): MetadataInfo = getMetadataTypeInfo(dataSourceName)
    .getOrElse(throw new RuntimeException(Messages.getString("BDS_CLIENT_METADATA_INFO", dataSourceName)))

  private def metadataProperties(metadataInfo: MetadataInfo): java.util.Map[String, String] =
    // Throws through call when the document is missing; the properties are returned in a new
    // mutable map.
    new java.util.HashMap(DataSourceLayout.readMetadataDocument(call(new HttpGet(documentPath(metadataInfo))) \ "_source").asJava)

  /**
   * Every segment goes through encode.
   */
  private def documentPath(info: MetadataInfo): String = s"/${encode(info.indexName)}/${encode(info.typeName)}/${encode(info.id)}"

  private def bulkAction(index: String, typeName: String, id: Option[String]): String =
    // The _id key is present only when an id is given.
    compact(render(JObject("index" -> JObject(List("_index" -> JString(index), "_type" -> JString(typeName)) ++ id.map("_id" -> JString(_))))))

  private def bulk(dataSourceName: String, body: String): BulkResponse = {
    val result = call(withBody(new HttpPost("/_bulk"), body))
    // Items come back in request order, which saveResponse relies on when it pairs them with
    // records; each item is an object whose single key is the operation.
    val items = (result \ "items").children.map { case JObject((operation, item) :: _) =>
      // A missing _version reads as 0, and an "error" field present becomes its message.
      BulkResponseItem((item \ "_id").extractOrElse[String](null), (item \ "_index").extractOrElse[String](null),
        (item \ "_type").extractOrElse[String](null), operation, (item \ "_version").extractOrElse[Long](0),
        (item \ "status").extract[Int], Option(item \ "error").filter(_ != JNothing).map(errorMessage))
    }
    BulkResponse(dataSourceName, dataSourceName, (result \ "errors").extract[Boolean], items = items.toArray)
  }

  /**
   * Elasticsearch's reason, followed by the reasons it was caused by.
   */
  private def errorMessage(error: JValue): String = error match {
    case JString(message) => message
    case JObject(_) =>
      // Without a reason, the whole error object as JSON stands in.
      val reason = (error \ "reason").extractOrElse[String](compact(render(error)))
      (error \ "caused_by") match {
        case JNothing => reason
        // Follows caused_by down the chain, e.g. {"reason":"a","caused_by":{"reason":"b"}} gives
        // "a: b".
        case cause => reason + ": " + errorMessage(cause)
      }
    case other => compact(render(other))
  }

  private def withBody[T <: HttpEntityEnclosingRequestBase](request: T, body: String): T = {
    // The body is always sent as application/json.
    request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON))
    request
  }

  private def call(request: HttpRequestBase): JValue = {
    val (status, result) = execute(request)
    // The request line, such as "GET /x/_count HTTP/1.1", names the failed request in the message.
    checked(status, result, request.getRequestLine.toString)
  }

  private def checked(status: Int, result: JValue, what: String): JValue = {
    if (status >= 300) {
      // Uses Elasticsearch's "error" field if there is one, else the whole body; any status of 300
      // or more, redirects included, counts as a failure.
      val error = Option(result \ "error").filter(_ != JNothing).getOrElse(result)
      throw new RuntimeException(Messages.getString("BDS_CLIENT_REQUEST_FAILED", what, s"$status ${errorMessage(error)}"))
    }
    result
  }

  /**
   * Sends the request to the connection's machines in turn until one answers.
   */
  private def execute(request: HttpRequestBase): (Int, JValue) = {
    // setHeader replaces any earlier value, so retrying a request doesn't repeat the header.
    authorization.foreach(request.setHeader(HttpHeaders.AUTHORIZATION, _))
    var failure: IOException = null
    val machines = connectionInfo.machines.iterator
    while (machines.hasNext) {
      val machine = machines.next()
      try {
        // A machine that answers ends the loop whatever the status; only an IOException moves on
        // to the next machine.
        val httpResponse = httpClient.execute(new HttpHost(machine.hostName, machine.httpPort), request)
        try {
          // An empty body, as from HEAD, becomes JNothing; a non-empty body that isn't JSON makes
          // parse throw, and that isn't caught here.
          val body = Option(httpResponse.getEntity).map(EntityUtils.toString(_, StandardCharsets.UTF_8)).getOrElse("")
          // The response is closed in finally only after its body has been read.
          return (httpResponse.getStatusLine.getStatusCode, if (body.trim.isEmpty) JNothing else parse(body))
        } finally httpResponse.close()
      } catch {
        case e: IOException => failure = e
      }
    }
    // Reached when every machine failed or there were none; in the latter case failure is null and
    // shows as "null".
    throw new RuntimeException(Messages.getString("BDS_CLIENT_NO_MACHINE", connectionInfo.clusterName, String.valueOf(failure)), failure)
  }

  /**
   * Form encoding, so for example a space becomes "+".
   */
  private def encode(name: String): String = URLEncoder.encode(name, "UTF-8")
}

/**
 * Supplies only the fetch of object id blocks, which goes to the client's getObjectIdBlocks.
 */
private class HttpObjectIdGenerator(client: HttpBDSClient, dataSourceName: String)
  extends AbstractBDSObjectIdGenerator(client, dataSourceName, Defaults.DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH, None, None) {

  override protected def getObjectIds(numberOfBlocks: Int): ObjectIdsResponse = client.getObjectIdBlocks(metadataInfo, numberOfBlocks)
}
