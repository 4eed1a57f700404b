package com.esri.arcgis.bds

import com.esri.arcgis.bds.util.Validator

object DrawingInfoBuilder {

  def build(geometryType: String, esriGeoHashes: Array[EsriGeoHash], serviceType: String, request: AggregationRendererRequest): String = {
    val geometryTypeEnum = EsriGeometryType.fromString(geometryType)
    build(geometryTypeEnum, esriGeoHashes, serviceType, request)
  }

  /**
   * The one and only canonical way to build the drawingInfo using the aggregationStyle
   *
   * @param geometryType one of esriGeometryType values
   * @param serviceType one of MapServer or ImageServer values
   */
  def build(geometryType: EsriGeometryType, esriGeoHashes: Array[EsriGeoHash], serviceType: String, request: AggregationRendererRequest): String = {

    // The null check comes first, so a null array never reaches nonEmpty.
    val hasGeoHashes = esriGeoHashes != null && esriGeoHashes.nonEmpty
    // Points get the aggregation renderer even without geohashes; in that case the geohash style
    // and SR are the defaults from chooseGeoHashStyle.
    val aggregationRendererSupported = hasGeoHashes || geometryType == EsriGeometryType.esriGeometryPoint

    // Evaluated on every call, but only the MapServer branch reads the result.
    val (aggregationStyle, aggregationSR) = chooseGeoHashStyle(esriGeoHashes)

    // A null serviceType fails equalsIgnoreCase, so it gets the feature-only renderer, as any
    // other service type does.
    if ("MapServer".equalsIgnoreCase(serviceType) && aggregationRendererSupported) {

      /**
        * IMPORTANT: Use quotes around font, style and format values.
        */
      s"""
         |{
         |  "renderer": {
         |    "type": "aggregation",
         |    "style": "${request.style}",
         |    "featureThreshold": ${request.featureThreshold},
         |    "lodOffset": ${request.lodOffset},
         |    "minBinSizeInPixels": ${request.minBinSizeInPixels},
         |    "backgroundColor": ${toJsonValue(request.backgroundColor)},
         |    "labels": {
         |      "color": ${toJsonValue(request.labelsColor)},
         |      "font": "${request.labelsFont}",
         |      "size": ${request.labelsSize},
         |      "style": "${request.labelsStyle}",
         |      "format": "${request.labelsFormat}"
         |    },
         |    "geoHashStyle": {
         |      "style": "${aggregationStyle}",
         |      "sr": "${aggregationSR}"
         |    },
         |    "featureRenderer": ${request.featureRenderer},
         |    "binRenderer": {
         |      "type": "${request.binRendererType}",
         |      "normalizeByBinArea": ${request.binRendererNormalizeByBinArea},
         |      "minColor": ${toJsonValue(request.binRendererMinColor)},
         |      "maxColor": ${toJsonValue(request.binRendererMaxColor)},
         |      "minOutlineColor": ${toJsonValue(request.binRendererMinOutlineColor)},
         |      "maxOutlineColor": ${toJsonValue(request.binRendererMaxOutlineColor)},
         |      "minOutlineWidth": ${request.binRendererMinOutlineWidth},
         |      "maxOutlineWidth": ${request.binRendererMaxOutlineWidth},
         |      "minValue": ${toJsonValue(request.binRendererMinValue)},
         |      "maxValue": ${toJsonValue(request.binRendererMaxValue)},
         |      "minSize": ${request.binRendererMinSize},
         |      "maxSize": ${request.binRendererMaxSize}
         |    }
         |  }
         |}
      """.stripMargin

    } else {
      // featureRenderer is inserted as raw JSON text, unquoted, so it must already be a JSON
      // value.
      s"""
         |{
         |  "renderer": ${request.featureRenderer}
         |}
      """.stripMargin
    }

  }

  /**
   * The one and only canonical way to assure a consistent api on drawingInfo -- normalize to defaults
   */
  def normalizeDrawingInfoToDefaults(request: ServiceDefinitionRequest) = {
    val drawingInfo = Validator.removeWhiteSpacesToEmpty(request.drawingInfo)

    // Blank text, an empty object and a quoted empty object all count as absent. They are compared
    // after whitespace removal, so "{ }" also matches.
    if (!Validator.isNotBlank(drawingInfo) || drawingInfo == "{}" || drawingInfo == "\"{}\"") {
      val geometryType = EsriGeometryType.fromString(request.geometryType)

      buildDefaultDrawingInfo(geometryType, request.esriGeoHashes, request.serviceType)

    } else {
      // Returns the caller's text as given, not the whitespace-stripped copy used for the check.
      request.drawingInfo
    }
  }

  /**
   * Default drawingInfo's are based on the geometryType and wrapped in a Aggregation Renderer
   */
  def buildDefaultDrawingInfo(geometryType: EsriGeometryType, esriGeoHashes: Array[EsriGeoHash], serviceType: String) = {
    val featureRenderer = buildDefaultFeatureRenderer(geometryType)
    // Only the feature renderer is supplied here; every other aggregation setting comes from the
    // request's own construction.
    val request = AggregationRendererRequest(featureRenderer)
    build(geometryType, esriGeoHashes, serviceType, request)
  }

