/*
 * Implements data-source operations against an Elasticsearch cluster through a transport client,
 * leaving names, templates, document shapes and response shapes to DataSourceLayout. A data source
 * name is looked up as an alias over one or more indices. DataSourceLayout.indexNamePrefix turns
 * the indices' names into a prefix, and metadataInfo turns that prefix into the index, type and id
 * of the metadata document that holds the data source's properties. Record and object-id writes go
 * through bulk requests, and bulk converts their results into this module's BulkResponse.
 * TcpObjectIdGenerator sends its block requests back through getObjectIdBlocks.
 */
package com.esri.arcgis.bds.elastic

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.DataSourceLayout.attempt
import org.elasticsearch.action.bulk.{BulkRequestBuilder, BulkResponse => EsBulkResponse}
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy
import org.elasticsearch.common.bytes.BytesArray
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.common.xcontent.XContentType
import org.elasticsearch.index.IndexNotFoundException
import org.elasticsearch.index.query.QueryBuilders
import org.json4s.native.JsonMethods.{compact, parse, render}

import scala.collection.JavaConverters._

/**
 * The data sources of a cluster over the transport protocol, kept as DataSourceLayout says.
 */
class TcpBDSClient(connectionInfo: ConnectionInfo) extends BDSClient {

  /**
   * Every method below sends its requests through this one client, built from the connection info.
   */
  private val client = TcpBDSClientFactory.getEsClient(connectionInfo)

  override def createDataSource(request: CreateRequest): Response =
    // The steps run in order: put the template named by the prefix, create the index named by the
    // prefix, then write the metadata document and the object-id document. The number of data
    // nodes is read once and passed to both builders.
    DataSourceLayout.createDataSource(this, TcpBDSClientFactory, request) { (properties, fields) =>
      val prefix = properties(MetadataProperties.INDEX_NAME_PREFIX)
      val dataNodes = client.admin().cluster().prepareHealth().get().getNumberOfDataNodes
      client.admin().indices().preparePutTemplate(prefix)
        .setSource(new BytesArray(DataSourceLayout.indexTemplate(properties, fields, dataNodes)), XContentType.JSON).get()
      client.admin().indices().prepareCreate(prefix)
        .setSource(compact(render(DataSourceLayout.indexBody(properties, fields, dataNodes))), XContentType.JSON).get()
      val metadataInfo = DataSourceLayout.metadataInfo(prefix)
      // IMMEDIATE refresh makes the metadata document searchable at once, so the search in
      // getDataSources finds it straight after creation.
      index(metadataInfo, DataSourceLayout.metadataDocument(properties)).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get()
      // The empty object-id document starts at the fixed id. Each later write from
      // getObjectIdBlocks overwrites it and raises its version.
      index(DataSourceLayout.objectIdDocument(metadataInfo), "{}").get()
    }

  override def doesDataSourceExist(dataSourceName: String): Boolean =
    client.admin().indices().prepareAliasesExist(dataSourceName).get().exists()

  /**
   * Null when there is no such data source.
   */
  override def getDataSource(dataSourceName: String): DataSource = {
    // IndexNotFoundException means no index or alias answers to the name, which gives the null
    // return.
    val mappings = try client.admin().indices().prepareGetMappings(dataSourceName).get().getMappings catch {
      case _: IndexNotFoundException => return null
    }
    // The index names are sorted, so the prefix is derived from a stable order and the indices are
    // added in that same order.
    val indexNames = mappings.keysIt().asScala.toList.sorted
    val properties = metadataProperties(DataSourceLayout.metadataInfo(DataSourceLayout.indexNamePrefix(indexNames)))
    val typeName = properties.get(MetadataProperties.INDEX_TYPE_NAME)
    // Indices with no mapping for the type are skipped. Each remaining mapping is parsed and
    // narrowed to the type's object before the fields are merged.
    val fields = DataSourceLayout.fieldsFromMappings(indexNames.flatMap(index => Option(mappings.get(index).get(typeName)))
      .map(mapping => parse(mapping.source().string()) \ typeName))
    val dataSource = new DataSource(dataSourceName, typeName, fields, properties, Defaults.DEFAULT_TIMESTAMP_FIELD_NAME)
    indexNames.foreach(dataSource.addIndex)
    dataSource
  }

  override def getDataSources: Array[DataSource] = {
    // Searches every index for metadata-type documents with the fixed metadata id. Only the first
    // MIN_RECORD_COUNT hits come back.
    val hits = client.prepareSearch("_all").setTypes(Defaults.METADATA_TYPE_NAME).setSize(Defaults.MIN_RECORD_COUNT)
      .setQuery(QueryBuilders.idsQuery().addIds(Defaults.DATASOURCE_METADATA_ID_NAME)).get().getHits.getHits
    // Each alias name is read again through getDataSource. A null, where the alias no longer
    // resolves, is dropped.
    hits.map(hit => DataSourceLayout.readMetadataDocument(parse(hit.getSourceAsString))(MetadataProperties.ALIAS_NAME))
      .flatMap(name => Option(getDataSource(name)))
  }

  override def getMetadataProperties(dataSourceName: String): java.util.Map[String, String] =
    metadataProperties(metadataInfo(dataSourceName))

  override def getMetadataTypeInfo(dataSourceName: String): Option[MetadataInfo] = {
    // The keys are the indices that carry the alias, so an empty list means there is no such data
    // source.
    val indexNames = client.admin().indices().prepareGetAliases(dataSourceName).get().getAliases.keysIt().asScala.toList
    if (indexNames.isEmpty) None else Some(DataSourceLayout.metadataInfo(DataSourceLayout.indexNamePrefix(indexNames)))
  }

