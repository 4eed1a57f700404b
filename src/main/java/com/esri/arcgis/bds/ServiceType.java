package com.esri.arcgis.bds;

import com.esri.arcgis.bds.util.Validator;

/**
 * The service type for the Big data service which either maps directly to the two types of services 
 * Esri BigDataService supports (MapServer or Feature Server) or Unknown (this is the default.)
 */
public enum ServiceType 
{
   MapServer,
   FeatureServer,
   Unknown;
   
   public String toString()
   {
      return name();
   }

   public static ServiceType fromString(String serviceType)
   {
      if(Validator.isBlank(serviceType))
      {
         return Unknown;
      }
      
      // Trimmed and lowercased first. "FeatureServer" in any case matches, but "Feature Server"
      // with a space gives Unknown.
      switch(serviceType.trim().toLowerCase())
      {
         case "mapserver":
            return MapServer;
         case "featureserver":
            return FeatureServer;
         default:
            return Unknown;
      }
   }
}
