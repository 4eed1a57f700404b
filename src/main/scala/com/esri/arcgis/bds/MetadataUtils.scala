/*
 * Sizes index shards by rolling strategy and converts metadata property keys between prefixed and
 * bare form. normalizeMetadataProperties strips the METADATA_TYPE_NAME prefix and fills defaults,
 * while prepareMetadataProperties adds it back.
 */
package com.esri.arcgis.bds

import scala.collection.JavaConversions._

object MetadataUtils {

  /**
   * Yearly gives six shards per data node and Monthly three, so four nodes yield 24 or 12; Hourly
   * and Unknown stay at one whatever the node count.
   */
  def calculateNumberOfShards(numOfDataNodes: Int, rollingIndexStrategy: RollingIndexStrategy): Int = {
    rollingIndexStrategy match {
      case RollingIndexStrategy.Yearly => 6 * numOfDataNodes
      case RollingIndexStrategy.Monthly => 3 * numOfDataNodes
      case RollingIndexStrategy.Daily => numOfDataNodes
      case RollingIndexStrategy.Hourly => 1
      case RollingIndexStrategy.Unknown => 1
    }
  }

  def normalizeMetadataProperties(properties: Map[String, String]): Map[String, String] = {
    val prefixedProperties = properties.filter(_._1.startsWith(Defaults.METADATA_TYPE_NAME))
    val nonPrefixProperties = properties.filterNot(_._1.startsWith(Defaults.METADATA_TYPE_NAME))
    // Stripped keys are added last, so with both "x" -> "1" and prefix+"x" -> "2", the prefixed
    // value 2 wins.
    val normalizedProperties = nonPrefixProperties ++ prefixedProperties.map { pair =>
      val key = if (pair._1.startsWith(Defaults.METADATA_TYPE_NAME)) pair._1.replace(Defaults.METADATA_TYPE_NAME, "") else pair._1
      key -> pair._2
    }
    // defaults only fill in keys that are not already set
    val missingProperties = Defaults.DEFAULT_METADATA_PROPERTIES.toMap.filterNot(pair => normalizedProperties.containsKey(pair._1))
    // Putting normalized entries on the right lets them override any default.
    missingProperties ++ normalizedProperties
  }

  /**
   * A bare key and its prefixed twin map to one key, keeping only one value.
   */
  def prepareMetadataProperties(properties: Map[String, String]): Map[String, String] = properties.map {
    pair =>
      val key = if (pair._1.startsWith(Defaults.METADATA_TYPE_NAME)) pair._1 else Defaults.METADATA_TYPE_NAME + pair._1
      key -> pair._2
  }
}
