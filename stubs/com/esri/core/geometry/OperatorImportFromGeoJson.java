// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a GeoJSON geometry (Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon,
 * and Elasticsearch's envelope [[xmin, ymax], [xmax, ymin]]); type names in any case. The spatial
 * reference is WGS84 (4326) unless a "crs" names another EPSG code.
 */
public class OperatorImportFromGeoJson extends Operator {
    private static final OperatorImportFromGeoJson INSTANCE = new OperatorImportFromGeoJson();

    public static OperatorImportFromGeoJson local() {
        return INSTANCE;
    }

    @Override
    public Type getType() {
        return Type.ImportFromGeoJson;
    }

    /** importFlags are not used; type Unknown takes any geometry, another type refuses a different one. */
    public MapGeometry execute(int importFlags, Geometry.Type type, String geoJson, ProgressTracker progressTracker) {
        Map<?, ?> object = Json.parseObject(geoJson);
        List<?> coordinates = Json.toList(object.get("coordinates"));
        Geometry geometry;
        switch (String.valueOf(object.get("type")).toLowerCase()) {
            case "point":
                geometry = coordinates.isEmpty() ? new Point()
                    : new Point(Json.toDouble(coordinates.get(0)), Json.toDouble(coordinates.get(1)));
                break;
            case "multipoint":
                MultiPoint multiPoint = new MultiPoint();
                for (Object point : coordinates) {
                    List<?> xy = Json.toList(point);
                    multiPoint.add(Json.toDouble(xy.get(0)), Json.toDouble(xy.get(1)));
                }
                geometry = multiPoint;
                break;
            case "linestring":
                geometry = OperatorImportFromJson.readPaths(new Polyline(), Collections.singletonList(coordinates), false);
                break;
            case "multilinestring":
                geometry = OperatorImportFromJson.readPaths(new Polyline(), coordinates, false);
                break;
            case "polygon":
                geometry = readPolygon(new Polygon(), coordinates);
                break;
            case "multipolygon":
                Polygon polygon = new Polygon();
                for (Object rings : coordinates) {
                    readPolygon(polygon, Json.toList(rings));
                }
                geometry = polygon;
                break;
            case "envelope":
                List<?> upperLeft = Json.toList(coordinates.get(0));
                List<?> lowerRight = Json.toList(coordinates.get(1));
                geometry = new Envelope(Json.toDouble(upperLeft.get(0)), Json.toDouble(lowerRight.get(1)),
                    Json.toDouble(lowerRight.get(0)), Json.toDouble(upperLeft.get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported GeoJSON geometry type: " + object.get("type"));
        }
        OperatorImportFromJson.checkType(type, geometry);
        return new MapGeometry(geometry, readCrs(object.get("crs")));
    }

    /** The first ring is the exterior (turned clockwise), the others holes (counter-clockwise). */
    private static Polygon readPolygon(Polygon polygon, List<?> rings) {
        for (int i = 0; i < rings.size(); i++) {
            int before = polygon.getPathCount();
            OperatorImportFromJson.readPaths(polygon, Collections.singletonList(rings.get(i)), true);
            if (polygon.getPathCount() > before) {
                polygon.orientLastRing(i == 0);
            }
        }
        return polygon;
    }

    /** {"type": "name", "properties": {"name": "EPSG:3857"}} (or an urn ending in the code). */
    private static SpatialReference readCrs(Object crs) {
        if (!(crs instanceof Map) || !(((Map<?, ?>) crs).get("properties") instanceof Map)) {
            return SpatialReference.create(4326);
        }
        String name = String.valueOf(((Map<?, ?>) ((Map<?, ?>) crs).get("properties")).get("name"));
        if (name.endsWith("CRS84")) {
            return SpatialReference.create(4326);
        }
        try {
            return SpatialReference.create(Integer.parseInt(name.substring(name.lastIndexOf(':') + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unsupported GeoJSON crs: " + name);
        }
    }
}
