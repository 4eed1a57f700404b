/*
 * Builds, for one shard, the aggregator that groups documents by hexagon cell over a bytes-valued
 * field. The framework calls doCreateInternal when the field is mapped and createUnmapped when it
 * is not. Both paths carry the name, requiredSize and parent given to the constructor. The
 * triangle hash info is used twice: it is combined with the values source in a CellIdSource, and
 * its precision is passed as a separate argument.
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.TriangleHashInfo;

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
 * Creates the shard aggregator of a hexagon grid over string triangle codes, or an empty one when
 * the field is unmapped.
 */
public class StringHexagonGridAggregatorFactory extends ValuesSourceAggregatorFactory<ValuesSource.Bytes, StringHexagonGridAggregatorFactory> {

    /**
     * Shared by every aggregator built here; the CellIdSource receives the whole object and the
     * aggregator receives only its precision.
     */
    private final TriangleHashInfo triangleHashInfo;
    /**
     * requiredSize goes into every result this factory produces, including the empty one;
     * shardSize only bounds the per-shard aggregator.
     */
    private final int requiredSize;
    private final int shardSize;

    public StringHexagonGridAggregatorFactory(String name, ValuesSourceConfig<ValuesSource.Bytes> config, TriangleHashInfo triangleHashInfo,
            int requiredSize, int shardSize, SearchContext context, AggregatorFactory<?> parent,
            AggregatorFactories.Builder subFactoriesBuilder, Map<String, Object> metaData) throws IOException {
        super(name, config, context, parent, subFactoriesBuilder, metaData);
        this.triangleHashInfo = triangleHashInfo;
        this.requiredSize = requiredSize;
        this.shardSize = shardSize;
    }

    @Override
    protected Aggregator createUnmapped(Aggregator parent, List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
            throws IOException {
        // Built once and returned by every buildEmptyAggregation call, so a shard without the
        // field still contributes a correctly typed, bucketless result to the reduce.
        final InternalAggregation aggregation = new StringInternalHexagonGrid(name, requiredSize,
                Collections.<StringInternalHexagonGrid.Bucket>emptyList(), pipelineAggregators, metaData);
        return new NonCollectingAggregator(name, context, parent, pipelineAggregators, metaData) {
            @Override
            public InternalAggregation buildEmptyAggregation() {
                return aggregation;
            }
        };
    }

    @Override
    protected Aggregator doCreateInternal(ValuesSource.Bytes valuesSource, Aggregator parent, boolean collectsFromSingleBucket,
            List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) throws IOException {
        // Parents that collect into many buckets get a wrapper that creates one aggregator per
        // parent bucket, so StringHexagonGridAggregator only ever handles owning bucket 0.
        if (!collectsFromSingleBucket) {
            return asMultiBucketAggregator(this, context, parent);
        }
        // The bytes values and the hash info are wrapped together; this wrapper, not the raw
        // source, is what the aggregator receives.
        StringHexagonGridAggregationBuilder.CellIdSource cellIdSource =
                new StringHexagonGridAggregationBuilder.CellIdSource(valuesSource, triangleHashInfo);
        return new StringHexagonGridAggregator(name, factories, cellIdSource, requiredSize, shardSize,
                triangleHashInfo.getPrecision(), context, parent, pipelineAggregators, metaData);
    }
}
