/*
 * Property checks for the grid cell codes, run on three points in both Web Mercator and WGS84.
 * Square and triangle codes must nest by prefix, and each decoded centre must lie near its point.
 * Hexagon codes must group six triangles around a common centre. The file also round-trips codes
 * through their long forms, and covers precision limits, orientation names, the projection helpers
 * and sub-field names.
 */
package com.esri.arcgis.bds.aggregation.util

import com.esri.arcgis.bds.aggregation.esrigeohash.{SquareHashInfo, TriangleHashInfo}
import com.esri.core.geometry.{Point2D, SpatialReference}
import org.junit.Assert._
import org.junit.Test

class CellHashTest {

  /**
   * Pairs are (lat, lon). The last lies far south, next to the antimeridian.
   */
  private val points = Seq((34.0567, -117.1956), (-33.8688, 151.2093), (-84.9, 179.999))
  private val srs = Seq("102100", "4326")
  private val orientations = Seq("horizontal", "vertical")

  // the side of the grid square in the units of the spatial reference
  private def side(srId: String) = if (srId == "4326") 360.0 else 2 * 20037508.342789244

  /**
   * Fails unless f throws IllegalArgumentException; any other exception propagates.
   */
  private def assertThrowsIae(f: => Any): Unit =
    try { f; fail("IllegalArgumentException expected") } catch { case _: IllegalArgumentException => }

  @Test
  def squareCellHoldsThePointAndPrefixesAreParents(): Unit = {
    for (srId <- srs; (lat, lon) <- points) {
      // One level-36 code is computed, and the code at every shorter level must equal its prefix.
      val code = SquareHashUtils.encode(lat, lon, new SquareHashInfo(srId, 36))
      val p = GeometryUtils.projectFromWgs84(lat, lon, srId)
      for (level <- Seq(1, 5, 17, 36)) {
        val prefix = code.substring(0, level)
        assertEquals(prefix, SquareHashUtils.encode(lat, lon, new SquareHashInfo(srId, level)))
        val centre = SquareHashUtils.decode(prefix, new SquareHashInfo(srId, level))
        // At level n the cell side is side / 2^n, so the point lies within half of that from the
        // centre on each axis. In WGS84 at level 1 that half side is 90 degrees.
        val half = side(srId) / math.pow(2, level) / 2
        assertTrue(s"$srId $lat $lon $level", math.abs(p.x - centre.x) <= half && math.abs(p.y - centre.y) <= half)
      }
    }
  }

  @Test
  def triangleCellHoldsThePointAndPrefixesAreParents(): Unit = {
    for (srId <- srs; orientation <- orientations; (lat, lon) <- points) {
      val code = ElasticTriangleHashUtils.encode(lat, lon, new TriangleHashInfo(srId, 30, orientation))
      // One of six first digits, then one digit 0 to 3 for each further level.
      assertTrue(code, code.matches("[0-5][0-3]*"))
      val p = GeometryUtils.projectFromWgs84(lat, lon, srId)
      for (level <- Seq(1, 4, 21, 30)) {
        val info = new TriangleHashInfo(srId, level, orientation)
        val prefix = code.substring(0, level)
        assertEquals(prefix, ElasticTriangleHashUtils.encode(lat, lon, info))
        // the centroid lies in the same cell, within a circumradius of the point
        val centroid = ElasticTriangleHashUtils.decode(prefix, info)
        val wgs84 = GeometryUtils.projectToWgs84(centroid, srId)
        // Re-encoding the centroid must give back the same prefix, so the centroid lies inside its
        // own cell.
        assertEquals(prefix, ElasticTriangleHashUtils.encode(wgs84.y, wgs84.x, info))
        // At level 1 in WGS84 the bound is 360 / sqrt(3), about 207.8 degrees, and it halves with
        // each level.
        val radius = side(srId) / math.pow(2, level - 1) / math.sqrt(3)
        assertTrue(s"$srId $orientation $lat $lon $level", math.hypot(p.x - centroid.x, p.y - centroid.y) <= radius)
      }
    }
  }

