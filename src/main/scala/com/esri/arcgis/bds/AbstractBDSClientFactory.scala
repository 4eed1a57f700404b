package com.esri.arcgis.bds

import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.bds.util.Validator
import org.apache.commons.logging.LogFactory

import scala.collection.concurrent.TrieMap
import scala.collection.mutable

import scala.collection.JavaConversions._

abstract class AbstractBDSClientFactory {

  protected val LOGGER = LogFactory.getLog(classOf[AbstractBDSClientFactory])

  private val LISTENER_LOCK = new Object()
  /**
   * Listener sets are plain mutable HashSets, so every add, remove and read of them goes through
   * LISTENER_LOCK.
   */
  private val listeners = TrieMap[String, mutable.HashSet[DataSourcesListener]]()
  private val instances: java.util.Map[AnyRef, BDSClient] = new ConcurrentHashMap[AnyRef, BDSClient]()

  def hasClient(connectionInfo: ConnectionInfo): Boolean = hasInstance(connectionInfo)

  def getClient(connectionInfo: ConnectionInfo): BDSClient = getInstance(connectionInfo)

  def removeClient(connectionInfo: ConnectionInfo) {
    removeInstance(connectionInfo)
  }

  /**
    * Registers specified listener to receive events if/when the specified data source name was created or deleted.
    * @param dataSourceName The data source name.
    * @param listener A data source listener
    */
  def registerListener(dataSourceName: String, listener: DataSourcesListener) {
    // An empty name or null listener is only logged at debug level and ignored, so callers get no
    // error.
    if (Validator.isEmpty(dataSourceName) || listener == null) {
      // Check parameters
      LOGGER.debug(Messages.getString("BDS_CLIENT_REGISTER_LISTENER_WITH_INVALID_DATASOURCE", dataSourceName))
      return
    }

    // The lock makes creating the set and adding to it one step, so two first registrations for
    // the same name share one set.
    LISTENER_LOCK synchronized {
      // Get the set of listeners associated with the specified data source name
      val registeredListeners = listeners.getOrElseUpdate(dataSourceName, new mutable.HashSet[DataSourcesListener])
      // Add the specified listener
      registeredListeners.add(listener)
    }
  }

  /**
    * Unregisters specified listener from receiving events about the specified data source name.
    * @param dataSourceName The data source name.
    * @param listener A data source listener
    */
  def unregisterListener(dataSourceName: String, listener: DataSourcesListener) {
    if (Validator.isEmpty(dataSourceName) || listener == null) {
      // Check parameters
      LOGGER.debug(Messages.getString("BDS_CLIENT_UNREGISTER_LISTENER_WITH_INVALID_DATASOURCE", dataSourceName))
      return
    }

    LISTENER_LOCK synchronized {
      val registeredListenersOption = listeners.get(dataSourceName)
      // Unknown names or listeners are a no-op, and an emptied set stays in the map.
      registeredListenersOption foreach( _.remove(listener))
    }
  }

  /**
    * Notifies all listeners of the creation of the specified data source.
    * @param dataSourceName The data source name.
    */
  protected[bds] def notifyOnCreation(dataSourceName: String) {
    // Get a copy of the set of listeners associated with the specified data source name
    val registeredListenersOption = LISTENER_LOCK synchronized listeners.get(dataSourceName).map(_.toList)
    registeredListenersOption foreach { registeredListeners =>
      // Notify the listeners that the data source with specified data source name was created
      registeredListeners foreach { listener =>
        // A listener that throws is skipped so the remaining listeners are still notified.
        try {
          listener.onCreation(dataSourceName)
        } catch {
          case e: Throwable => // Ignore
        }
      }
    }
  }

  /**
    * Notifies all listeners of the deletion of the specified data source.
    * @param dataSourceName The data source name.
    */
  protected[bds] def notifyOnDeletion(dataSourceName: String) {
    // Get a copy of the set of listeners associated with the specified data source name
    val registeredListenersOption = LISTENER_LOCK synchronized listeners.get(dataSourceName).map(_.toList)
    registeredListenersOption foreach { registeredListeners =>
      // Notify the listeners that the data source with specified data source name was deleted
      registeredListeners foreach { listener =>
        // As with creation, one failing listener does not stop notification of the rest.
        try listener.onDeletion(dataSourceName) catch {
          case e: Throwable => // Ignore
        }
      }
    }
  }

  /**
   * The cache key of a connection: its cluster name, credentials and machines.
   */
  protected def connectionKey(connectionInfo: ConnectionInfo): AnyRef = (connectionInfo, connectionInfo.machines.toList)

  private def hasInstance(connectionInfo: ConnectionInfo) : Boolean = {
    instances.containsKey(connectionKey(connectionInfo))
  }

  /**
   * Clients are cached per connection; createNewBDSClient runs only when no client is cached for
   * it, and later calls reuse it.
   */
  private def getInstance(connectionInfo: ConnectionInfo) : BDSClient = {
    instances.computeIfAbsent(connectionKey(connectionInfo), _ => createNewBDSClient(connectionInfo))
  }

  private def removeInstance(connectionInfo: ConnectionInfo) {
    // A null connectionInfo is silently ignored.
    if (connectionInfo != null) {
      val key = connectionKey(connectionInfo)
      if (instances.containsKey(key)) {
        instances.remove(key)
      }
    }
  }

  protected def createNewBDSClient(connectionInfo: ConnectionInfo) : BDSClient
}
