/*
 * Advances an output data source's object ID generator until it has reached the next ID of an
 * input data source's generator. Construction checks that both data sources exist, throws
 * InitializationException if either is missing, and then fetches both generators. execute reads
 * one value from the input generator and keeps drawing from the output generator until a drawn
 * value reaches it, then logs timings.
 */
package com.esri.arcgis.bds.utility.reindex

import com.esri.arcgis.bds.ConnectionInfo
import com.esri.arcgis.bds.ObjectIdGenerator
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.utility.InitializationException
import com.esri.arcgis.bds.utility.Messages
import com.esri.arcgis.bds.utility.util.FormatUtils
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

import java.text.NumberFormat

import scala.beans.{BeanProperty}

/**
  * ObjectIdSynchronizer ensures that output ObjectId generator is ready to
  * issue object ID greater than the last one of the input data source.
  *
  */
case class ObjectIdSynchronizer(@BeanProperty connectionInfo: ConnectionInfo,
                                @BeanProperty dataSourceNameIn: String,
                                @BeanProperty dataSourceNameOut: String) {

  val name: String = "ObjectIdSynchronizer"
  /**
   * This is taken at construction, so the execution time that execute logs also includes any delay
   * between building the object and calling execute.
   */
  private val startTimeInMS = System.currentTimeMillis

  private val bdsClient = HttpBDSClientFactory.getClient(connectionInfo)

  /**
   * LOGGER and bdsClient must stay above the existence checks, because Scala initializes these
   * vals in order and both checks use them.
   */
  private val LOGGER: Log = LogFactory.getLog(classOf[ObjectIdSynchronizer])

  // validate arguments
  if (!bdsClient.doesDataSourceExist(dataSourceNameIn)) {
    val errorMessage: String = Messages.getString("OID_SYNC_INVALID_DATASOURCE_IN", dataSourceNameIn)
    LOGGER.error(errorMessage)
    throw new InitializationException(errorMessage)
  }
  if (!bdsClient.doesDataSourceExist(dataSourceNameOut)) {
    val errorMessage: String = Messages.getString("OID_SYNC_INVALID_DATASOURCE_OUT", dataSourceNameOut)
    LOGGER.error(errorMessage)
    throw new InitializationException(errorMessage)
  }

  private val oidGeneratorIn: ObjectIdGenerator = bdsClient.getObjectIdGenerator(dataSourceNameIn)
  private val oidGeneratorOut: ObjectIdGenerator = bdsClient.getObjectIdGenerator(dataSourceNameOut)

  private val formatter = NumberFormat.getIntegerInstance

  /**
    * Synchronizes ObjectID generators.
    *
    * @return true if ObjectID synchronization completed successfully, false otherwise
    */
  def execute(): Boolean = {
    val oidStartTime = System.currentTimeMillis
    val nextOIDForInput = oidGeneratorIn.getObjectId
    LOGGER.info(Messages.getString("OID_SYNC_START_MSG", formatter.format(nextOIDForInput)))
    var currentOID = oidGeneratorOut.getObjectId
    // For example, if the input yields 500 and the output first yields 120, the loop keeps drawing
    // until a value of 500 or more comes back. If the first value is already 500 or more, no extra
    // draw happens.
    while (currentOID < nextOIDForInput) {
      currentOID = oidGeneratorOut.getObjectId
    }
    LOGGER.info(Messages.getString("OID_SYNC_DONE_MSG", FormatUtils.formatMilliseconds(System.currentTimeMillis - oidStartTime)))
    LOGGER.info(Messages.getString("EXECUTION_TIME", FormatUtils.formatMilliseconds(System.currentTimeMillis - startTimeInMS)))
    true
  }
}
