package com.esri.arcgis.bds.aggregation.bucket;

import java.util.List;

import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Multi-bucket aggregation result in which each bucket corresponds to one hexagon grid cell.
 */
public interface HexagonGrid extends MultiBucketsAggregation {

    /**
     * A bucket associated with a specific hexagon grid cell.
     */
    public interface Bucket extends MultiBucketsAggregation.Bucket {

    }

    /**
     * The return type is narrowed so callers get hexagon buckets without casting.
     */
    @Override
    List<? extends HexagonGrid.Bucket> getBuckets();
}
