// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

/** Esri JSON and GeoJSON reading and writing, union and projection. */
public final class GeometryEngine {
    private static final double EARTH_RADIUS = 6378137.0;
    /** Latitude of the top of the Web Mercator world square. */
    private static final double MAX_MERCATOR_LATITUDE = 85.0511287798066;

    private GeometryEngine() {
    }

    /** Esri JSON to a geometry and its spatial reference (null when the JSON names none). */
    public static MapGeometry jsonToGeometry(String json) {
        return OperatorImportFromJson.local().execute(Geometry.Type.Unknown, json);
    }

    public static MapGeometry geometryFromGeoJson(String geoJson, int importFlags, Geometry.Type type) {
        return OperatorImportFromGeoJson.local().execute(importFlags, type, geoJson, null);
    }

    /** Esri JSON of the geometry, with "spatialReference" when sr is not null. */
    public static String geometryToJson(SpatialReference sr, Geometry geometry) {
        StringBuilder sb = new StringBuilder("{");
        switch (geometry.getType()) {
            case Point:
                Point p = (Point) geometry;
                sb.append("\"x\":");
                Json.number(sb, p.getX());
                sb.append(",\"y\":");
                Json.number(sb, p.getY());
                break;
            case MultiPoint:
                sb.append("\"points\":");
                writePath(sb, (MultiPoint) geometry, 0, ((MultiPoint) geometry).getPointCount(), false, false);
                break;
            case Polyline:
            case Polygon:
                MultiPath multiPath = (MultiPath) geometry;
                boolean rings = geometry.getType() == Geometry.Type.Polygon;
                sb.append(rings ? "\"rings\":[" : "\"paths\":[");
                for (int i = 0; i < multiPath.getPathCount(); i++) {
                    sb.append(i == 0 ? "" : ",");
                    writePath(sb, multiPath, multiPath.getPathStart(i), multiPath.getPathEnd(i), rings, false);
                }
                sb.append(']');
                break;
            case Envelope:
                Envelope e = (Envelope) geometry;
                sb.append("\"xmin\":");
                Json.number(sb, e.getXMin());
                sb.append(",\"ymin\":");
                Json.number(sb, e.getYMin());
                sb.append(",\"xmax\":");
                Json.number(sb, e.getXMax());
                sb.append(",\"ymax\":");
                Json.number(sb, e.getYMax());
                break;
            default:
                throw new IllegalArgumentException("Unsupported geometry type: " + geometry.getType());
        }
        if (sr != null) {
            sb.append(",\"spatialReference\":{\"wkid\":").append(sr.getID()).append('}');
        }
        return sb.append('}').toString();
    }

