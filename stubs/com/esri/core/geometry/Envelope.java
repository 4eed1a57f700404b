// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** A box geometry; empty when its coordinates are NaN. */
public class Envelope extends Geometry {
    private final Envelope2D env = new Envelope2D();

    public Envelope() {
    }

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        env.setCoords(Math.min(xmin, xmax), Math.min(ymin, ymax), Math.max(xmin, xmax), Math.max(ymin, ymax));
    }

    public double getXMin() {
        return env.xmin;
    }

    public double getYMin() {
        return env.ymin;
    }

    public double getXMax() {
        return env.xmax;
    }

    public double getYMax() {
        return env.ymax;
    }

    @Override
    public Type getType() {
        return Type.Envelope;
    }

    @Override
    public boolean isEmpty() {
        return env.isEmpty();
    }

    @Override
    public void queryEnvelope2D(Envelope2D out) {
        out.setCoords(env.xmin, env.ymin, env.xmax, env.ymax);
    }

    @Override
    Geometry transform(CoordinateTransform t) {
        if (isEmpty()) {
            return new Envelope();
        }
        Point2D min = t.apply(env.xmin, env.ymin);
        Point2D max = t.apply(env.xmax, env.ymax);
        return new Envelope(min.x, min.y, max.x, max.y);
    }
}
