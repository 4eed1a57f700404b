/*
 * Decodes square grid hash strings into points and returns them as WGS84 GeoPoints by way of
 * ElasticEsriGeoHashUtils.
 */
package com.esri.arcgis.bds.aggregation.util;

import com.esri.arcgis.bds.aggregation.esrigeohash.SquareHashInfo;
import com.esri.core.geometry.Point2D;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.logging.Loggers;

public class ElasticSquareHashUtils extends SquareHashUtils {
    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");

    /**
     * The constructor is protected, so only subclasses and same-package code can create an
     * instance. The class is used through its static methods.
     */
    protected ElasticSquareHashUtils() {
    }

    public static GeoPoint decode2GeoPoint(String encoding) {
        // Decodes with the Web Mercator square hash layout, then projects from it to WGS84.
        Point2D point = decode(encoding, SquareHashInfo.createSquareHashInfoForWebMercator());
        return ElasticEsriGeoHashUtils.projectToWgs84GeoPoint(point, GeometryUtils.WEB_MERCATOR);
    }

    /**
     * Decodes with the given layout and then projects from that layout's own spatial reference,
     * not from Web Mercator.
     */
    public static GeoPoint decode2GeoPoint(String encoding, SquareHashInfo squareHashInfo) {
        Point2D point = decode(encoding, squareHashInfo);
        return ElasticEsriGeoHashUtils.projectToWgs84GeoPoint(point, squareHashInfo.getSpatialReferenceId());
    }
}
