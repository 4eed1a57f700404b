package com.esri.arcgis.bds.aggregation.bucket;

import java.util.List;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Multi-bucket aggregation result in which each bucket corresponds to one square grid cell.
 */
public interface SquareGrid extends MultiBucketsAggregation {

    /**
     * A bucket associated with a specific grid cell.
     */
    public interface Bucket extends MultiBucketsAggregation.Bucket {

    }

    /**
     * The return type is narrowed so callers get square buckets without casting.
     */
    @Override
    List<? extends SquareGrid.Bucket> getBuckets();
}
