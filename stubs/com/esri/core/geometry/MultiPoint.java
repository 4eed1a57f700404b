// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** A set of points. */
public class MultiPoint extends MultiVertexGeometry {

    public void add(double x, double y) {
        addVertex(x, y);
    }

    public void add(Point point) {
        addVertex(point.getX(), point.getY());
    }

    @Override
    public Type getType() {
        return Type.MultiPoint;
    }

    @Override
    Geometry transform(CoordinateTransform t) {
        MultiPoint copy = new MultiPoint();
        copy.copyVertices(this, t);
        return copy;
    }
}
