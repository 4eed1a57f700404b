package com.esri.arcgis.bds.aggregation.bucket;

import java.util.List;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Multi-bucket aggregation result in which each bucket corresponds to one triangle grid cell.
 */
public interface TriangleGrid extends MultiBucketsAggregation {

    /**
     * A bucket associated with a specific triangle grid cell.
     */
    public interface Bucket extends MultiBucketsAggregation.Bucket {
    }

    /**
     * The return type is narrowed so callers get triangle buckets without casting.
     */
    @Override
    List<? extends TriangleGrid.Bucket> getBuckets();
}