  @Test
  def hexagonHoldsTheTrianglesOfItsCentre(): Unit = {
    for (srId <- srs; orientation <- orientations) {
      for ((lat, lon) <- points; level <- Seq(2, 12, 21, 35)) {
        val info = new TriangleHashInfo(srId, level, orientation)
        val point = GeometryUtils.projectFromWgs84(lat, lon, srId)
        val centroid = ElasticTriangleHashUtils.decode(ElasticTriangleHashUtils.encode(lat, lon, info), info)
        // A point and the centroid of its triangle must fall in the same hexagon at every level
        // tried.
        assertEquals(HexagonHashUtils.encode2String(srId, point, level, orientation),
          HexagonHashUtils.encode2String(srId, centroid, level, orientation))
        // The long key is checked only up to level 31. Its high 32 bits and low 32 bits, joined by
        // ":", must equal the string code.
        if (level <= 31) {
          val key = HexagonHashUtils.encode2Long(srId, centroid, level, orientation)
          assertEquals((key >> 32).toInt + ":" + key.toInt, HexagonHashUtils.encode2String(srId, centroid, level, orientation))
        }
      }
      // the triangles of a patch, grouped by hexagon: six to a whole hexagon, around its centre
      val info = new TriangleHashInfo(srId, 11, orientation)
      // An 80 by 80 grid of points 0.05 degrees apart, starting at latitude 10 and longitude 20,
      // covers a patch of level-11 triangles. Their centroids are deduplicated, grouped by hexagon
      // code, and only groups of exactly six are kept.
      val hexagons = (for (i <- 0 until 80; j <- 0 until 80) yield {
        val code = ElasticTriangleHashUtils.encode(10 + i * 0.05, 20 + j * 0.05, info)
        val centroid = ElasticTriangleHashUtils.decode(code, info)
        HexagonHashUtils.encode2String(srId, centroid, 11, orientation) -> (centroid.x, centroid.y)
      }).distinct.groupBy(_._1).values.map(_.map(_._2)).filter(_.size == 6)
      assertTrue(hexagons.size > 20)
      for (centroids <- hexagons) {
        val (x, y) = (centroids.map(_._1).sum / 6, centroids.map(_._2).sum / 6)
        // Each of the six centroids lies at side / 2^10 / sqrt(3) from their mean, within a
        // relative 1e-6.
        val radius = side(srId) / math.pow(2, 10) / math.sqrt(3)
        centroids.foreach(c => assertEquals(radius, math.hypot(c._1 - x, c._2 - y), radius * 1e-6))
      }
    }
    // A NaN coordinate gives an empty code rather than an exception.
    assertEquals("", HexagonHashUtils.encode2String("4326", new Point2D(Double.NaN, 0), 5, "vertical"))
  }

  @Test
  def longFormsRoundTripAndKeepCoarserLevelsInTheLowBits(): Unit = {
    val square = SquareHashUtils.encode(34.0567, -117.1956, new SquareHashInfo("102100", 31))
    val squareLong = EsriGeoHashUtils.squareCode2Long(square)
    assertEquals(square, EsriGeoHashUtils.long2SquareCode(squareLong, 31))
    // the mask loop of the long square grid: clear the two bits of every level above 7
    var cut = squareLong
    // For k from 32 down to 8, clearing bits 2k-1 and 2k-2 leaves only levels 1 to 7 in the low 14
    // bits. What remains must equal the long form of the seven-character prefix.
    for (k <- 32 until 7 by -1) cut &= ~(1L << (2 * k - 1) | 1L << (2 * k - 2))
    assertEquals(EsriGeoHashUtils.squareCode2Long(square.substring(0, 7)), cut)
    // Asking long2SquareCode for level 7 reads the same coarse code straight from the full long.
    assertEquals(square.substring(0, 7), EsriGeoHashUtils.long2SquareCode(squareLong, 7))

    val triangle = ElasticTriangleHashUtils.encode(-33.8688, 151.2093, new TriangleHashInfo("4326", 21, "vertical"))
    val triangleLong = EsriGeoHashUtils.triangleCode2Long(triangle)
    assertEquals(triangle, EsriGeoHashUtils.long2TriangleCode(triangleLong, 21))
    assertEquals(triangle.substring(0, 9), EsriGeoHashUtils.long2TriangleCode(triangleLong, 9))

    // A square code of 33 characters and a triangle code of 22, each longer than the levels used
    // above, are refused.
    assertThrowsIae(EsriGeoHashUtils.squareCode2Long(square + "01"))
    assertThrowsIae(EsriGeoHashUtils.triangleCode2Long(triangle + "0"))
  }

