/*
 * Names the grid shapes used to aggregate geo hash values and converts text or a GeoHashStyle into
 * one of them. fromString trims and lower-cases before matching, so " FlatHexagon " gives
 * flatHexagon; blank or unmatched text gives unknown.
 */
package com.esri.arcgis.bds;

import com.esri.arcgis.bds.util.Validator;

/**
 * Enumerated type to specify the type of level of detail grid used to aggregate geo hash values.
 */
public enum LodType
{
   geohash,     // Lat/lon grid used for geohash 
   flatHexagon,
   pointyHexagon,
   square,
   flatTriangle,
   pointyTriangle,
   unknown; 
   
   public String toString()
   {
      return name();
   }
      
   public static LodType fromString(String lodType)
   {
      if(Validator.isBlank(lodType))
      {
         return unknown;
      }
         
      switch(lodType.trim().toLowerCase())
      {
         case "geohash":
            return geohash;
         case "flathexagon":
            return flatHexagon;
         case "pointyhexagon":
            return pointyHexagon;
         case "square":
            return square;
         case "flattriangle":
            return flatTriangle;
         case "pointytriangle":
            return pointyTriangle;
         default:
            return unknown;
      }
   }
   
   /**
    * GeoHashStyle.geohash maps to unknown, not LodType.geohash, because only the three grid styles
    * have cases. A null style throws NullPointerException from the switch.
    */
   public static LodType fromGeoHashStyle(GeoHashStyle style)
   {
      switch(style)
      {
         case flatTriangle:
            return LodType.flatTriangle;
         case pointyTriangle:
            return LodType.pointyTriangle;
         case square:
            return LodType.square;
         default:
            return LodType.unknown;
      }
   }
}
