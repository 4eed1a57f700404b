/*
 * Checks that all parameters are specified and then either reindexes a data source into another
 * one and synchronizes their object ids, or purges data, or loads data into the data source
 * described by the given parameters.
 */

package com.esri.arcgis.bds.utility

import com.esri.arcgis.bds.{ConnectionInfo, Defaults}
import com.esri.arcgis.bds.utility.load.{DataLoaderParams, DataLoader}
import com.esri.arcgis.bds.utility.reindex.{ObjectIdSynchronizer, ReIndexer}
import com.esri.arcgis.bds.utility.purge.Purger

object Main extends App {
  val name = "BDS Utility"
  /**
   * Looked up in the Messages bundle with name as its parameter; a missing key yields the key
   * wrapped in exclamation marks instead of an exception.
   */
  val usage = Messages.getString("MAIN_USAGE", name)

  // Exiting here keeps args(0) in the dispatch below from throwing on an empty argument list.
  if (args.isEmpty) {
    System.err.println(usage)
    System.exit(1)
  }

  def reindex(): Unit = {
    // The count includes the command word itself, so seven values must follow "reindex".
    if (args.length != 8) {
      System.err.println(Messages.getString("MAIN_REINDEX_USAGE", name))
      System.exit(1)
    }

    // The order of values is fixed; element zero is the command word and is discarded.
    val Array(_, clusterName, machines, username, password, dataSourceNameIn, dataSourceNameOut, query) = args
    val connectionInfo = new ConnectionInfo(clusterName, username, password)
    // machines is comma-separated host:port pairs, so "a:9300,b:9301" registers two machines; an
    // entry without a colon or with a non-numeric port throws and ends the run.
    machines.split(",").foreach(machineStr => {
      val machine = machineStr.split(":")
      connectionInfo.addMachine(machine(0), machine(1).toInt)
    })

    new ReIndexer(connectionInfo, dataSourceNameIn, dataSourceNameOut, query, Defaults.REINDEX_SCROLLER_BATCH_SIZE, null).execute()
    // Runs only after the reindex has returned, using the same input and output data source names.
    new ObjectIdSynchronizer(connectionInfo, dataSourceNameIn, dataSourceNameOut).execute()
  }

  def purge(): Unit = {
    if (args.length != 5) {
      System.err.println(Messages.getString("MAIN_PURGE_USAGE", name))
      System.exit(1)
    }

    val Array(_, clusterName, machines, username, password) = args
    val connectionInfo = new ConnectionInfo(clusterName, username, password)
    machines.split(",").foreach(machineStr => {
      val machine = machineStr.split(":")
      connectionInfo.addMachine(machine(0), machine(1).toInt)
    })
    new Purger(connectionInfo).execute()
  }

  def loadData(): Unit = {
    if (args.length != 6) {
      System.err.println(Messages.getString("MAIN_LOAD_DATA_USAGE", name))
      System.exit(1)
    }

    val Array(_, clusterName, machines, username, password, params) = args
    val connectionInfo = new ConnectionInfo(clusterName, username, password)
    machines.split(",").foreach(machineStr => {
      val machine = machineStr.split(":")
      connectionInfo.addMachine(machine(0), machine(1).toInt)
    })

    val dataLoaderParams = DataLoaderParams(params)
    new DataLoader(connectionInfo, dataLoaderParams).execute()
  }

  // Matching is case-insensitive, so "Load-Data" reaches loadData.
  args(0).toLowerCase match {
    case "reindex"   => reindex()
    case "purge"     => purge()
    case "load-data" => loadData()
    // The unrecognised word is reported together with the full usage text, then the process exits
    // with status 1.
    case s           =>
      System.err.println(Messages.getString("MAIN_USAGE_ERROR", usage, s))
      System.exit(1)
  }

}
