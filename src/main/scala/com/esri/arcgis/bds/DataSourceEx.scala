/*
 * Builds a DataSource that copies another one's name, layer, fields, properties, timestamp field
 * and indexes, and adds a count; it can also be parsed from JSON.
 */
package com.esri.arcgis.bds
import scala.beans.BeanProperty
import com.esri.arcgis.bds.json.JsonLike

case class DataSourceEx (@BeanProperty dataSource: DataSource, @BeanProperty count: Long) extends DataSource(dataSource.name, dataSource.layerName, dataSource.fields, dataSource.properties, dataSource.timeStampFieldName) {
  
   // Indexes are not among the superclass constructor arguments, so each is added here.
   dataSource.indexes.foreach(index => this.addIndex(index))

  // Only exactly the same class is equal; the comparison itself is DataSource's
  override def equals(other: Any): Boolean = {
    if (other != null && other.getClass == classOf[DataSourceEx]) {
      super.equals(other)
    }
    else false
  }
}

object DataSourceEx {
  def apply(jsonStr: String) = JsonLike.fromJson[DataSourceEx](jsonStr)
}
