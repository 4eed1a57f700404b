// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertices split into parts: paths of a polyline or rings of a polygon. A ring is kept without
 * repeating its first vertex at the end.
 */
public abstract class MultiPath extends MultiVertexGeometry {
    final List<Integer> pathStarts = new ArrayList<>();

    public void startPath(double x, double y) {
        pathStarts.add(count);
        addVertex(x, y);
    }

    public void startPath(Point point) {
        startPath(point.getX(), point.getY());
    }

    /** Adds a vertex to the current part (starting one if there is none). */
    public void lineTo(double x, double y) {
        if (pathStarts.isEmpty()) {
            startPath(x, y);
        } else {
            addVertex(x, y);
        }
    }

    public void lineTo(Point point) {
        lineTo(point.getX(), point.getY());
    }

    public int getPathCount() {
        return pathStarts.size();
    }

    /** Index of the part's first vertex. */
    public int getPathStart(int pathIndex) {
        return pathStarts.get(pathIndex);
    }

    /** Index one past the part's last vertex. */
    public int getPathEnd(int pathIndex) {
        return pathIndex + 1 < pathStarts.size() ? pathStarts.get(pathIndex + 1) : count;
    }

    public int getPathSize(int pathIndex) {
        return getPathEnd(pathIndex) - getPathStart(pathIndex);
    }

    /** Copies the parts of source mapped by t into this (empty) geometry. */
    void copyPaths(MultiPath source, CoordinateTransform t) {
        copyVertices(source, t);
        pathStarts.addAll(source.pathStarts);
    }
}
