/*
 * Cuts an index name at its first underscore, so "a_b_c" gives "a"; a name without one is returned
 * whole.
 */
package com.esri.arcgis.bds

object BDSUtils {
  def getIndexPrefixGuid(indexName:String): String = {
    if (indexName.contains("_")) {
      val index = indexName.indexOf("_")
      indexName.substring(0, index)
    }
    else 
      indexName
  }    
}
