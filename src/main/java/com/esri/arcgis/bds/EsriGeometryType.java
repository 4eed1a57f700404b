/*
 * Lists geometry types and parses their names back to constants. fromString returns
 * esriGeometryUnknown for text that Validator.isBlank accepts. Otherwise it tests the input
 * against each name in turn, ignoring case, and falls back to esriGeometryUnknown, so it never
 * returns null.
 */
package com.esri.arcgis.bds;

import com.esri.arcgis.bds.util.Validator;

/**
 * Basic geometry types supported by Esri services and application.
 */
public enum EsriGeometryType
{
   esriGeometryPolygon,
   esriGeometryPolyline,
   esriGeometryLine,
   esriGeometryEnvelope,
   esriGeometryPoint,
   esriGeometryMultipoint,
   esriGeometryNull,
   esriGeometryUnknown;
  
   public String toString()
   {
      return name();
   }
   
   public static EsriGeometryType fromString(String esriGeometryType)
   {
      if(Validator.isBlank(esriGeometryType))
      {
         return esriGeometryUnknown;
      }
      
      // The input is not trimmed, unlike in LodType.fromString, so " esriGeometryPoint" with a
      // leading space falls through to esriGeometryUnknown.
      if(esriGeometryType.equalsIgnoreCase(esriGeometryPolygon.toString()))
      {
         return esriGeometryPolygon;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryPolyline.toString()))
      {
         return esriGeometryPolyline;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryLine.toString()))
      {
         return esriGeometryLine;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryEnvelope.toString()))
      {
         return esriGeometryEnvelope;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryPoint.toString()))
      {
         return esriGeometryPoint;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryMultipoint.toString()))
      {
         return esriGeometryMultipoint;
      }
      
      if(esriGeometryType.equalsIgnoreCase(esriGeometryNull.toString()))
      {
         return esriGeometryNull;
      }
      
      return esriGeometryUnknown;
   }
}
