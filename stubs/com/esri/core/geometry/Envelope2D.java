// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** An axis-aligned box; empty when xmin is NaN. */
public final class Envelope2D implements java.io.Serializable {
    public double xmin = Double.NaN;
    public double ymin = Double.NaN;
    public double xmax = Double.NaN;
    public double ymax = Double.NaN;

    public Envelope2D() {
    }

    public Envelope2D(double xmin, double ymin, double xmax, double ymax) {
        setCoords(xmin, ymin, xmax, ymax);
    }

    public void setCoords(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public void setEmpty() {
        setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    public boolean isEmpty() {
        return Double.isNaN(xmin);
    }

    /** Grows the box to hold the point. */
    public void merge(double x, double y) {
        if (isEmpty()) {
            setCoords(x, y, x, y);
        } else {
            setCoords(Math.min(xmin, x), Math.min(ymin, y), Math.max(xmax, x), Math.max(ymax, y));
        }
    }

    /** (xmin, ymax) */
    public Point2D getUpperLeft() {
        return new Point2D(xmin, ymax);
    }

    /** (xmax, ymin) */
    public Point2D getLowerRight() {
        return new Point2D(xmax, ymin);
    }

    @Override
    public String toString() {
        return "[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
