package com.esri.arcgis.bds.aggregation.util;

import com.esri.core.geometry.Point2D;

/**
 * The hexagon grid of a level: the hexagons made of the six triangles of that level's triangle
 * grid ({@link ElasticTriangleHashUtils}) around every third lattice point, those with a - b a
 * multiple of 3, so each triangle lies in exactly one hexagon. Flat triangles give flat-topped
 * hexagons in columns 1.5 sides apart, odd columns half a row higher; pointy ones the same with x
 * and y swapped. A hexagon is named by its column (x) and row (y).
 */
public class HexagonHashUtils {

    protected HexagonHashUtils() {
    }

    /**
     * Column and row as two 32-bit ints, the column in the high half.
     */
    public static long encode2Long(String srId, Point2D point, int precision, String orientation) {
        long[] xy = encode(srId, point, precision, orientation);
        return xy[0] << 32 | (xy[1] & 0xFFFFFFFFL);
    }

    /**
     * "column:row", or "" for a point with no hexagon.
     */
    public static String encode2String(String srId, Point2D point, int precision, String orientation) {
        if (point == null || Double.isNaN(point.x) || Double.isNaN(point.y)) {
            return "";
        }
        long[] xy = encode(srId, point, precision, orientation);
        return xy[0] + ":" + xy[1];
    }

    private static long[] encode(String srId, Point2D point, int precision, String orientation) {
        double[] uv = ElasticTriangleHashUtils.toLocal(point, EsriGeoHashUtils.gridSquare(srId), orientation);
        long[] t = ElasticTriangleHashUtils.lattice(uv[0], uv[1], Math.scalb(1.0, 1 - precision));
        // the corners of the triangle, the hexagon's centre being the one with a - b divisible by 3
        long a = t[0], b = t[1];
        long d = Math.floorMod(a - b, 3);
        if (d == 2) {
            a++;
        } else if (d == 1) {
            b++;
        } else if (t[2] == 0) {
            a++;
            b++;
        }
        long column = (2 * a + b) / 3;
        long row = Math.floorDiv(b - (column & 1), 2);
        return ElasticTriangleHashUtils.isVertical(orientation) ? new long[] {row, column} : new long[] {column, row};
    }
}
