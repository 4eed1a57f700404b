/*
 * Copies records matching a query from one data source into another. Construction checks that both
 * named data sources exist and throws InitializationException otherwise. It then parses the query
 * string and loads both DataSource objects. execute gives a DataSourceScroller over the input
 * source a ReIndexerReader, built with the output source and successfulCallback, and returns the
 * scroller's result.
 */
package com.esri.arcgis.bds.utility.reindex

import com.esri.arcgis.bds.elastic.HttpBDSClient
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.sql.elastic.ElasticsearchExpressionParser
import com.esri.arcgis.bds.utility.InitializationException
import com.esri.arcgis.bds.utility.Messages
import com.esri.arcgis.bds.utility.scroll.DataSourceScroller
import com.esri.arcgis.bds.utility.scroll.ProgressTracker
import com.esri.arcgis.bds.utility.util.FormatUtils
import com.esri.arcgis.bds.ConnectionInfo
import com.esri.arcgis.bds.DataSource
import com.esri.arcgis.bds.Defaults
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

import scala.beans.{BeanProperty}

/**
  * ReIndexer reads an input data source and writes the read records to an
  * output data source. To read the input data source, ReIndexer opens a
  * scrolling search and uses that scroll to read records.
  *
  */
case class ReIndexer(@BeanProperty connectionInfo: ConnectionInfo,
                     @BeanProperty dataSourceNameIn: String,
                     @BeanProperty dataSourceNameOut: String,
                     @BeanProperty queryStr: String,
                     @BeanProperty batchSize: Int,
                     @BeanProperty progressTracker: ProgressTracker) {

  /**
   * These constructors leave progressTracker null. The shorter one also uses
   * Defaults.REINDEX_SCROLLER_BATCH_SIZE as the batch size.
   */
  def this(connectionInfo: ConnectionInfo,
           dataSourceNameIn: String,
           dataSourceNameOut: String,
           queryStr: String,
           batchSize: Int) {
    this(connectionInfo, dataSourceNameIn, dataSourceNameOut, queryStr, batchSize, null)
  }

  def this(connectionInfo: ConnectionInfo,
           dataSourceNameIn: String,
           dataSourceNameOut: String,
           queryStr: String) {
    this(connectionInfo, dataSourceNameIn, dataSourceNameOut, queryStr, Defaults.REINDEX_SCROLLER_BATCH_SIZE, null)
  }

  val name: String = "Reindexer"

  private val LOGGER: Log = LogFactory.getLog(classOf[ReIndexer])

  /**
   * This must stay above the existence checks, along with LOGGER, since Scala runs these
   * initializers in order and the checks use both.
   */
  private val bdsClient = HttpBDSClientFactory.getClient(connectionInfo).asInstanceOf[HttpBDSClient]

  // validate arguments
  if (!bdsClient.doesDataSourceExist(dataSourceNameIn)) {
    val errorMessage: String = Messages.getString("REINDEX_INVALID_DATASOURCE_IN", dataSourceNameIn)
    LOGGER.error(errorMessage)
    throw new InitializationException(errorMessage)
  }
  if (!bdsClient.doesDataSourceExist(dataSourceNameOut)) {
    val errorMessage: String = Messages.getString("REINDEX_INVALID_DATASOURCE_OUT", dataSourceNameOut)
    LOGGER.error(errorMessage)
    throw new InitializationException(errorMessage)
  }

  /**
   * The query is parsed only after both data sources pass the existence checks, so a missing data
   * source is reported before any parse failure.
   */
  private val sqlParser = new ElasticsearchExpressionParser(null)
  private val query = sqlParser.parse(queryStr)
  private val dataSourceIn: DataSource = bdsClient.getDataSource(dataSourceNameIn)
  private val dataSourceOut: DataSource = bdsClient.getDataSource(dataSourceNameOut)

  /**
   * This is reset at the start of each execute call, so the time that successfulCallback logs
   * covers only that run and not construction.
   */
  private var startTimeInMS = System.currentTimeMillis

  /**
    * Runs Reindexer.
    *
    * @return true if reindexing completed successfully, false otherwise
    */
  def execute(): Boolean = {
    startTimeInMS = System.currentTimeMillis
    val reader = new ReIndexerReader(bdsClient, dataSourceIn, dataSourceOut, successfulCallback)
    val scroller = new DataSourceScroller(bdsClient,
      dataSourceIn,
      reader,
      progressTracker,
      query,
      batchSize)
    scroller.start()
  }

  /**
   * The reader receives this as a callback. It logs the input and output data source names and the
   * time elapsed since execute began.
   */
  private def successfulCallback(total: Long): Unit = {
    LOGGER.info(Messages.getString("REINDEX_DONE_MSG", dataSourceNameIn, dataSourceNameOut))
    LOGGER.info(Messages.getString("EXECUTION_TIME", FormatUtils.formatMilliseconds(System.currentTimeMillis - startTimeInMS)))
  }

}