  /**
   * A refreshInterval among the properties also goes to the settings of the data source's indices.
   */
  override def updateMetadataProperties(dataSourceName: String, properties: java.util.Map[String, String]): Response =
    attempt(dataSourceName) {
      val info = metadataInfo(dataSourceName)
      // A partial update merges the given properties into the metadata document, retries on
      // version conflicts and is visible at once.
      client.prepareUpdate(info.indexName, info.typeName, info.id)
        .setDoc(DataSourceLayout.metadataDocument(properties.asScala), XContentType.JSON)
        .setRetryOnConflict(Defaults.UPDATE_RETRY_ON_CONFLICT).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get()
      // Runs only when the refresh interval is present. The value is converted by
      // refreshIntervalSetting and then set on every index behind the alias.
      Option(properties.get(MetadataProperties.REFRESH_INTERVAL)).foreach { refreshInterval =>
        client.admin().indices().prepareUpdateSettings(dataSourceName).setSettings(Settings.builder()
          .put("index.refresh_interval", DataSourceLayout.refreshIntervalSetting(refreshInterval))).get()
      }
    }

  override def getObjectIdGenerator(dataSourceName: String): ObjectIdGenerator = new TcpObjectIdGenerator(this, dataSourceName)

  /**
   * Each record goes to the index of its time stamp.
   */
  override def appendRecords(dataSource: DataSource, records: Array[Record]): SaveResponse = {
    // An exception while building or sending the request is not thrown. failedSaveResponse reports
    // it against the records.
    try {
      val request = client.prepareBulk()
      records.foreach { record =>
        // recordDocument chooses the target index, an optional id and the JSON source. With no id,
        // setId(null) leaves Elasticsearch to assign one.
        val (index, id, source) = DataSourceLayout.recordDocument(dataSource.properties, record)
        request.add(client.prepareIndex(index, dataSource.properties.get(MetadataProperties.INDEX_TYPE_NAME))
          .setId(id.orNull).setSource(source, XContentType.JSON))
      }
      // An empty bulk request is never sent, so no records give SaveResponse(0, 0) without a
      // cluster call.
      if (records.isEmpty) SaveResponse(0, 0)
      else DataSourceLayout.saveResponse(records, bulk(dataSource.name, request))
    } catch {
      case e: Exception => DataSourceLayout.failedSaveResponse(records, e)
    }
  }

  override def refresh(dataSourceName: String): Response =
    attempt(dataSourceName)(client.admin().indices().prepareRefresh(dataSourceName).get())

  override def count(dataSourceName: String): Long = {
    val typeName = getMetadataProperties(dataSourceName).get(MetadataProperties.INDEX_TYPE_NAME)
    // Size 0 returns no hits, only the total, which counts documents of the data source's type
    // across the alias.
    client.prepareSearch(dataSourceName).setTypes(typeName).setSize(0).get().getHits.getTotalHits
  }

  override def deleteIndices(dataSourceName: String, indexNames: Array[String]): Response =
    // The delete runs only for a non-empty array, so an empty one passes a no-op block to
    // DataSourceLayout.deleteIndices.
    DataSourceLayout.deleteIndices(this, TcpBDSClientFactory, dataSourceName)(if (indexNames.nonEmpty) client.admin().indices().prepareDelete(indexNames: _*).get())

  /**
   * Writes the data source's object id document once per block; the versions written are the
   * block numbers.
   */
  private[elastic] def getObjectIdBlocks(metadataInfo: MetadataInfo, numberOfBlocks: Int): ObjectIdsResponse = {
    // Every block adds one write of the same document to a single bulk request. With 3 blocks,
    // three writes go out and each returns its own version in the items.
    val request = client.prepareBulk()
    (1 to numberOfBlocks).foreach(_ => request.add(index(DataSourceLayout.objectIdDocument(metadataInfo), "{}")))
    DataSourceLayout.objectIdsResponse(bulk(metadataInfo.indexName, request))
  }

  /**
   * Throws a RuntimeException with the localized message when the alias has no indices.
   */
  private def metadataInfo(dataSourceName: String): MetadataInfo = getMetadataTypeInfo(dataSourceName)
    .getOrElse(throw new RuntimeException(Messages.getString("BDS_CLIENT_METADATA_INFO", dataSourceName)))

  /**
   * Copies the parsed document into a new HashMap, so callers get a mutable map.
   */
  private def metadataProperties(info: MetadataInfo): java.util.Map[String, String] = new java.util.HashMap(
    DataSourceLayout.readMetadataDocument(parse(client.prepareGet(info.indexName, info.typeName, info.id).get().getSourceAsString)).asJava)

  private def index(info: MetadataInfo, source: String) =
    client.prepareIndex(info.indexName, info.typeName, info.id).setSource(source, XContentType.JSON)

  /**
   * Each Elasticsearch item becomes a BulkResponseItem, with a missing failure message kept as
   * None. The data source name fills both name arguments.
   */
  private def bulk(dataSourceName: String, request: BulkRequestBuilder): BulkResponse = {
    val result: EsBulkResponse = request.get()
    val items = result.getItems.map(item => BulkResponseItem(item.getId, item.getIndex, item.getType,
      item.getOpType.getLowercase, item.getVersion, item.status().getStatus, Option(item.getFailureMessage)))
    BulkResponse(dataSourceName, dataSourceName, result.hasFailures, items = items)
  }
}

private class TcpObjectIdGenerator(client: TcpBDSClient, dataSourceName: String)
  extends AbstractBDSObjectIdGenerator(client, dataSourceName, Defaults.DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH, None, None) {

  /**
   * metadataInfo here is the generator's own member, because the client's method of that name is
   * private.
   */
  override protected def getObjectIds(numberOfBlocks: Int): ObjectIdsResponse = client.getObjectIdBlocks(metadataInfo, numberOfBlocks)
}
