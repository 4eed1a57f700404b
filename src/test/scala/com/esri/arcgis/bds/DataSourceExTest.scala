/*
 * Reads a DataSourceEx from JSON that holds a count and a nested data source. It then checks the
 * fields and properties it parsed, and how its equality differs from that of the DataSource it
 * wraps.
 */
package com.esri.arcgis.bds

import org.junit.Assert._
import org.junit.Test

class DataSourceExTest {

  @Test
  def dataSourceExFromJson(): Unit = {
    val json =
      """{"count": 12, "dataSource": {"name": "ds", "layerName": "layer", "timeStampFieldName": "---timestamp---",
        | "fields": [{"name": "objectid", "type": "Long"}, {"name": "where", "type": "GeoPoint"}],
        | "properties": {"oidFieldName": "objectid", "rollingIndexStrategy": "Daily"}}}""".stripMargin
    val dataSourceEx = DataSourceEx(json)
    assertEquals(12L, dataSourceEx.count)
    assertEquals("ds", dataSourceEx.getName)
    assertEquals(Seq(BDSField("objectid", BDSFieldType.Long), BDSField("where", BDSFieldType.GeoPoint)), dataSourceEx.fields.toSeq)
    assertEquals("Daily", dataSourceEx.getProperties.get("rollingIndexStrategy"))

    // equal to the same read again, not to the plain data source it wraps
    assertEquals(DataSourceEx(json), dataSourceEx)
    // The wrapper is not equal to the DataSource it wraps. That DataSource does equal one rebuilt
    // from the same name, layer, fields, properties and timestamp field.
    assertNotEquals(dataSourceEx.dataSource, dataSourceEx)
    assertEquals(dataSourceEx.dataSource, new DataSource("ds", "layer", dataSourceEx.fields, dataSourceEx.properties, "---timestamp---"))
  }
}
