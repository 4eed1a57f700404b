package com.esri.arcgis.bds.aggregation.esrigeohash;

/**
 * A square grid: the spatial reference whose world square it divides and the number of levels.
 */
public class SquareHashInfo {
    private final String srId;
    private final int precision;

    public SquareHashInfo(String srId, int precision) {
        this.srId = srId;
        this.precision = precision;
    }

    public static SquareHashInfo createSquareHashInfoForWebMercator() {
        return new SquareHashInfo("102100", 31);
    }

    public String getSpatialReferenceId() {
        return srId;
    }

    public int getPrecision() {
        return precision;
    }
}
