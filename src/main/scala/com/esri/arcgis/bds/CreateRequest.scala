package com.esri.arcgis.bds

import scala.beans.BeanProperty

/**
 * A request to create a data source: its schema and the metadata properties it starts with.
 */
case class CreateRequest(@BeanProperty dataSourceName: String,
                         @BeanProperty geometryType: EsriGeometryType,
                         @BeanProperty schema: BDSSchema,
                         @BeanProperty properties: java.util.Map[String, String])

class CreateRequestBuilder(dataSourceName: String, geometryType: EsriGeometryType, schema: BDSSchema) {

  /**
   * The properties hold the geometry type and the schema's names that are set.
   */
  def build: CreateRequest = {
    val properties = new java.util.HashMap[String, String]()
    properties.put(MetadataProperties.GEOMETRY_TYPE, geometryType.toString)
    Seq(MetadataProperties.GEOMETRY_FIELD_NAME -> schema.geometryFieldName,
      MetadataProperties.TRACK_ID_FIELD_NAME -> schema.trackIdFieldName,
      MetadataProperties.START_TIME_FIELD_NAME -> schema.startTimeFieldName,
      MetadataProperties.END_TIME_FIELD_NAME -> schema.endTimeFieldName) foreach {
      case (key, value) => if (value != null) properties.put(key, value)
    }
    CreateRequest(dataSourceName, geometryType, schema, properties)
  }
}