  /**
   * Applies standard ArcGIS Symbols
   */
  def buildDefaultFeatureRenderer(geometryType: EsriGeometryType) = {
    // Multipoint shares the point marker symbol. Polygon and envelope use a fill with alpha 150,
    // so underlying data stays visible.
    if (EsriGeometryType.esriGeometryPoint == geometryType ||
      EsriGeometryType.esriGeometryMultipoint == geometryType) {
      """
          |{
          |  "type": "simple",
          |  "symbol": {
          |    "type": "esriSMS",
          |    "style": "esriSMSCircle",
          |    "color": [255,0,0,255],
          |    "size": 12,
          |    "angle": 0,
          |    "xoffset": 0,
          |    "yoffset": 0,
          |    "outline": {
          |      "color": [0,0,0,255],
          |      "width": 1
          |    }
          |  },
          |  "label": "",
          |  "description": ""
          |}
        """.stripMargin

    } else {
      if (EsriGeometryType.esriGeometryPolygon == geometryType ||
        EsriGeometryType.esriGeometryEnvelope == geometryType) {
        """
          |{
          |  "type": "simple",
          |  "symbol": {
          |    "type": "esriSFS",
          |    "style": "esriSFSSolid",
          |    "color": [255,0,0,150],
          |    "outline": {
          |      "type": "esriSLS",
          |      "style": "esriSLSSolid",
          |      "color": [0,0,0,255],
          |      "width": 1
          |    }
          |  },
          |  "label": "",
          |  "description": ""
          |}
        """.stripMargin
      } else if (EsriGeometryType.esriGeometryPolyline == geometryType ||
        EsriGeometryType.esriGeometryLine == geometryType) {
        """
          |{
          |  "type": "simple",
          |  "symbol": {
          |    "type": "esriSLS",
          |    "style": "esriSLSSolid",
          |    "color": [255,0,0,255],
          |    "width": 2
          |  },
          |  "label": "",
          |  "description": ""
          |}
        """.stripMargin
      } else {
        // no default renderer for other geometry types
        ""
      }
    }
  }

  /**
   * Picks by style priority, not array order: any flatTriangle wins, then pointyTriangle, then
   * square. For example, [square with SR A, pointyTriangle with SR B] gives ("pointyHexagon", B).
   * A null array, an empty one, or one with none of these styles falls through to the default
   * style and SR.
   */
  private def chooseGeoHashStyle(esriGeoHashes: Array[EsriGeoHash]): (String, String) = {
    if (esriGeoHashes != null && esriGeoHashes.nonEmpty) {
      var geoHash = esriGeoHashes.find(p => GeoHashStyle.flatTriangle == p.style)
      if (geoHash.isDefined) return ("flatHexagon",geoHash.get.sr)

      geoHash = esriGeoHashes.find(p => GeoHashStyle.pointyTriangle == p.style)
      if (geoHash.isDefined) return ("pointyHexagon",geoHash.get.sr)

      geoHash = esriGeoHashes.find(p => GeoHashStyle.square == p.style)
      if (geoHash.isDefined) return ("square",geoHash.get.sr)
    }

    // Default Style and SR is returned
    (Defaults.DEFAULT_AGGREGATION_RENDERER_GEOHASH_STYLE,Defaults.DEFAULT_AGGREGATION_RENDERER_GEOHASH_SR)
  }

  /**
   * Convert Java integer to json value string representation, null value if parameter is null.
   * 
   * @param value The Integer value to be converted.
   * @return The json representation for the parameter.
   */
  private def toJsonValue(value: Integer) = {
    // A null yields the bare JSON token null, so the template must not wrap it in quotes.
    if (value == null) "null" else value.intValue().toString
  }

  /**
   * Convert a color value represented by an array of RGBA values to the JSON array representation.<br>
   * Black opaque default color returned if parameter doesn't match requirements.
   * 
   * @param color The color RGBA values, 1 to 4 values, missing ones filled with defaults.
   * @return The JSON array representation of the parameter.
   */
  private def toJsonValue(color: Array[Int]) = {
    val DefaultAlphaVal = 255
    val DefaultColorVal = 0

    // Missing channels are padded: [10,20] gives "[10,20,0,255]". A null array, an empty one or
    // one longer than 4 gives opaque black "[0,0,0,255]". Values are never range-checked.
    color match {
      case a: Array[Int] if a.length == 4 =>
        "[" + color(0) + "," + color(1) + "," + color(2) + "," + color(3) + "]"
      case a: Array[Int] if a.length == 3 =>
        "[" + color(0) + "," + color(1) + "," + color(2) + "," + DefaultAlphaVal + "]"
      case a: Array[Int] if a.length == 2 =>
        "[" + color(0) + "," + color(1) + "," + DefaultColorVal + "," + DefaultAlphaVal + "]"
      case a: Array[Int] if a.length == 1 =>
        "[" + color(0) + "," + DefaultColorVal + "," + DefaultColorVal + "," + DefaultAlphaVal + "]"
      case _ => "[" + DefaultColorVal + "," + DefaultColorVal + "," + DefaultColorVal + "," + DefaultAlphaVal + "]"
    }
  }
}