    /**
     * GeoJSON of the geometry as an Elasticsearch geo_shape takes it: no "crs" (sr is not written),
     * exterior rings counter-clockwise and holes clockwise, an envelope as a Polygon.
     */
    public static String geometryToGeoJson(SpatialReference sr, Geometry geometry) {
        // Unlike the library's GeoJSON export, which adds a "crs" member for a given spatial
        // reference unless a flag says to skip it, this stub ignores sr and never writes one.
        StringBuilder sb = new StringBuilder("{\"type\":\"");
        switch (geometry.getType()) {
            case Point:
                Point p = (Point) geometry;
                sb.append("Point\",\"coordinates\":[");
                if (!p.isEmpty()) {
                    Json.number(sb, p.getX());
                    sb.append(',');
                    Json.number(sb, p.getY());
                }
                sb.append(']');
                break;
            case MultiPoint:
                sb.append("MultiPoint\",\"coordinates\":");
                writePath(sb, (MultiPoint) geometry, 0, ((MultiPoint) geometry).getPointCount(), false, false);
                break;
            case Polyline:
                Polyline polyline = (Polyline) geometry;
                boolean single = polyline.getPathCount() == 1;
                sb.append(single ? "LineString\",\"coordinates\":" : "MultiLineString\",\"coordinates\":[");
                for (int i = 0; i < polyline.getPathCount(); i++) {
                    sb.append(i == 0 ? "" : ",");
                    writePath(sb, polyline, polyline.getPathStart(i), polyline.getPathEnd(i), false, false);
                }
                sb.append(single ? "" : "]");
                break;
            case Polygon:
                Polygon polygon = (Polygon) geometry;
                List<List<Integer>> groups = polygon.ringGroups();
                boolean one = groups.size() <= 1;
                sb.append(one ? "Polygon\",\"coordinates\":" : "MultiPolygon\",\"coordinates\":[");
                for (int g = 0; g < groups.size() || g == 0; g++) {
                    sb.append(g == 0 ? "[" : ",[");
                    for (int r = 0; g < groups.size() && r < groups.get(g).size(); r++) {
                        int ring = groups.get(g).get(r);
                        sb.append(r == 0 ? "" : ",");
                        // exterior wanted counter-clockwise (positive area), holes clockwise
                        boolean reverse = (polygon.signedArea(ring) < 0) == (r == 0);
                        writePath(sb, polygon, polygon.getPathStart(ring), polygon.getPathEnd(ring), true, reverse);
                    }
                    sb.append(']');
                }
                sb.append(one ? "" : "]");
                break;
            case Envelope:
                Envelope e = (Envelope) geometry;
                sb.append("Polygon\",\"coordinates\":[");
                if (!e.isEmpty()) {
                    Polygon box = new Polygon();
                    box.startPath(e.getXMin(), e.getYMin());
                    box.lineTo(e.getXMax(), e.getYMin());
                    box.lineTo(e.getXMax(), e.getYMax());
                    box.lineTo(e.getXMin(), e.getYMax());
                    writePath(sb, box, 0, 4, true, false);
                }
                sb.append(']');
                break;
            default:
                throw new IllegalArgumentException("Unsupported geometry type: " + geometry.getType());
        }
        return sb.append('}').toString();
    }

    /** [[x, y], ...] of vertices start..end-1, reversed if asked, a ring closed by its first vertex. */
    private static void writePath(StringBuilder sb, MultiVertexGeometry g, int start, int end,
                                  boolean ring, boolean reverse) {
        sb.append('[');
        int n = end - start;
        for (int k = 0; k < n + (ring && n > 0 ? 1 : 0); k++) {
            int i = start + (reverse ? (n - k % n) % n : k % n);
            sb.append(k == 0 ? "[" : ",[");
            Json.number(sb, g.xy[2 * i]);
            sb.append(',');
            Json.number(sb, g.xy[2 * i + 1]);
            sb.append(']');
        }
        sb.append(']');
    }

    /** The union of the geometries (all of one dimension), by JTS. */
    public static Geometry union(Geometry[] geometries, SpatialReference sr) {
        List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
        for (Geometry geometry : geometries) {
            parts.add(Jts.toJts(geometry));
        }
        if (parts.isEmpty()) {
            return new Polygon();
        }
        return Jts.fromJts(OverlayNGRobust.union(parts));
    }

    /**
     * Projects between WGS84 (4326) and spherical Web Mercator (102100 or 3857) by formula;
     * latitudes beyond the Web Mercator square are held at its edge. Other pairs are refused.
     */
    public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
        if (inputSR == null || outputSR == null) {
            throw new IllegalArgumentException("Projection needs both spatial references.");
        }
        int from = inputSR.getID();
        int to = outputSR.getID();
        if (from == to || (isWebMercator(from) && isWebMercator(to))) {
            return geometry.transform(Point2D::new);
        }
        if (from == 4326 && isWebMercator(to)) {
            return geometry.transform(GeometryEngine::toWebMercator);
        }
        if (isWebMercator(from) && to == 4326) {
            return geometry.transform(GeometryEngine::toWgs84);
        }
        throw new IllegalArgumentException("Projection from wkid " + from + " to wkid " + to + " is not supported.");
    }

    private static boolean isWebMercator(int wkid) {
        return wkid == 102100 || wkid == 3857;
    }

    private static Point2D toWebMercator(double lon, double lat) {
        double clamped = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, lat));
        return new Point2D(EARTH_RADIUS * Math.toRadians(lon),
            EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2)));
    }

    private static Point2D toWgs84(double x, double y) {
        return new Point2D(Math.toDegrees(x / EARTH_RADIUS),
            Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2));
    }
}
