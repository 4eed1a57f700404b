package com.esri.arcgis.bds.aggregation.util;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.SpatialReference;

/**
 * Spatial reference ids and the point projections the grids use: WGS84 (4326) and spherical Web
 * Mercator (102100, also known as 3857); other spatial references are refused.
 */
public class GeometryUtils {

    static final String WGS84 = "4326";
    static final String WEB_MERCATOR = "102100";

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
        return project(point.x, point.y, normalizeId(srId), WGS84);
    }

    /**
     * A WGS84 point in the given spatial reference; in Web Mercator latitudes beyond its square
     * are held at its edge.
     */
    static Point2D projectFromWgs84(double lat, double lon, String srId) {
        return project(lon, lat, WGS84, normalizeId(srId));
    }

    private static Point2D project(double x, double y, String from, String to) {
        Point point = new Point(x, y);
        if (!from.equals(to)) {
            point = (Point) GeometryEngine.project(point, SpatialReference.create(Integer.parseInt(from)),
                    SpatialReference.create(Integer.parseInt(to)));
        }
        return new Point2D(point.getX(), point.getY());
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
