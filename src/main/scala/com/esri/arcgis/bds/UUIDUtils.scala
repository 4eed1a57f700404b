/*
 * Builds an uppercase, brace-wrapped UUID string from two random longs drawn from one shared
 * generator.
 */
package com.esri.arcgis.bds

import java.util.UUID

import scala.util.Random

object UUIDUtils {

  lazy val RANDOM = new Random()

  def generateGlobalId: String = {
    val uuid = new UUID(RANDOM.nextLong(), RANDOM.nextLong())
    val uuidStr = uuid.toString.toUpperCase
    s"{$uuidStr}"
  }
}