  @Test
  def precisionChecksRefuseOutOfRangeLevels(): Unit = {
    // A level equal to the given maximum passes, and the one-argument form checks against
    // MAX_PRECISION. Zero and values above the maximum throw.
    EsriGeoHashUtils.checkPrecision(31, 31)
    EsriGeoHashUtils.checkPrecision(EsriGeoHashUtils.MAX_PRECISION)
    assertThrowsIae(EsriGeoHashUtils.checkPrecision(32, 31))
    assertThrowsIae(EsriGeoHashUtils.checkPrecision(0, 21))
    assertThrowsIae(EsriGeoHashUtils.checkPrecision(EsriGeoHashUtils.MAX_PRECISION + 1))
    // Flat styles are horizontal and pointy ones vertical; square has no orientation and throws.
    assertEquals("horizontal", EsriGeoHashUtils.getOrientation("flatHexagon"))
    assertEquals("vertical", EsriGeoHashUtils.getOrientation("pointyTriangle"))
    assertThrowsIae(EsriGeoHashUtils.getOrientation("square"))
  }

  @Test
  def projectionToAndFromWgs84(): Unit = {
    // Web Mercator x 20037508.342789244 is longitude 180 and y 5621521.486192066 is latitude 45.
    // Both "3857" and "102100" are accepted as ids.
    val p = GeometryUtils.projectToWgs84(new Point2D(20037508.342789244, 5621521.486192066), "3857")
    assertEquals(180.0, p.x, 1e-9)
    assertEquals(45.0, p.y, 1e-9)
    val q = GeometryUtils.projectFromWgs84(45.0, -180.0, "102100")
    assertEquals(-20037508.342789244, q.x, 1e-6)
    assertEquals(5621521.486192066, q.y, 1e-6)
    // For 4326 the point passes through unchanged, hence the tolerance of zero.
    assertEquals(-117.1956, GeometryUtils.projectToWgs84(new Point2D(-117.1956, 34.0567), "4326").x, 0.0)
    // An id outside those handled throws.
    assertThrowsIae(GeometryUtils.projectToWgs84(p, "2230"))

    // the centre of a fine Web Mercator square, in WGS84
    val centre = ElasticSquareHashUtils.decode2GeoPoint(
      SquareHashUtils.encode(34.0567, -117.1956, new SquareHashInfo("102100", 28)))
    assertEquals(34.0567, centre.lat, 1e-6)
    assertEquals(-117.1956, centre.lon, 1e-6)

    // 190 wraps to -170, and 95 is clamped to 90.
    assertEquals(-170.0, GeometryUtils.foldLongitude(190.0), 1e-12)
    assertEquals(90.0, GeometryUtils.snapLatitude(95.0), 0.0)
    assertEquals("102100", GeometryUtils.getSrId(SpatialReference.create(3857), true))
    // The names join the lower-cased style, the spatial reference id ("3857" reported as "102100")
    // and a suffix. Level 20 gives "_l" here and level 30 gives "_s".
    assertEquals("square_102100_l", ElasticEsriGeoHashUtils.getElasticSubFieldName("Square", SpatialReference.create(3857), 20))
    assertEquals("pointytriangle_4326_s", ElasticEsriGeoHashUtils.getElasticSubFieldName("pointyTriangle", "4326", 30))
  }
}
