/*
 * Holds the settings of one aggregation renderer request: a required renderer string, plus style,
 * level-of-detail, geohash, field-statistic, label and bin-rendering options that each default to
 * a constant imported from Defaults. Every field is a var marked @BeanProperty, so each gets a
 * generated getX and setX pair, and Java or bean-based code can read and replace values after
 * construction. Java callers cannot use Scala default arguments, so the one-argument auxiliary
 * constructor fills in every default itself. No checks are made here: any value given, including
 * null or out-of-range numbers, is stored as is.
 */
package com.esri.arcgis.bds

import Defaults._
import scala.beans.BeanProperty

/**
 * Case-class equals and hashCode are built from the current field values, and those values are
 * mutable. A request that is changed after being put in a hash set or used as a map key can no
 * longer be found there. The Array[Int] colour fields compare by reference in that equality, so
 * two requests whose colour arrays hold the same numbers are still unequal unless they share the
 * same arrays. binRendererMinValue and binRendererMaxValue are java.lang.Integer, not Int, so
 * unlike the other numeric fields they can hold null. Any reader that unboxes them must handle
 * that case.
 */
case class AggregationRendererRequest(
                                        @BeanProperty var featureRenderer: String,
                                        @BeanProperty var style: String = DEFAULT_AGGREGATION_RENDERER_STYLE,
                                        @BeanProperty var featureThreshold: Int = DEFAULT_AGGREGATION_RENDERER_FEATURE_THRESHOLD,
                                        @BeanProperty var lodOffset: Int = DEFAULT_AGGREGATION_RENDERER_LOD_OFFSET,
                                        @BeanProperty var minBinSizeInPixels: Int = DEFAULT_AGGREGATION_RENDERER_MIN_BIN_SIZE_IN_PIXELS,
                                        @BeanProperty var backgroundColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_BACKGROUND_COLOR,
                                        @BeanProperty var fullLodGrid: Boolean = DEFAULT_AGGREGATION_RENDERER_FULL_LOD_GRID,
                                        @BeanProperty var geoHashStyle: String = DEFAULT_AGGREGATION_RENDERER_GEOHASH_STYLE,
                                        @BeanProperty var geoHashStyleSR: String = DEFAULT_AGGREGATION_RENDERER_GEOHASH_SR,
                                        @BeanProperty var fieldStatisticFieldName: String = DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_FIELD_NAME,
                                        @BeanProperty var fieldStatisticType: String = DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_TYPE,
                                        @BeanProperty var labelsColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_LABELS_COLOR,
                                        @BeanProperty var labelsFont: String = DEFAULT_AGGREGATION_RENDERER_LABELS_FONT,
                                        @BeanProperty var labelsSize: Int = DEFAULT_AGGREGATION_RENDERER_LABELS_SIZE,
                                        @BeanProperty var labelsStyle: String = DEFAULT_AGGREGATION_RENDERER_LABELS_STYLE,
                                        @BeanProperty var labelsFormat: String = DEFAULT_AGGREGATION_RENDERER_LABELS_FORMAT,
                                        @BeanProperty var binRendererType: String = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_TYPE,
                                        @BeanProperty var binRendererNormalizeByBinArea: Boolean = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_NORMALIZE_BY_BIN_AREA,
                                        @BeanProperty var binRendererMinColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_COLOR,
                                        @BeanProperty var binRendererMaxColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_COLOR,
                                        @BeanProperty var binRendererMinOutlineColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_COLOR,
                                        @BeanProperty var binRendererMaxOutlineColor: Array[Int] = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_COLOR,
                                        @BeanProperty var binRendererMinOutlineWidth: Double = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_WIDTH,
                                        @BeanProperty var binRendererMaxOutlineWidth: Double = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_WIDTH,
                                        @BeanProperty var binRendererMinValue: Integer = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_VALUE,
                                        @BeanProperty var binRendererMaxValue: Integer = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_VALUE,
                                        @BeanProperty var binRendererMinSize: Int = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_SIZE,
                                        @BeanProperty var binRendererMaxSize: Int = DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_SIZE

                                         ) extends Serializable {

  // Java-friendly constructor: every other field takes its default
  def this(featureRenderer: String) = {
    // Arguments are positional and must follow the primary constructor's order exactly. Swapping
    // two neighbours of the same type, such as the min and max colours or two String defaults,
    // still compiles and silently changes behaviour. A field added to the primary constructor
    // needs its default inserted here at the matching position.
    this(featureRenderer, DEFAULT_AGGREGATION_RENDERER_STYLE,
      DEFAULT_AGGREGATION_RENDERER_FEATURE_THRESHOLD,
      DEFAULT_AGGREGATION_RENDERER_LOD_OFFSET,
      DEFAULT_AGGREGATION_RENDERER_MIN_BIN_SIZE_IN_PIXELS,
      DEFAULT_AGGREGATION_RENDERER_BACKGROUND_COLOR,
      DEFAULT_AGGREGATION_RENDERER_FULL_LOD_GRID,
      DEFAULT_AGGREGATION_RENDERER_GEOHASH_STYLE, DEFAULT_AGGREGATION_RENDERER_GEOHASH_SR,
      DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_FIELD_NAME,
      DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_TYPE,
      DEFAULT_AGGREGATION_RENDERER_LABELS_COLOR, DEFAULT_AGGREGATION_RENDERER_LABELS_FONT,
      DEFAULT_AGGREGATION_RENDERER_LABELS_SIZE, DEFAULT_AGGREGATION_RENDERER_LABELS_STYLE,
      DEFAULT_AGGREGATION_RENDERER_LABELS_FORMAT,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_TYPE,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_NORMALIZE_BY_BIN_AREA,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_COLOR,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_COLOR,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_COLOR,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_COLOR,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_WIDTH,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_WIDTH,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_VALUE,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_VALUE,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_SIZE,
      DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_SIZE)
  }

}
