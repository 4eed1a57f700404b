/*
 * Lists index rolling periods and parses their names ignoring case. Null, whitespace-only or
 * unmatched text gives Unknown; Defaults stores Daily, which this parser maps back to Daily.
 */
package com.esri.arcgis.bds;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum RollingIndexStrategy
{
   Yearly,
   Monthly,
   Daily,
   Hourly,
   Unknown;
   
   public static RollingIndexStrategy getRollingIndexStrategy(String valueStr)
   {
      if(valueStr == null || valueStr.trim().isEmpty()) return Unknown;
      if(Yearly.name().equalsIgnoreCase(valueStr)) return Yearly;
      if(Monthly.name().equalsIgnoreCase(valueStr)) return Monthly;
      if(Daily.name().equalsIgnoreCase(valueStr)) return Daily;
      if(Hourly.name().equalsIgnoreCase(valueStr)) return Hourly;
      return Unknown;
   }
}
