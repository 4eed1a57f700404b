package com.esri.arcgis.bds.aggregation.esrigeohash;

/**
 * A triangle grid: spatial reference, number of levels and orientation ("horizontal" for flat
 * triangles, "vertical" for pointy ones).
 */
public class TriangleHashInfo {
    private final String srId;
    private final int precision;
    private final String orientation;

    public TriangleHashInfo(String srId, int precision, String orientation) {
        this.srId = srId;
        this.precision = precision;
        this.orientation = orientation;
    }

    public String getSpatialReferenceId() {
        return srId;
    }

    public int getPrecision() {
        return precision;
    }

    public String getOrientation() {
        return orientation;
    }
}
