package com.esri.arcgis.bds.aggregation.util;

import com.esri.arcgis.bds.aggregation.esrigeohash.SquareHashInfo;
import com.esri.core.geometry.Point2D;

/**
 * The square grid: each level cuts a cell into four, '0' lower left, '1' lower right, '2' upper
 * left, '3' upper right.
 */
public class SquareHashUtils {

    protected SquareHashUtils() {
    }

    /**
     * The code of the cell at the info's precision that holds a WGS84 point; points off the grid
     * square (Web Mercator beyond about 85 degrees of latitude) go to its edge cells.
     */
    public static String encode(double lat, double lon, SquareHashInfo info) {
        double[] square = EsriGeoHashUtils.gridSquare(info.getSpatialReferenceId());
        Point2D point = GeometryUtils.projectFromWgs84(lat, lon, info.getSpatialReferenceId());
        double u = clamp((point.x - square[0]) / square[2]);
        double v = clamp((point.y - square[1]) / square[2]);
        char[] code = new char[info.getPrecision()];
        for (int k = 0; k < code.length; k++) {
            u *= 2;
            v *= 2;
            int right = (int) u, upper = (int) v;
            u -= right;
            v -= upper;
            code[k] = (char) ('0' + (right | upper << 1));
        }
        return new String(code);
    }

    /**
     * The centre of a cell, in the units of the info's spatial reference.
     */
    public static Point2D decode(String code, SquareHashInfo info) {
        double[] square = EsriGeoHashUtils.gridSquare(info.getSpatialReferenceId());
        double u = 0, v = 0, side = 1;
        for (int k = 0; k < code.length(); k++) {
            int digit = code.charAt(k) - '0';
            if (digit < 0 || digit > 3) {
                throw new IllegalArgumentException("Invalid square code ->" + code);
            }
            side /= 2;
            u += (digit & 1) * side;
            v += (digit >> 1) * side;
        }
        return new Point2D(square[0] + (u + side / 2) * square[2], square[1] + (v + side / 2) * square[2]);
    }

    // keeps a position inside [0, 1), where the cells are
    static double clamp(double t) {
        return Math.max(0.0, Math.min(Math.nextDown(1.0), t));
    }
}
