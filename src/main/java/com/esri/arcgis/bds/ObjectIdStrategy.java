/*
 * Lists object-id strategies and parses their names ignoring case. Null, whitespace-only or
 * unmatched text gives Unknown, and the input is not trimmed, so " ObjectId32Bit" also gives
 * Unknown.
 */
package com.esri.arcgis.bds;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ObjectIdStrategy
{
   ObjectId64Bit,
   ObjectId32Bit,
   ObjectIdString,
   Unknown;
   
   public static ObjectIdStrategy getObjectIdStrategy(String valueStr)
   {
      if(valueStr == null || valueStr.trim().isEmpty()) return Unknown;
      if(ObjectId64Bit.name().equalsIgnoreCase(valueStr)) return ObjectId64Bit;
      if(ObjectId32Bit.name().equalsIgnoreCase(valueStr)) return ObjectId32Bit;
      if(ObjectIdString.name().equalsIgnoreCase(valueStr)) return ObjectIdString;
      return Unknown;
   }
}
