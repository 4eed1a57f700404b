package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * The fields of a data source and the names of its geometry, track id and time fields; a name
 * may be null.
 */
case class BDSSchema(@BeanProperty fields: Array[BDSField],
                     @BeanProperty geometryFieldName: String,
                     @BeanProperty trackIdFieldName: String,
                     @BeanProperty startTimeFieldName: String,
                     @BeanProperty endTimeFieldName: String)

class BDSSchemaBuilder(fields: Array[BDSField]) {
  private var geometryFieldName: String = _
  private var trackIdFieldName: String = _
  private var startTimeFieldName: String = _
  private var endTimeFieldName: String = _

  def setGeometryFieldName(name: String): BDSSchemaBuilder = { geometryFieldName = name; this }

  def setTrackIdField(name: String): BDSSchemaBuilder = { trackIdFieldName = name; this }

  def setStartTimeField(name: String): BDSSchemaBuilder = { startTimeFieldName = name; this }

  def setEndTimeField(name: String): BDSSchemaBuilder = { endTimeFieldName = name; this }

  def build: BDSSchema = BDSSchema(fields, geometryFieldName, trackIdFieldName, startTimeFieldName, endTimeFieldName)
}
