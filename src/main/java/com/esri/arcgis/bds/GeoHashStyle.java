package com.esri.arcgis.bds;

import com.esri.arcgis.bds.util.Validator;

/**
 * Enumerated constants defining the various styles of hashes. <br>
 * GeoHash is the "normal" algorithm for lat/lon points; square, flat triangles and pointy triangles are grid based hashes.
 */
public enum GeoHashStyle
{
   geohash,
   flatTriangle,
   pointyTriangle,
   square,
   unknown;
   
   public String toString()
   {
      return name();
   }
   
   public static GeoHashStyle fromString(String geoHashStyle)
   {
      if(Validator.isBlank(geoHashStyle))
      {
         return unknown;
      }
      
      // Input is trimmed and lowercased, so every case label must stay all lowercase. For example,
      // " FlatTriangle " matches flatTriangle.
      switch(geoHashStyle.trim().toLowerCase())
      {
         case "geohash":
            return geohash;
         case "flattriangle":
            return flatTriangle;
         case "pointytriangle":
            return pointyTriangle;
         case "square":
            return square;
         default:
            return unknown;
      }
   }
}
