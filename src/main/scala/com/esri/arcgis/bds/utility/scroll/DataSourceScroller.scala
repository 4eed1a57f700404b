/*
 * Exports a data source's entries to a DataSourceReader by building one query sorted by object id
 * and passing it to HttpBDSClient with processResults as the result handler. start resets the
 * timer and runs executeQuery. processResults records the total on its first call, forwards hits
 * to the listener and adds to an atomic read counter. Once the query call returns, the optional
 * tracker gets done and the listener gets onResponse with the total; a Throwable instead goes to
 * onFailure and start returns false.
 */
package com.esri.arcgis.bds.utility.scroll

import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicLong

import com.esri.arcgis.bds.elastic.HttpBDSClient
import com.esri.arcgis.bds.utility.util.FormatUtils
import com.esri.arcgis.bds.utility.Messages
import com.esri.arcgis.bds.{DataSource, QueryResponse}
import org.apache.commons.logging.LogFactory
import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}
import org.elasticsearch.search.builder.SearchSourceBuilder
import org.elasticsearch.search.sort.SortOrder

/** Dumps a data source to a <code>DataSourceReader</code>
  *
  * @param bdsClient HTTP client for a BDS
  * @param dataSource Data source to export
  * @param listener A reader that entries are sent to
  * @param progressTracker Tracked progress
  * @param query Query to determine entries to export
  * @param batchSize Number of entries to scroll at each iteration (default: 10000)
  */
case class DataSourceScroller(
    bdsClient: HttpBDSClient,
    dataSource: DataSource,
    listener: DataSourceReader,
    progressTracker: ProgressTracker = null,
    query: QueryBuilder = QueryBuilders.matchAllQuery(),
    batchSize: Int = 10000
  ) {

  private val total = new AtomicLong(0)

  private val readCounter = new AtomicLong(0)

  private var startTimeInMS = System.currentTimeMillis()

  private val formatter = NumberFormat.getIntegerInstance

  private val LOGGER = LogFactory.getLog(classOf[DataSourceScroller])

  /**
   * Plain flag cleared after the first processResults call, so the total and the tracker's start
   * are taken only once.
   */
  private var firstBatch = true

  def start(): Boolean = {
    startTimeInMS = System.currentTimeMillis()
    executeQuery()
  }

  private def executeQuery(): Boolean = {
    try {
      val oidField = dataSource.getProperties.get("oidFieldName")
      val searchSource = new SearchSourceBuilder()
      searchSource.query(query)
      searchSource.size(batchSize)
      searchSource.fetchSource(true)
      // Sorting ascending on the data source's oidFieldName property keeps hits in a stable
      // object-id order.
      searchSource.sort(oidField, SortOrder.ASC)
      val queryStr = searchSource.toString()
      val name = dataSource.name
      bdsClient.query(name, queryStr, returnRawJson = false, normalizeOutGeometry = true, Option(processResults))
      LOGGER.info(Messages.getString("SCROLLER_DONE_MSG", formatter.format(readCounter.get), FormatUtils.formatMilliseconds(System.currentTimeMillis-startTimeInMS)))
      // progressTracker defaults to null, so wrapping it in Option skips every tracker call when
      // none is given.
      Option(progressTracker).foreach(_.done(Progress(dataSource.getName, readCounter.get, total.get)))
      onParentSuccess()
      true
    } catch {
      // onParentSuccess sits inside the try, so if the listener's onResponse throws, the listener
      // also receives onFailure.
      case t: Throwable =>
        onParentFailure(t)
        false
    }
  }

  def processResults(results: QueryResponse): Unit = {
    if (firstBatch) {
      total.set(results.totalCount)
      LOGGER.info(Messages.getString("SCROLLER_START_MSG", dataSource.getName, formatter.format(total.get())))
      Option(progressTracker).foreach(_.start(Progress(dataSource.getName, 0, total.get)))
      firstBatch = false
    }
    listener.read(results.hits)
    // Example: batches of 10000 and 3500 hits leave the counter at 13500, reported against the
    // stored total.
    val counter = readCounter.addAndGet(results.hits.length)
    LOGGER.info(Messages.getString("SCROLLER_UPDATE_MSG", formatter.format(counter), dataSource.getName))
    Option(progressTracker).foreach(_.update(Progress(dataSource.getName, counter, total.get)))
  }

  private def onParentFailure(failure: Throwable): Unit = {
    listener.onFailure(failure)
  }

  private def onParentSuccess(): Unit = {
    listener.onResponse(total.get())
  }
}
