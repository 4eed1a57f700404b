package com.esri.arcgis.bds.aggregation.bucket;

import java.util.List;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Multi-bucket aggregation result in which each bucket corresponds to one geohash grid cell.
 */
public interface GeohashGrid extends MultiBucketsAggregation {

    /**
     * A bucket associated with a specific grid cell.
     */
    interface Bucket extends MultiBucketsAggregation.Bucket {

    }

    /**
     * The return type is narrowed so callers get grid cell buckets without casting.
     */
    @Override
    List<? extends GeohashGrid.Bucket> getBuckets();
}
