// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

/** Whether one geometry lies within another (its boundary does not count as inside), by JTS. */
public class OperatorWithin extends Operator {
    static final OperatorWithin INSTANCE = new OperatorWithin();

    OperatorWithin() {
    }

    @Override
    public Type getType() {
        return Type.Within;
    }

    /** Prepares the geometry (indexed by JTS) for repeated tests as the outer geometry. */
    public boolean accelerateGeometry(Geometry geometry, SpatialReference sr,
                                      Geometry.GeometryAccelerationDegree degree) {
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        geometry.accelerated = PreparedGeometryFactory.prepare(Jts.toJts(geometry));
        return true;
    }

    public boolean execute(Geometry inner, Geometry outer, SpatialReference sr, ProgressTracker tracker) {
        if (inner.isEmpty() || outer.isEmpty()) {
            return false;
        }
        Object prepared = outer.accelerated;
        if (prepared instanceof PreparedGeometry) {
            return ((PreparedGeometry) prepared).contains(Jts.toJts(inner));
        }
        return Jts.toJts(outer).contains(Jts.toJts(inner));
    }
}
