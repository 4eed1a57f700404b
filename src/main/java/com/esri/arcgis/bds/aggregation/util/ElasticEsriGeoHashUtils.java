/*
 * Builds the Elasticsearch sub-field names that hold grid cell encodings, and turns projected
 * points into Elasticsearch GeoPoints in WGS84. A name joins three parts with underscores: the
 * lower-cased style, the normalized spatial reference id or hash, and a postfix of "l" or "s"
 * chosen from the style and the level of detail. EsriAggregationBuilders uses these names to pick
 * the field an aggregation reads.
 */
package com.esri.arcgis.bds.aggregation.util;

import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.SpatialReference;

import org.elasticsearch.common.geo.GeoPoint;

public class ElasticEsriGeoHashUtils extends EsriGeoHashUtils {

    /**
     * Gets the id from the SpatialReference and then builds the same name as the String overload.
     */
    public static String getElasticSubFieldName(String style, SpatialReference sr, int lods) {
        String srId = GeometryUtils.getSrId(sr, true);
        String srIdOrHash = createSpatialReferenceNormalizedIdOrHash(srId);

        return  style.toLowerCase() + "_" + srIdOrHash + "_" + getSubfieldPostfix(style, lods);
    }

    public static String getElasticSubFieldName(String style, String srId, int lods) {
        String srIdOrHash = createSpatialReferenceNormalizedIdOrHash(srId);

        return  style.toLowerCase() + "_" + srIdOrHash + "_" + getSubfieldPostfix(style, lods);
    }


    /**
     * Square styles up to level 31 and triangle styles up to level 21 get "l", and higher levels
     * get "s". Geohash always gets "l", and any other style gets an empty postfix. For example,
     * "square" at level 32 ends in "_s". The same limits pick the Long or String builders in
     * esriGeoHash.
     */
    private static String getSubfieldPostfix(String style, int lods) {
        String postfix = "";
        if (style.equalsIgnoreCase("square")) {
            if (lods <= 31) {
                postfix = "l";
            } else {
                postfix = "s";
            }
        } else if (
                style.equalsIgnoreCase("flatTriangle") ||
                        style.equalsIgnoreCase("pointyTriangle")) {
            if (lods <= 21) {
                postfix = "l";
            } else {
                postfix = "s";
            }
        } else if (style.equalsIgnoreCase("geohash")) {
            postfix = "l";
        }
        return postfix;
    }

    public static GeoPoint projectToWgs84GeoPoint(Point2D point, String inputSrId) {
        GeoPoint geoPoint = new GeoPoint();
        Point2D latLongPoint = GeometryUtils.projectToWgs84(point, inputSrId);
        // GeoPoint.reset takes latitude first, so the projected y goes before x.
        geoPoint.reset(latLongPoint.y, latLongPoint.x);
        return geoPoint;
    }
}
