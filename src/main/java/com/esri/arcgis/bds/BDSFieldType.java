package com.esri.arcgis.bds;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The types of a data source's fields; BDSFieldTypeUtils maps them to and from Elasticsearch's.
 */
@XmlEnum
public enum BDSFieldType
{
   String,
   Boolean,
   Byte,
   Short,
   Integer,
   Long,
   Float,
   Double,
   Date,
   Binary,
   GeoPoint,
   GeoShape,
   EsriGeoHash,
   Unknown
}
