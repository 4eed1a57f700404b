// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;

/** Conversion to and from JTS geometries, which do union, within and the quadtree's index. */
final class Jts {
    static final GeometryFactory FACTORY = new GeometryFactory();

    private Jts() {
    }

    static org.locationtech.jts.geom.Geometry toJts(Geometry geometry) {
        switch (geometry.getType()) {
            case Point: {
                Point p = (Point) geometry;
                return p.isEmpty() ? FACTORY.createPoint() : FACTORY.createPoint(new Coordinate(p.getX(), p.getY()));
            }
            case MultiPoint: {
                MultiPoint mp = (MultiPoint) geometry;
                return FACTORY.createMultiPointFromCoords(coordinates(mp, 0, mp.getPointCount(), false));
            }
            case Polyline: {
                Polyline pl = (Polyline) geometry;
                LineString[] lines = new LineString[pl.getPathCount()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = FACTORY.createLineString(coordinates(pl, pl.getPathStart(i), pl.getPathEnd(i), false));
                }
                return lines.length == 1 ? lines[0] : FACTORY.createMultiLineString(lines);
            }
            case Polygon: {
                Polygon pg = (Polygon) geometry;
                List<org.locationtech.jts.geom.Polygon> polygons = new ArrayList<>();
                for (List<Integer> group : pg.ringGroups()) {
                    List<LinearRing> rings = new ArrayList<>();
                    for (int ring : group) {
                        if (pg.getPathSize(ring) >= 3) {
                            rings.add(FACTORY.createLinearRing(
                                coordinates(pg, pg.getPathStart(ring), pg.getPathEnd(ring), true)));
                        } else if (rings.isEmpty()) {
                            break;
                        }
                    }
                    if (!rings.isEmpty()) {
                        polygons.add(FACTORY.createPolygon(rings.get(0),
                            rings.subList(1, rings.size()).toArray(new LinearRing[0])));
                    }
                }
                return polygons.size() == 1 ? polygons.get(0)
                    : FACTORY.createMultiPolygon(polygons.toArray(new org.locationtech.jts.geom.Polygon[0]));
            }
            case Envelope: {
                Envelope e = (Envelope) geometry;
                return e.isEmpty() ? FACTORY.createPolygon() : FACTORY.toGeometry(
                    new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
            }
            default:
                throw new IllegalArgumentException("Unsupported geometry type: " + geometry.getType());
        }
    }

    private static Coordinate[] coordinates(MultiVertexGeometry g, int start, int end, boolean close) {
        Coordinate[] coords = new Coordinate[end - start + (close ? 1 : 0)];
        for (int i = start; i < end; i++) {
            coords[i - start] = new Coordinate(g.xy[2 * i], g.xy[2 * i + 1]);
        }
        if (close) {
            // JTS needs a LinearRing to be closed, but this stub's Polygon keeps each ring without
            // repeating its first vertex, so a copy of the first coordinate is added as the last
            // one.
            coords[coords.length - 1] = coords[0].copy();
        }
        return coords;
    }

    /** Points to MultiPoint (or Point), lines to Polyline, areas to Polygon. */
    static Geometry fromJts(org.locationtech.jts.geom.Geometry jts) {
        if (jts instanceof org.locationtech.jts.geom.Point) {
            return jts.isEmpty() ? new Point() : new Point(jts.getCoordinate().x, jts.getCoordinate().y);
        }
        int dimension = jts.getDimension();
        Geometry result = dimension == 2 ? new Polygon() : dimension == 1 ? new Polyline() : new MultiPoint();
        for (int i = 0; i < jts.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry part = jts.getGeometryN(i);
            if (part.getDimension() != dimension) {
                throw new IllegalArgumentException("Mixed geometry collection: " + jts.getGeometryType());
            }
            if (part instanceof org.locationtech.jts.geom.Polygon) {
                org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) part;
                addRing((Polygon) result, p.getExteriorRing().getCoordinates(), true);
                for (int h = 0; h < p.getNumInteriorRing(); h++) {
                    addRing((Polygon) result, p.getInteriorRingN(h).getCoordinates(), false);
                }
            } else if (part instanceof LineString) {
                Polyline polyline = (Polyline) result;
                Coordinate[] coords = part.getCoordinates();
                for (int c = 0; c < coords.length; c++) {
                    if (c == 0) {
                        polyline.startPath(coords[c].x, coords[c].y);
                    } else {
                        polyline.lineTo(coords[c].x, coords[c].y);
                    }
                }
            } else if (!part.isEmpty()) {
                ((MultiPoint) result).add(part.getCoordinate().x, part.getCoordinate().y);
            }
        }
        return result;
    }

    private static void addRing(Polygon polygon, Coordinate[] coords, boolean exterior) {
        // A closed JTS ring of three distinct vertices has four coordinates. Shorter rings are
        // skipped without an error. The loop stops before the last coordinate because that
        // coordinate repeats the first, and Polygon keeps rings unclosed.
        if (coords.length < 4) {
            return;
        }
        polygon.startPath(coords[0].x, coords[0].y);
        for (int c = 1; c < coords.length - 1; c++) {
            polygon.lineTo(coords[c].x, coords[c].y);
        }
        polygon.orientLastRing(exterior);
    }
}
