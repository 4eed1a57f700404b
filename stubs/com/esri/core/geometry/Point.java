// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** A single point; empty when its coordinates are NaN. */
public class Point extends Geometry {
    private double x = Double.NaN;
    private double y = Double.NaN;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
        accelerated = null;
    }

    @Override
    public Type getType() {
        return Type.Point;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    @Override
    public void queryEnvelope2D(Envelope2D env) {
        env.setEmpty();
        if (!isEmpty()) {
            env.merge(x, y);
        }
    }

    @Override
    Geometry transform(CoordinateTransform t) {
        if (isEmpty()) {
            return new Point();
        }
        Point2D p = t.apply(x, y);
        return new Point(p.x, p.y);
    }
}
