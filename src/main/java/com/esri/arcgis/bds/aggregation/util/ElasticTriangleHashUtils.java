package com.esri.arcgis.bds.aggregation.util;

import com.esri.arcgis.bds.TriangleOrientation;
import com.esri.arcgis.bds.aggregation.esrigeohash.TriangleHashInfo;
import com.esri.core.geometry.Point2D;

/**
 * The triangle grid: equilateral triangles on a lattice whose side halves at each level, in the
 * unit of the grid square ({@link EsriGeoHashUtils#gridSquare}) with its origin at the square's
 * lower left corner. Horizontal triangles have a horizontal side; vertical ones are the same grid
 * with x and y swapped.
 *
 * <p>Level 1 holds the six triangles of side 1 that cover the square: '0' to '2' in the lower
 * row from left to right, '3' to '5' in the upper one. Each triangle then splits at the middles
 * of its sides into '0' (corner at the left end of the horizontal side), '1' (right end), '2'
 * (opposite corner) and '3' (the middle triangle, turned over).
 */
public class ElasticTriangleHashUtils {

    static final double HEIGHT = Math.sqrt(3) / 2; // of a triangle of side 1

    // the top triangles in lattice terms {a, b, up}, see lattice()
    private static final int[][] TOP = { {-1, 0, 0}, {0, 0, 1}, {0, 0, 0}, {-1, 1, 1}, {-1, 1, 0}, {0, 1, 1} };

    protected ElasticTriangleHashUtils() {
    }

    public static String encode(double lat, double lon, TriangleHashInfo info) {
        double[] square = EsriGeoHashUtils.gridSquare(info.getSpatialReferenceId());
        Point2D point = GeometryUtils.projectFromWgs84(lat, lon, info.getSpatialReferenceId());
        double[] uv = toLocal(point, square, info.getOrientation());
        double u = SquareHashUtils.clamp(uv[0]), v = SquareHashUtils.clamp(uv[1]);

        long[] top = lattice(u, v, 1);
        int digit = 0;
        while (TOP[digit][0] != top[0] || TOP[digit][1] != top[1] || TOP[digit][2] != top[2]) {
            digit++;
        }
        double[] t = topTriangle(digit);
        char[] code = new char[info.getPrecision()];
        code[0] = (char) ('0' + digit);
        for (int k = 1; k < code.length; k++) {
            // height above (below for a turned triangle) its horizontal side
            double dy = t[3] > 0 ? v - t[1] : t[1] - v;
            double dx = u - t[0];
            int child;
            if (dy >= t[2] * HEIGHT / 2) {
                child = 2;
            } else if (dx <= t[2] / 2 - dy / Math.sqrt(3)) {
                child = 0;
            } else if (dx >= t[2] / 2 + dy / Math.sqrt(3)) {
                child = 1;
            } else {
                child = 3;
            }
            child(t, child);
            code[k] = (char) ('0' + child);
        }
        return new String(code);
    }

    /**
     * The centroid of a triangle, in the units of the info's spatial reference.
     */
    public static Point2D decode(String code, TriangleHashInfo info) {
        double[] square = EsriGeoHashUtils.gridSquare(info.getSpatialReferenceId());
        double[] t = null;
        for (int k = 0; k < code.length(); k++) {
            int digit = code.charAt(k) - '0';
            if (digit < 0 || digit > (k == 0 ? 5 : 3)) {
                throw new IllegalArgumentException("Invalid triangle code ->" + code);
            }
            if (k == 0) {
                t = topTriangle(digit);
            } else {
                child(t, digit);
            }
        }
        if (t == null) {
            throw new IllegalArgumentException("Empty triangle code");
        }
        double u = t[0] + t[2] / 2;
        double v = t[1] + t[3] * t[2] * HEIGHT / 3;
        return fromLocal(u, v, square, info.getOrientation());
    }

    /**
     * The lattice triangle of side {@code side} holding (u, v), as {a, b, up}: lattice points are
     * a * (side, 0) + b * (side / 2, HEIGHT * side); the upright triangle (a, b) has the corners
     * (a, b), (a + 1, b), (a, b + 1) and the turned one (a + 1, b), (a, b + 1), (a + 1, b + 1).
     */
    static long[] lattice(double u, double v, double side) {
        double b = v / (HEIGHT * side);
        double a = u / side - b / 2;
        long ia = (long) Math.floor(a), ib = (long) Math.floor(b);
        return new long[] {ia, ib, (a - ia) + (b - ib) < 1 ? 1 : 0};
    }

    static boolean isVertical(String orientation) {
        return TriangleOrientation.fromString(orientation) == TriangleOrientation.Vertical;
    }

    // a point in the unit of the grid square, x and y swapped for vertical triangles
    static double[] toLocal(Point2D point, double[] square, String orientation) {
        double u = (point.x - square[0]) / square[2], v = (point.y - square[1]) / square[2];
        return isVertical(orientation) ? new double[] {v, u} : new double[] {u, v};
    }

    private static Point2D fromLocal(double u, double v, double[] square, String orientation) {
        if (isVertical(orientation)) {
            double w = u;
            u = v;
            v = w;
        }
        return new Point2D(square[0] + u * square[2], square[1] + v * square[2]);
    }

    // {x0, y0, side, 1 upright or -1 turned}: (x0, y0) is the left end of the horizontal side
    private static double[] topTriangle(int digit) {
        double a = TOP[digit][0], b = TOP[digit][1];
        if (TOP[digit][2] == 1) {
            return new double[] {a + b / 2, b * HEIGHT, 1, 1};
        }
        return new double[] {a + (b + 1) / 2, (b + 1) * HEIGHT, 1, -1};
    }

    private static void child(double[] t, int child) {
        double side = t[2] / 2;
        if (child == 1) {
            t[0] += side;
        } else if (child >= 2) {
            t[0] += side / 2;
            t[1] += t[3] * side * HEIGHT;
            if (child == 3) {
                t[3] = -t[3];
            }
        }
        t[2] = side;
    }
}
