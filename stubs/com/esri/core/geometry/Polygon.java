// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One or more rings: exterior rings run clockwise, holes counter-clockwise, so a polygon can hold
 * several exteriors (a multipolygon) each with its holes.
 */
public class Polygon extends MultiPath {

    @Override
    public Type getType() {
        return Type.Polygon;
    }

    /** True when the ring runs clockwise (an exterior ring). */
    public boolean isExteriorRing(int pathIndex) {
        return signedArea(pathIndex) < 0;
    }

    /** Twice the ring's area, positive when counter-clockwise. */
    double signedArea(int pathIndex) {
        int start = getPathStart(pathIndex);
        int end = getPathEnd(pathIndex);
        double sum = 0;
        for (int i = start; i < end; i++) {
            int j = i + 1 < end ? i + 1 : start;
            sum += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
        }
        return sum;
    }

    /** Reverses the last ring when it does not run as an exterior (or a hole) should. */
    void orientLastRing(boolean exterior) {
        int ring = getPathCount() - 1;
        if (ring < 0 || (signedArea(ring) < 0) == exterior) {
            return;
        }
        int start = getPathStart(ring);
        int end = getPathEnd(ring);
        for (int i = start, j = end - 1; i < j; i++, j--) {
            double x = xy[2 * i];
            double y = xy[2 * i + 1];
            xy[2 * i] = xy[2 * j];
            xy[2 * i + 1] = xy[2 * j + 1];
            xy[2 * j] = x;
            xy[2 * j + 1] = y;
        }
    }

    /**
     * The rings grouped into polygons: each group holds an exterior ring index first, then its
     * holes. A hole goes to the smallest exterior holding its first vertex; a hole inside none
     * stands as a polygon of its own.
     */
    List<List<Integer>> ringGroups() {
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> holes = new ArrayList<>();
        for (int ring = 0; ring < getPathCount(); ring++) {
            if (isExteriorRing(ring)) {
                groups.add(new ArrayList<>(Collections.singletonList(ring)));
            } else {
                holes.add(ring);
            }
        }
        int exteriors = groups.size();
        for (int hole : holes) {
            double x = xy[2 * getPathStart(hole)];
            double y = xy[2 * getPathStart(hole) + 1];
            List<Integer> best = null;
            double bestArea = Double.POSITIVE_INFINITY;
            for (int g = 0; g < exteriors; g++) {
                int exterior = groups.get(g).get(0);
                double area = -signedArea(exterior);
                if (area < bestArea && ringContains(exterior, x, y)) {
                    best = groups.get(g);
                    bestArea = area;
                }
            }
            if (best == null) {
                groups.add(new ArrayList<>(Collections.singletonList(hole)));
            } else {
                best.add(hole);
            }
        }
        return groups;
    }

    private boolean ringContains(int ring, double px, double py) {
        int start = getPathStart(ring);
        int end = getPathEnd(ring);
        boolean inside = false;
        for (int i = start, j = end - 1; i < end; j = i++) {
            double xi = xy[2 * i], yi = xy[2 * i + 1], xj = xy[2 * j], yj = xy[2 * j + 1];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    Geometry transform(CoordinateTransform t) {
        Polygon copy = new Polygon();
        copy.copyPaths(this, t);
        return copy;
    }
}
