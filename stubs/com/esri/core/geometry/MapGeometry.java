// Replaces com.esri.core.geometry (not used here): a small working stand-in with only what the project calls.
package com.esri.core.geometry;

/** A geometry with its spatial reference (either may be null). */
public final class MapGeometry implements java.io.Serializable {
    private Geometry geometry;
    private SpatialReference spatialReference;

    public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
        this.geometry = geometry;
        this.spatialReference = spatialReference;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
