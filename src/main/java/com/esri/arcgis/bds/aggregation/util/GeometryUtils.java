package com.esri.arcgis.bds.aggregation.util;

import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.SpatialReference;

/**
 * Spatial reference ids and the point projections the grids use: WGS84 (4326) and spherical Web
 * Mercator (102100, also known as 3857).
 */
public class GeometryUtils {

    static final String WGS84 = "4326";
    static final String WEB_MERCATOR = "102100";

    // radius of the sphere of Web Mercator, in meters
    private static final double RADIUS = 6378137.0;

    protected GeometryUtils() {
    }

    /**
     * The id a mapping names the spatial reference by, e.g. "102100"; normalized, 3857 gives
     * "102100".
     */
    public static String getSrId(SpatialReference sr, boolean normalized) {
        return String.valueOf((normalized ? normalize(sr) : sr).getID());
    }

    public static SpatialReference normalize(SpatialReference sr) {
        if (sr != null && sr.getID() == 3857) {
            return SpatialReference.create(102100);
        }
        return sr;
    }

    static String normalizeId(String srId) {
        String id = srId.trim();
        return id.equals("3857") ? WEB_MERCATOR : id;
    }

    public static Point2D projectToWgs84(Point2D point, String srId) {
        String id = normalizeId(srId);
        if (id.equals(WGS84)) {
            return new Point2D(point.x, point.y);
        } else if (id.equals(WEB_MERCATOR)) {
            double lon = Math.toDegrees(point.x / RADIUS);
            double lat = Math.toDegrees(Math.atan(Math.sinh(point.y / RADIUS)));
            return new Point2D(lon, lat);
        }
        throw new IllegalArgumentException("Unsupported spatial reference ->" + srId);
    }

    /**
     * A WGS84 point in the given spatial reference; the poles go to infinite y in Web Mercator.
     */
    static Point2D projectFromWgs84(double lat, double lon, String srId) {
        String id = normalizeId(srId);
        if (id.equals(WGS84)) {
            return new Point2D(lon, lat);
        } else if (id.equals(WEB_MERCATOR)) {
            double x = RADIUS * Math.toRadians(lon);
            double y = RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
            return new Point2D(x, y);
        }
        throw new IllegalArgumentException("Unsupported spatial reference ->" + srId);
    }

    /**
     * Brings a longitude into [-180, 180), e.g. 190 gives -170.
     */
    public static double foldLongitude(double lon) {
        return ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    public static double snapLatitude(double lat) {
        return Math.max(-90.0, Math.min(90.0, lat));
    }
}
