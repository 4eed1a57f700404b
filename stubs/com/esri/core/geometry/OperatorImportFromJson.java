// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.List;
import java.util.Map;

/**
 * Reads an Esri JSON geometry: {"x","y"}, {"points"}, {"paths"}, {"rings"} or
 * {"xmin","ymin","xmax","ymax"}, with an optional "spatialReference": {"wkid"} (or "latestWkid").
 * JSON holding none of these gives a MapGeometry without a geometry.
 */
public class OperatorImportFromJson extends Operator {
    private static final OperatorImportFromJson INSTANCE = new OperatorImportFromJson();

    public static OperatorImportFromJson local() {
        return INSTANCE;
    }

    @Override
    public Type getType() {
        return Type.ImportFromJson;
    }

    /** type Unknown takes any geometry; another type refuses a geometry of a different one. */
    public MapGeometry execute(Geometry.Type type, String json) {
        Map<?, ?> object = Json.parseObject(json);
        Geometry geometry = null;
        if (object.containsKey("x")) {
            double x = Json.toDouble(object.get("x"));
            double y = Json.toDouble(object.get("y"));
            geometry = Double.isNaN(x) || Double.isNaN(y) ? new Point() : new Point(x, y);
        } else if (object.containsKey("points")) {
            MultiPoint multiPoint = new MultiPoint();
            for (Object point : Json.toList(object.get("points"))) {
                List<?> xy = Json.toList(point);
                multiPoint.add(Json.toDouble(xy.get(0)), Json.toDouble(xy.get(1)));
            }
            geometry = multiPoint;
        } else if (object.containsKey("paths")) {
            geometry = readPaths(new Polyline(), Json.toList(object.get("paths")), false);
        } else if (object.containsKey("rings")) {
            geometry = readPaths(new Polygon(), Json.toList(object.get("rings")), true);
        } else if (object.containsKey("xmin")) {
            double xmin = Json.toDouble(object.get("xmin"));
            geometry = Double.isNaN(xmin) ? new Envelope() : new Envelope(xmin, Json.toDouble(object.get("ymin")),
                Json.toDouble(object.get("xmax")), Json.toDouble(object.get("ymax")));
        }
        checkType(type, geometry);
        return new MapGeometry(geometry, readSpatialReference(object.get("spatialReference")));
    }

    static void checkType(Geometry.Type type, Geometry geometry) {
        if (geometry != null && type != Geometry.Type.Unknown && type != geometry.getType()) {
            throw new IllegalArgumentException("Expected a geometry of type " + type + " but got " + geometry.getType());
        }
    }

    /** Adds each path of [[x, y], ...] points; a ring's closing vertex is dropped. */
    static MultiPath readPaths(MultiPath multiPath, List<?> paths, boolean rings) {
        for (Object path : paths) {
            List<?> points = Json.toList(path);
            int n = points.size();
            if (rings && n > 1 && points.get(0).equals(points.get(n - 1))) {
                n--;
            }
            for (int i = 0; i < n; i++) {
                List<?> xy = Json.toList(points.get(i));
                double x = Json.toDouble(xy.get(0));
                double y = Json.toDouble(xy.get(1));
                if (i == 0) {
                    multiPath.startPath(x, y);
                } else {
                    multiPath.lineTo(x, y);
                }
            }
        }
        return multiPath;
    }

    private static SpatialReference readSpatialReference(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> sr = (Map<?, ?>) value;
        Object wkid = sr.get("wkid") != null ? sr.get("wkid") : sr.get("latestWkid");
        return wkid instanceof Number ? SpatialReference.create(((Number) wkid).intValue()) : null;
    }
}
