package com.esri.arcgis.bds

import java.util.Objects

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * A data source: its fields, its metadata properties and the indices holding its records.
 */
class DataSource(@BeanProperty val name: String,
                 @BeanProperty val layerName: String,
                 @BeanProperty val fields: Array[BDSField],
                 @BeanProperty val properties: java.util.Map[String, String],
                 @BeanProperty val timeStampFieldName: String) extends Serializable {

  private val indexNames = ArrayBuffer[String]()

  def indexes: Array[String] = indexNames.toArray

  def getIndexes: Array[String] = indexes

  def addIndex(indexName: String): Unit = indexNames += indexName

  /**
   * Equal to a data source of the same class with the same name, fields, properties and indexes.
   */
  override def equals(other: Any): Boolean = other match {
    case that: DataSource if that.getClass == getClass =>
      name == that.name && layerName == that.layerName && timeStampFieldName == that.timeStampFieldName &&
        Objects.equals(properties, that.properties) && indexNames == that.indexNames &&
        Option(fields).map(_.toSeq) == Option(that.fields).map(_.toSeq)
    case _ => false
  }

  override def hashCode: Int = Objects.hash(name, layerName, timeStampFieldName, properties)

  override def toString: String = s"DataSource($name, $layerName)"
}
