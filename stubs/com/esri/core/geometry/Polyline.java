// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** One or more paths. */
public class Polyline extends MultiPath {

    @Override
    public Type getType() {
        return Type.Polyline;
    }

    @Override
    Geometry transform(CoordinateTransform t) {
        Polyline copy = new Polyline();
        copy.copyPaths(this, t);
        return copy;
    }
}
