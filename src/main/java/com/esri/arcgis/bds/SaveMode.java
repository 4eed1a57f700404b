package com.esri.arcgis.bds;

/**
 *   Append: adds records.
 *   Upsert: updates a record if one with the same key exists, and inserts it as a new record otherwise.
 */
public enum SaveMode
{
   /**
    * Declaration order fixes ordinal(): Append is 0 and Upsert is 1.
    */
   Append,
   Upsert
}
