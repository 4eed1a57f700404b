package com.esri.arcgis.bds.aggregation.util;

import com.esri.arcgis.bds.TriangleOrientation;

/**
 * Cell code rules shared by the grids.
 *
 * <p>Square and triangle codes have one character a level, each prefix being the parent cell.
 * Square codes use '0' to '3' (bit 0: right half, bit 1: upper half). Triangle codes start with
 * one of the six top triangles, '0' to '5', then '0' to '3' for the child (three corners, then
 * the middle one). In their long forms level k holds bits 2k-2 and 2k-1 (squares, up to 31
 * levels) or bits 3k-3 to 3k-1 (triangles, up to 21 levels), so the code of a coarser level is
 * read from the low bits alone.
 */
public class EsriGeoHashUtils {

    /**
     * The finest level of a string code; finer cells are below the precision of a double in the
     * world square.
     */
    public static final int MAX_PRECISION = 40;

    protected EsriGeoHashUtils() {
    }

    /**
     * The piece of a sub-field name that names the spatial reference: the normalized id, or a hash
     * of it when it is not a number.
     */
    public static String createSpatialReferenceNormalizedIdOrHash(String srId) {
        String id = GeometryUtils.normalizeId(srId);
        if (id.matches("[0-9]+")) {
            return id;
        }
        return "h" + Integer.toHexString(id.hashCode());
    }

    public static void checkPrecision(int precision, int maxPrecision) {
        if (precision < 1 || precision > maxPrecision) {
            throw new IllegalArgumentException("Invalid precision of " + precision
                    + ". Must be between 1 and " + maxPrecision + ".");
        }
    }

    public static void checkPrecision(int precision) {
        checkPrecision(precision, MAX_PRECISION);
    }

    public static long squareCode2Long(String code) {
        return code2Long(code, 2, 31);
    }

    public static String long2SquareCode(long code, int precision) {
        return long2Code(code, precision, 2);
    }

    public static long triangleCode2Long(String code) {
        return code2Long(code, 3, 21);
    }

    public static String long2TriangleCode(long code, int precision) {
        return long2Code(code, precision, 3);
    }

    private static long code2Long(String code, int bits, int maxLevels) {
        checkPrecision(code.length(), maxLevels);
        long value = 0;
        for (int k = 0; k < code.length(); k++) {
            value |= (long) (code.charAt(k) - '0') << (bits * k);
        }
        return value;
    }

    private static String long2Code(long value, int precision, int bits) {
        char[] code = new char[precision];
        long mask = (1L << bits) - 1;
        for (int k = 0; k < precision; k++) {
            code[k] = (char) ('0' + ((value >>> (bits * k)) & mask));
        }
        return new String(code);
    }

    /**
     * The triangle orientation of a style: flat ones are horizontal, pointy ones vertical.
     */
    public static String getOrientation(String style) {
        String name = style.toLowerCase();
        if (name.startsWith("flat")) {
            return TriangleOrientation.Horizontal.toString();
        } else if (name.startsWith("pointy")) {
            return TriangleOrientation.Vertical.toString();
        }
        throw new IllegalArgumentException("Unknown esri geohash style ->" + style);
    }

    /**
     * The square the grids of a spatial reference divide, as {xmin, ymin, side}: Web Mercator's
     * world square, or for WGS84 the lon/lat box widened to a square of 360 degrees.
     */
    static double[] gridSquare(String srId) {
        String id = GeometryUtils.normalizeId(srId);
        if (id.equals(GeometryUtils.WEB_MERCATOR)) {
            return new double[] {-20037508.342789244, -20037508.342789244, 2 * 20037508.342789244};
        } else if (id.equals(GeometryUtils.WGS84)) {
            return new double[] {-180.0, -180.0, 360.0};
        }
        throw new IllegalArgumentException("No grid for spatial reference ->" + srId);
    }
}
