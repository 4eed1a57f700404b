package com.esri.arcgis.bds.aggregation.esrigeohash;

/**
 * Constants of the grid cell codes.
 */
public final class EsriGeoHash {
    /**
     * The key of the bucket that takes the documents whose cell code could not be made; it holds
     * no ':' so it never equals a hexagon code.
     */
    public static final byte[] ONE_BYTE = { (byte) '0' };

    private EsriGeoHash() {
    }
}
