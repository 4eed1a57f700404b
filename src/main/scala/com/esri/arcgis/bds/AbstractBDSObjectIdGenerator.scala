/*
 * Hands out numeric OBJECTIDs for one data source from a local queue that is refilled in blocks
 * reserved on the server. The metadata properties and type info are taken as given or fetched from
 * the client during construction, and the OBJECTID strategy, seed and block size all come from
 * those properties. getObjectId drains the queue and calls getObjectIdsRaw only when it is empty.
 * getObjectIdsRaw turns the block numbers returned by the subclass's getObjectIds into concrete ID
 * ranges.
 */
package com.esri.arcgis.bds

import org.apache.commons.logging.LogFactory

import scala.collection.JavaConversions._

abstract class AbstractBDSObjectIdGenerator(client: BDSClient,
                                            dataSourceName: String,
                                            defaultNumberOfObjectIdsToFetch: Int,
                                            metadataPropertiesOpt: Option[Map[String, String]],
                                            metadataInfoOpt: Option[MetadataInfo]) extends ObjectIdGenerator {

  private val LOGGER = LogFactory.getLog(classOf[AbstractBDSObjectIdGenerator])

  /**
   * Shared by all callers; every read and refill happens while holding its monitor.
   */
  private val objectIds = new java.util.ArrayDeque[Long]()
  private var loggedSaveError = false

  /**
   * Supplied properties win; otherwise they are fetched from the server once, when the object is
   * built.
   */
  val metadataProperties = metadataPropertiesOpt match {
    case Some(props) =>
      props
    case _ =>
      client.getMetadataProperties(dataSourceName).toMap
  }

  /**
   * Construction fails with a RuntimeException when no type info is supplied and the server has
   * none for this data source.
   */
  val metadataInfo = metadataInfoOpt match {
    case Some(info) =>
      info
    case _ =>
      val fetchedInfoOption = client.getMetadataTypeInfo(dataSourceName)
      fetchedInfoOption match {
        case Some(fetchedInfo) => fetchedInfo
        case _ => throw new RuntimeException(Messages.getString("BDS_CLIENT_METADATA_INFO", dataSourceName))
      }
  }

  /**
   * A missing strategy property falls back to the default strategy.
   */
  val objectIdStrategy = metadataProperties.get(MetadataProperties.OBJECTID_STRATEGY) map { valueStr =>
    ObjectIdStrategy.getObjectIdStrategy(valueStr)
  } getOrElse {
    Defaults.DEFAULT_OBJECTID_STRATEGY
  }

  @throws(classOf[ObjectIdException])
  override def getObjectId(): Long = {
    // These strategies use no numeric IDs, so -1 is returned without touching the queue or the
    // server.
    if ((objectIdStrategy == ObjectIdStrategy.ObjectIdString) || (objectIdStrategy == ObjectIdStrategy.Unknown)) {
      return -1
    }

    // Holding the lock across the refill means only one caller fetches a new block batch while the
    // others wait.
    objectIds synchronized {
      // If needed, contact the BDS server to fetch more OBJECTIDs
      if (objectIds.isEmpty) {
        try {
          val newObjectIds = getObjectIdsRaw(defaultNumberOfObjectIdsToFetch)
          newObjectIds foreach { newOid =>
            objectIds.add(newOid)
          }
        } catch {
          // Every failure, including ObjectIdException, is rethrown as a RuntimeException.
          case e: Throwable =>
            throw new RuntimeException(Messages.getString("BDS_OID_GET_OBJECTIDS_FAILED", dataSourceName, e.getMessage))
        }
      }

      // If this is a 32bit BDS, make sure we haven't reach the OBJECTID limit
      if (objectIdStrategy eq ObjectIdStrategy.ObjectId32Bit) {
        // Peek leaves an ID at or above Int.MaxValue in the queue, so every later call throws
        // again, but the error is logged just once.
        val nextObjectId = objectIds.peek
        if (nextObjectId >= Int.MaxValue) {
          val errorMsg = Messages.getString("BDS_OID_32BIT_LIMIT_REACHED", dataSourceName)
          if (!loggedSaveError) {
            LOGGER error errorMsg
            loggedSaveError = true
          }
          throw new ObjectIdException(errorMsg)
        }
      }
      // Return the next available OBJECTID
      objectIds.poll
    }
  }

  @throws(classOf[ObjectIdException])
  def getObjectIdsRaw(numberOfObjectIds: Int): Array[Long] = {
    try {
      // Get values for oid seed and blocksize
      val oidSeed = metadataProperties.get(MetadataProperties.OID_SEED) map(_.toLong) getOrElse Defaults.DEFAULT_OID_SEED
      val oidBlockSize = metadataProperties.get(MetadataProperties.OID_BLOCK_SIZE) map(_.toLong) getOrElse Defaults.DEFAULT_OID_BLOCK_SIZE

      // Determine the actual number of OBJECTIDs to fetch
      val numberOfObjectIdsToFetch = if (numberOfObjectIds <= 0) Defaults.DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH else numberOfObjectIds
      // Rounds up to whole blocks: 250 IDs with block size 100 gives 250 / 100 + 1 = 3 blocks.
      val remainder = if (numberOfObjectIdsToFetch % oidBlockSize > 0) 1 else 0
      val numberOfBlocks = (numberOfObjectIdsToFetch / oidBlockSize.toInt) + remainder

      // Contact the BDS server to fetch OBJECTIDs
      val response = getObjectIds(numberOfBlocks)
      // Check the response
      if (response.hasFailed) {
        throw new ObjectIdException(Messages.getString("BDS_OID_GET_OBJECTIDS_FAILED", dataSourceName, response.getFailureMessage))
      }

      // Flatten OBJECTIDs and return them
      val rawOids = response.getObjectIds
      rawOids flatMap { id =>
        // Get block of OBJECTIDs from that id
        val start = (id - 1) * oidBlockSize + oidSeed
        val end = start + oidBlockSize
        val blockOfOIDs = start until end

        // The second block is preceded by the OBJECTIDs from seed + 1 up to one below the block size
        if (id == 2 && oidBlockSize > 1) {
          val start2 = 1 + oidSeed
          val end2 = start2 + oidBlockSize - 1
          val blockOfOIDs2 = start2 until end2
          blockOfOIDs2 ++ blockOfOIDs
        } else {
          blockOfOIDs
        }
      }
    } catch {
      // Parse errors in the seed or block size properties surface here as ObjectIdException.
      case e: Exception =>
        throw new ObjectIdException(Messages.getString("BDS_OID_GET_OBJECTIDS_FAILED", dataSourceName, e.getMessage), e)
    }
  }

  /**
   * Subclasses reserve the given number of blocks on the server and return their block ids.
   */
  protected def getObjectIds(numberOfBlocks: Int): ObjectIdsResponse
}
