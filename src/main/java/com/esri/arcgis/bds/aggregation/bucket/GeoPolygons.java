/*
 * Declares the result shape of the polygon aggregation, a multi-bucket aggregation whose buckets
 * each belong to one polygon.
 */
package com.esri.arcgis.bds.aggregation.bucket;

import java.util.List;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

public interface GeoPolygons extends MultiBucketsAggregation {

    /**
     * A bucket associated with a specific polygon.
     */
    interface Bucket extends MultiBucketsAggregation.Bucket {

    }

    @Override
    List<? extends GeoPolygons.Bucket> getBuckets();
}
