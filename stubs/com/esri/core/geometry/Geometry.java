// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/**
 * Base of the geometries. Coordinates are plain x/y doubles in the units of their spatial reference.
 */
public abstract class Geometry implements java.io.Serializable {

    public enum Type { Unknown, Point, Envelope, MultiPoint, Polyline, Polygon }

    public enum GeometryAccelerationDegree { enumMild, enumMedium, enumHot }

    /** JTS form kept by OperatorWithin.accelerateGeometry; dropped on any change. */
    transient Object accelerated;

    public abstract Type getType();

    public abstract boolean isEmpty();

    /** Sets env to the bounding box of this geometry (empty when the geometry is). */
    public abstract void queryEnvelope2D(Envelope2D env);

    /** A copy with every vertex mapped by t; used by projection. */
    abstract Geometry transform(CoordinateTransform t);

    interface CoordinateTransform {
        Point2D apply(double x, double y);
    }
}
