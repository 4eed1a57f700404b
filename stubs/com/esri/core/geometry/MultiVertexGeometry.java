// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import java.util.Arrays;

/** Vertices kept as one x/y array; base of MultiPoint and of paths and rings. */
public abstract class MultiVertexGeometry extends Geometry {
    double[] xy = new double[8];
    int count;

    void addVertex(double x, double y) {
        if (2 * count + 2 > xy.length) {
            xy = Arrays.copyOf(xy, 2 * xy.length);
        }
        xy[2 * count] = x;
        xy[2 * count + 1] = y;
        count++;
        accelerated = null;
    }

    public int getPointCount() {
        return count;
    }

    @Override
    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public void queryEnvelope2D(Envelope2D env) {
        env.setEmpty();
        for (int i = 0; i < count; i++) {
            env.merge(xy[2 * i], xy[2 * i + 1]);
        }
    }

    /** Copies the vertices of source mapped by t into this (empty) geometry. */
    void copyVertices(MultiVertexGeometry source, CoordinateTransform t) {
        for (int i = 0; i < source.count; i++) {
            Point2D p = t.apply(source.xy[2 * i], source.xy[2 * i + 1]);
            addVertex(p.x, p.y);
        }
    }
}
