/*
 * Lists time units and turns text into one of them. getTimeIntervalUnits compares the untrimmed
 * input against each name, ignoring case, and returns esriTimeUnitsUnknown for null,
 * whitespace-only or unmatched text. normalize passes that result through toString, which for this
 * enum is the constant name.
 */
package com.esri.arcgis.bds;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum TimeIntervalUnits 
{
   esriTimeUnitsCenturies,
   esriTimeUnitsDays,
   esriTimeUnitsDecades,
   esriTimeUnitsHours,
   esriTimeUnitsMilliseconds,
   esriTimeUnitsMinutes,
   esriTimeUnitsMonths,
   esriTimeUnitsSeconds,
   esriTimeUnitsWeeks,
   esriTimeUnitsYears,
   esriTimeUnitsUnknown;
   
   public static TimeIntervalUnits getTimeIntervalUnits(String valueStr)
   {
      if(valueStr == null || valueStr.trim().isEmpty()) return esriTimeUnitsUnknown;
      if(esriTimeUnitsCenturies.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsCenturies;
      if(esriTimeUnitsDays.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsDays;
      if(esriTimeUnitsDecades.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsDecades;
      if(esriTimeUnitsHours.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsHours;
      if(esriTimeUnitsMilliseconds.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsMilliseconds;
      if(esriTimeUnitsMinutes.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsMinutes;
      if(esriTimeUnitsMonths.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsMonths;
      if(esriTimeUnitsSeconds.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsSeconds;
      if(esriTimeUnitsWeeks.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsWeeks;
      if(esriTimeUnitsYears.name().equalsIgnoreCase(valueStr)) return esriTimeUnitsYears;
      return esriTimeUnitsUnknown;
   }
   
   /**
    * Rewrites units text into its canonical spelling, so esritimeunitsseconds becomes
    * esriTimeUnitsSeconds, and anything unmatched, including null, becomes esriTimeUnitsUnknown
    * rather than null.
    */
   public static String normalize(String valueStr)
   {
      TimeIntervalUnits value = getTimeIntervalUnits(valueStr);
      return value.toString();
   }
}
