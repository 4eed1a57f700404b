/*
 * Builds the shard-level aggregator of a string triangle grid aggregation from the precision,
 * required size and shard size given at construction. On a shard where the field is unmapped, it
 * returns a non-collecting aggregator that answers with an empty grid. Otherwise it wraps the
 * bytes value source in a CellIdSource at the stored precision and passes it to
 * StringTriangleGridAggregator.
 */
package com.esri.arcgis.bds.aggregation.bucket.trianglegrid;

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
 * Creates the shard aggregator of a (string) triangle grid aggregation.
 */
public class StringTriangleGridAggregatorFactory
    extends ValuesSourceAggregatorFactory<ValuesSource.Bytes, StringTriangleGridAggregatorFactory> {

  /**
   * Used only in doCreateInternal, where it is handed to the CellIdSource.
   */
  private final int precision;
  private final int requiredSize;
  /**
   * shardSize caps how many buckets StringTriangleGridAggregator keeps on one shard, while
   * requiredSize is only carried into the resulting grid.
   */
  private final int shardSize;

  public StringTriangleGridAggregatorFactory(String name, ValuesSourceConfig<ValuesSource.Bytes> config,
      int precision, int requiredSize, int shardSize, SearchContext context,
      AggregatorFactory<?> parent, AggregatorFactories.Builder subFactoriesBuilder,
      Map<String, Object> metaData) throws IOException {
    super(name, config, context, parent, subFactoriesBuilder, metaData);
    this.precision = precision;
    this.requiredSize = requiredSize;
    this.shardSize = shardSize;
  }

  @Override
  protected Aggregator createUnmapped(Aggregator parent, List<PipelineAggregator> pipelineAggregators,
      Map<String, Object> metaData) throws IOException {
    // a shard without the field answers with an empty grid
    final InternalAggregation aggregation = new StringInternalTriangleGrid(name, requiredSize,
        Collections.<StringInternalTriangleGrid.Bucket>emptyList(), pipelineAggregators, metaData);
    // The empty grid is built once, and this same instance is returned each time the aggregation
    // is built.
    return new NonCollectingAggregator(name, context, parent, pipelineAggregators, metaData) {
      @Override
      public InternalAggregation buildEmptyAggregation() {
        return aggregation;
      }
    };
  }

  @Override
  protected Aggregator doCreateInternal(final ValuesSource.Bytes valuesSource, Aggregator parent,
      boolean collectsFromSingleBucket, List<PipelineAggregator> pipelineAggregators,
      Map<String, Object> metaData) throws IOException {
    // StringTriangleGridAggregator asserts that its owning bucket is 0, so under a multi-bucket
    // parent asMultiBucketAggregator wraps it and keeps a separate instance for each parent
    // bucket.
    if (!collectsFromSingleBucket) {
      return asMultiBucketAggregator(this, context, parent);
    }
    // The aggregator groups documents by the byte values this source yields for each document, so
    // the precision given here sets which codes become buckets.
    StringTriangleGridAggregationBuilder.CellIdSource cellIdSource =
        new StringTriangleGridAggregationBuilder.CellIdSource(valuesSource, precision);
    return new StringTriangleGridAggregator(name, factories, cellIdSource, requiredSize, shardSize,
        context, parent, pipelineAggregators, metaData);
  }
}
