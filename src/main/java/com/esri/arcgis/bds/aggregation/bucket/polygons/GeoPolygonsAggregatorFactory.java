/*
 * Builds, for one shard, the aggregator that groups documents of a geo point field into polygon
 * buckets. The framework calls doCreateInternal when the field is mapped and createUnmapped when
 * it is not. In the mapped case, the point values are wrapped in a CellIdSource together with the
 * polygon index name and the default category name. The factory passes only sizes, context and
 * parent to GeoPolygonsAggregator itself.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.AggregatorFactory;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.NonCollectingAggregator;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;
import org.elasticsearch.search.aggregations.support.ValuesSource;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregatorFactory;
import org.elasticsearch.search.aggregations.support.ValuesSourceConfig;
import org.elasticsearch.search.internal.SearchContext;

/**
 * Creates the shard aggregator that counts points per containing polygon of the cached polygon
 * index, or an empty one when the field is unmapped.
 */
public class GeoPolygonsAggregatorFactory extends ValuesSourceAggregatorFactory<ValuesSource.GeoPoint, GeoPolygonsAggregatorFactory> {

    /**
     * requiredSize goes into every result, including the empty one; shardSize is passed only to
     * the per-shard aggregator.
     */
    private final int requiredSize;
    private final int shardSize;
    /**
     * polygonIndex and defaultCategoryName are only forwarded to the CellIdSource and are not read
     * anywhere else here.
     */
    private final String polygonIndex;
    private final String defaultCategoryName;

    public GeoPolygonsAggregatorFactory(String name, ValuesSourceConfig<ValuesSource.GeoPoint> config, int requiredSize, int shardSize,
            String polygonIndex, String defaultCategoryName, SearchContext context, AggregatorFactory<?> parent,
            AggregatorFactories.Builder subFactoriesBuilder, Map<String, Object> metaData) throws IOException {
        super(name, config, context, parent, subFactoriesBuilder, metaData);
        this.requiredSize = requiredSize;
        this.shardSize = shardSize;
        this.polygonIndex = polygonIndex;
        this.defaultCategoryName = defaultCategoryName;
    }

    @Override
    protected Aggregator createUnmapped(Aggregator parent, List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
            throws IOException {
        // Built once and returned by every buildEmptyAggregation call, so a shard without the
        // field still yields an InternalGeoPolygons with no buckets, which
        // InternalGeoPolygons.doReduce can merge like any other.
        final InternalAggregation aggregation = new InternalGeoPolygons(name, requiredSize,
                Collections.<InternalGeoPolygons.Bucket>emptyList(), pipelineAggregators, metaData);
        return new NonCollectingAggregator(name, context, parent, pipelineAggregators, metaData) {
            @Override
            public InternalAggregation buildEmptyAggregation() {
                return aggregation;
            }
        };
    }

    @Override
    protected Aggregator doCreateInternal(ValuesSource.GeoPoint valuesSource, Aggregator parent, boolean collectsFromSingleBucket,
            List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) throws IOException {
        // Parents with many buckets get a wrapper that creates one aggregator per parent bucket,
        // so GeoPolygonsAggregator only ever collects into owning bucket 0.
        if (!collectsFromSingleBucket) {
            return asMultiBucketAggregator(this, context, parent);
        }
        // The point values are combined with the polygon settings, and this wrapper replaces the
        // raw source as the aggregator's input.
        GeoPolygonsAggregationBuilder.CellIdSource cellIdSource =
                new GeoPolygonsAggregationBuilder.CellIdSource(valuesSource, polygonIndex, defaultCategoryName);
        return new GeoPolygonsAggregator(name, factories, cellIdSource, requiredSize, shardSize, context, parent,
                pipelineAggregators, metaData);
    }
}
