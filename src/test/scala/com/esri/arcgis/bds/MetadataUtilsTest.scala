/*
 * Checks both directions of metadata keys. prepareMetadataProperties puts the "---metadata---"
 * prefix on bare keys and leaves prefixed ones alone. normalizeMetadataProperties strips the
 * prefix and fills in defaults.
 */
package com.esri.arcgis.bds

import org.junit.Assert._
import org.junit.Test

class MetadataUtilsTest {

  @Test
  def normalizeAndPrepareMetadataProperties(): Unit = {
    val stored = MetadataUtils.prepareMetadataProperties(Map("oidFieldName" -> "oid", "---metadata---custom" -> "c"))
    assertEquals(Map("---metadata---oidFieldName" -> "oid", "---metadata---custom" -> "c"), stored)

    // the prefix goes, a prefixed key wins over a bare one and defaults fill the rest
    val properties = MetadataUtils.normalizeMetadataProperties(stored + ("custom" -> "bare") + ("rollingIndexStrategy" -> "Hourly"))
    assertEquals("oid", properties("oidFieldName"))
    // Both "---metadata---custom" and a bare "custom" are present, and the prefixed "c" wins.
    assertEquals("c", properties("custom"))
    assertEquals("Hourly", properties("rollingIndexStrategy"))
    // dataRetention and objectIdStrategy were never given, so these values are defaults.
    assertEquals("false", properties("dataRetention"))
    assertEquals("ObjectId64Bit", properties("objectIdStrategy"))
    assertFalse(properties.keys.exists(_.startsWith("---metadata---")))
  }
}
