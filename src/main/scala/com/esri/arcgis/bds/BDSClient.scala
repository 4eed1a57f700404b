/*
 * Declares what a client does with one cluster's data sources: create, find and list them, read
 * and update their metadata, append, count and refresh records, and delete indices.
 */
package com.esri.arcgis.bds

/**
 * A client of the data sources kept in one cluster.
 */
trait BDSClient {

  def createDataSource(request: CreateRequest): Response

  def doesDataSourceExist(dataSourceName: String): Boolean

  def getDataSource(dataSourceName: String): DataSource

  def getDataSources: Array[DataSource]

  /**
   * The data source's metadata properties, normalised (MetadataUtils.normalizeMetadataProperties).
   */
  def getMetadataProperties(dataSourceName: String): java.util.Map[String, String]

  def getMetadataTypeInfo(dataSourceName: String): Option[MetadataInfo]

  def updateMetadataProperties(dataSourceName: String, properties: java.util.Map[String, String]): Response

  def getObjectIdGenerator(dataSourceName: String): ObjectIdGenerator

  /**
   * Takes the DataSource itself, not its name, so the caller fetches it first, for instance with
   * getDataSource.
   */
  def appendRecords(dataSource: DataSource, records: Array[Record]): SaveResponse

  def refresh(dataSourceName: String): Response

  def count(dataSourceName: String): Long

  def deleteIndices(dataSourceName: String, indexNames: Array[String]): Response
}
