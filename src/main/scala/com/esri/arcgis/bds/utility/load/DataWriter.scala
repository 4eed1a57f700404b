/*
 * Buffers records in a concurrent queue and sends them in batches through the BDS client from a
 * background thread that starts when the writer is built. The worker calls saveToBDS over and
 * over, and sleeps for the flush interval only when the queue is empty. saveToBDS drains the queue
 * under the writer's lock, sending a batch each time recordsPerBatch records gather and then
 * sending the rest. Each response adds its failures to a running count and logs them, grouped into
 * geopoint parse errors, geoshape parse errors and other failures.
 */
package com.esri.arcgis.bds.utility.load

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.utility.Messages
import org.apache.commons.logging.LogFactory

class DataWriter(client: BDSClient, dataSource: DataSource, params: DataLoaderParams) {

  private val LOGGER = LogFactory.getLog(classOf[DataWriter])

  private val GEOPOINT_PARSE_ERROR = "ElasticsearchParseException[field must be either 'lat', 'lon' or 'geohash']"
  private val GEOSHAPE_PARSE_ERROR = "ElasticsearchParseException[Shape must be an object consisting of type and coordinates]"
  private val queue = new ConcurrentLinkedQueue[Record]
  private val failureCount = new AtomicLong
  private val dataSourceName = params.dataSourceName
  private val threadName = s"DataWriter-Thread-For-$dataSourceName"
  /**
   * The worker gets saveToBDS as its callback and shares the queue, so it can skip sleeping while
   * records are waiting.
   */
  private val worker = new DataWriterWorker(saveToBDS, queue, params.flushIntervalInMS)
  private val workerThread = new Thread(worker, threadName)
  workerThread.start()

  /**
   * Stops the worker loop once its current pass and sleep end; records queued after that are not
   * sent by this writer.
   */
  def stop(): Unit = worker.stop()

  /**
   * Returns true once the queue is empty and the lock is free, so any save pass already running
   * has finished.
   */
  def waitUntilFinished(): Boolean = {
    while (!queue.isEmpty) {
      Thread.sleep(100)
    }
    // A save pass that has taken the last records holds the lock until it has sent them.
    synchronized(true)
  }

  def writeRecord(record: Record): Unit = queue.add(record)

  /** The number of records that Elasticsearch refused so far. */
  def getFailureCount: Long = failureCount.get

  private def saveToBDS(): Unit = synchronized {
    if (queue.isEmpty) return
    var records = Array.empty[Record]
    while (!queue.isEmpty) {
      val record = queue.poll()
      records = records ++ Array(record)
      // With recordsPerBatch 500 and 1200 queued records, two batches of 500 are sent here and the
      // last 200 are sent after the loop.
      if (records.length >= params.recordsPerBatch) {
        // Send a full batch
        val response = client.appendRecords(dataSource, records)
        logFailedResults(response)
        records = Array.empty
      }
    }
    if (!records.isEmpty) {
      val response = client.appendRecords(dataSource, records)
      logFailedResults(response)
    }
  }

  private def logFailedResults(response: SaveResponse): Unit = {
    failureCount.addAndGet(response.getFailureCount)
    LOGGER.info(Messages.getString("DATA_WRITER_RESPONSE_MSG", dataSourceName, response.getSuccessCount.toString, response.getFailureCount.toString))
    if (response.hasFailed) {
      // Items whose failure message is null fall into "other".
      val failuresGrouped = response.getResults.toList.groupBy((item: SaveResponseItem) => {
        if (item.hasFailed) {
          if (item.getFailureMessage != null && item.getFailureMessage.contains(GEOPOINT_PARSE_ERROR)) "geopoint"
          else if (item.getFailureMessage != null && item.getFailureMessage.contains(GEOSHAPE_PARSE_ERROR)) "geoshape"
          else "other"
        }
        else "success"
      })

      // Log geometry type mismatch failures
      failuresGrouped.get("geopoint") match {
        case Some(_) => LOGGER.error(Messages.getString("DATA_WRITER_GEOMETRY_TYPE_FAILURES_MSG", dataSourceName, Messages.getString("DATA_WRITER_EXPECTING_POINTS")))
        case None =>
      }
      failuresGrouped.get("geoshape") match {
        case Some(_) => LOGGER.error(Messages.getString("DATA_WRITER_GEOMETRY_TYPE_FAILURES_MSG", dataSourceName, Messages.getString("DATA_WRITER_EXPECTING_SHAPES")))
        case None =>
      }

      // Log any other failures
      failuresGrouped.get("other") match {
        case Some(failures) =>
          // The objectid defaults to 0 when the record lacks it.
          val failureMessages = failures.map((item: SaveResponseItem) => Messages.getString("DATA_WRITER_ITEM_FAILURE", item.record.getAsLong("objectid", 0L).toString, item.failureMessage))
          LOGGER.error(Messages.getString("DATA_WRITER_FAILURES_MSG", dataSourceName, failureMessages.mkString(",")))
        case None =>
      }
    }
  }
}

class DataWriterWorker(callback: () => Unit, queue: ConcurrentLinkedQueue[Record], sleepTimeInMillis: Long) extends Runnable {

  /**
   * Volatile so that a stop call from another thread is seen by the run loop.
   */
  @volatile var isRunning = true

  def run(): Unit = {
    while (isRunning) {
      callback.apply()
      // Check if the queue is empty before going to sleep.
      // If new items have been added then there is no need to sleep.
      if (queue.isEmpty) Thread.sleep(sleepTimeInMillis)
    }
  }

  def stop(): Unit = {
    isRunning = false
  }
}
