/*
 * Turns a grid style name, a level of detail and a spatial reference into an Elasticsearch
 * aggregation builder over the matching sub-field of the geohash field. Style names match
 * case-insensitively. The level decides whether a Long or a String builder is used, and this lines
 * up with the "l" and "s" sub-field postfixes. Hexagon styles read the triangle sub-fields.
 */
package com.esri.arcgis.bds.aggregation.util;

import com.esri.arcgis.bds.Defaults;
import com.esri.arcgis.bds.aggregation.bucket.geohash.GeohashGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.LongHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringLongHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.LongSquareGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.StringSquareGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.LongTriangleGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.StringTriangleGridAggregationBuilder;
import com.esri.core.geometry.SpatialReference;

import org.elasticsearch.search.aggregations.AggregationBuilder;

public class EsriAggregationBuilders {

    public static AggregationBuilder esriGeoHash(String name, String style, int lodLevel, SpatialReference sr) {
        // When no field or size is given, the default geohash field and a bucket limit of 10000
        // are used.
        return EsriAggregationBuilders.esriGeoHash(name, style, lodLevel, sr, Defaults.DEFAULT_ESRI_GEO_HASH_FIELD_NAME, 10000);
    }

    public static AggregationBuilder esriGeoHash(String name, String style, int lodLevel, SpatialReference sr, int size) {
        return EsriAggregationBuilders.esriGeoHash(name, style, lodLevel, sr, Defaults.DEFAULT_ESRI_GEO_HASH_FIELD_NAME, size);
    }

    public static AggregationBuilder esriGeoHash(String name, String style, int lodLevel, SpatialReference sr, String esriGeoHashFieldName, int size) {

        // The spatial reference is normalized first, so equal references map to the same sub-field
        // name and the hexagon builders get the normalized form.
        sr = GeometryUtils.normalize(sr);

        // A null style throws NullPointerException here, before any branch is tried.
        if (style.equalsIgnoreCase("geohash")) {
            String fieldName = esriGeoHashFieldName + "." + ElasticEsriGeoHashUtils.getElasticSubFieldName(style, sr, lodLevel);
            return new GeohashGridAggregationBuilder(name).field(fieldName).precision(lodLevel).size(size);
        } else if (style.equalsIgnoreCase("square")) {
            String fieldName = esriGeoHashFieldName + "." + ElasticEsriGeoHashUtils.getElasticSubFieldName(style, sr, lodLevel);
            // Levels up to 31 match the "l" sub-field and use the Long builder. Higher levels read
            // the "s" sub-field with the String builder.
            if (lodLevel <= 31) {
                return new LongSquareGridAggregationBuilder(name).field(fieldName).precision(lodLevel).size(size);
            } else {
                return new StringSquareGridAggregationBuilder(name).field(fieldName).precision(lodLevel).size(size);
            }
        } else if (style.equalsIgnoreCase("flatTriangle") || style.equalsIgnoreCase("pointyTriangle")) {
            String fieldName = esriGeoHashFieldName + "." + ElasticEsriGeoHashUtils.getElasticSubFieldName(style, sr, lodLevel);
            // Triangles switch to String builders above level 21, which matches the triangle
            // postfix limit.
            if (lodLevel <= 21) {
                return new LongTriangleGridAggregationBuilder(name)
                        .field(fieldName)
                        .precision(lodLevel)
                        .size(size);
            } else {
                return new StringTriangleGridAggregationBuilder(name)
                        .field(fieldName)
                        .precision(lodLevel)
                        .size(size);
            }
        } else if (style.equalsIgnoreCase("flatHexagon") || style.equalsIgnoreCase("pointyHexagon")) {
            // A hexagon has no sub-field of its own. flatHexagon reads the flatTriangle encoding
            // and pointyHexagon reads the pointyTriangle one. For example, "pointyHexagon" at
            // level 25 reads "<field>.pointytriangle_<id>_s".
            String fieldName = esriGeoHashFieldName + "." + ElasticEsriGeoHashUtils.getElasticSubFieldName("flatTriangle", sr, lodLevel);
            if (style.equalsIgnoreCase("pointyHexagon")) {
                fieldName = esriGeoHashFieldName + "." + ElasticEsriGeoHashUtils.getElasticSubFieldName("pointyTriangle", sr, lodLevel);
            }

            // There are three ranges. Levels up to 21 use the Long builder, levels 22 to 31 use
            // the String-Long builder, and higher levels use the String builder. Unlike the other
            // styles, each hexagon builder also gets the spatial reference and the style.
            if (lodLevel <= 21) {
                return new LongHexagonGridAggregationBuilder(name)
                        .field(fieldName)
                        .precision(lodLevel)
                        .spatialReference(sr)
                        .style(style)
                        .size(size);
            } else if (lodLevel <= 31) {
                return new StringLongHexagonGridAggregationBuilder(name)
                        .field(fieldName)
                        .precision(lodLevel)
                        .spatialReference(sr)
                        .style(style)
                        .size(size);
            } else {
                return new StringHexagonGridAggregationBuilder(name)
                        .field(fieldName)
                        .precision(lodLevel)
                        .spatialReference(sr)
                        .style(style)
                        .size(size);
            }
        }
        // Any style that matches none of the branches above ends here, so the caller gets an
        // exception rather than a null builder.
        throw new IllegalArgumentException("Unknown aggregation style ->" + style);
    }

}
