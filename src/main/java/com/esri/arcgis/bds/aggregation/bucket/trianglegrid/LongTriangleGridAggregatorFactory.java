/*
 * Builds the shard aggregator for the long triangle grid, using the precision, required size and
 * shard size fixed by the builder. A shard where the field is unmapped gets a non-collecting
 * aggregator that always returns one prebuilt empty grid. A mapped shard gets its values source
 * wrapped in a CellIdSource for the precision. When the parent creates many buckets, a
 * multi-bucket wrapper is added as well.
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
 * Creates the shard aggregator of a (long) triangle grid aggregation.
 */
public class LongTriangleGridAggregatorFactory
    extends ValuesSourceAggregatorFactory<ValuesSource.Numeric, LongTriangleGridAggregatorFactory> {

  /**
   * Passed both to the CellIdSource and to the aggregator, which stamps it on every bucket it
   * builds.
   */
  private final int precision;
  private final int requiredSize;
  private final int shardSize;

  public LongTriangleGridAggregatorFactory(String name, ValuesSourceConfig<ValuesSource.Numeric> config,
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
    final InternalAggregation aggregation = new LongInternalTriangleGrid(name, requiredSize,
        Collections.<LongInternalTriangleGrid.Bucket>emptyList(), pipelineAggregators, metaData);
    // The empty grid is built once, outside this aggregator, and the same instance is returned on
    // every call to buildEmptyAggregation.
    return new NonCollectingAggregator(name, context, parent, pipelineAggregators, metaData) {
      @Override
      public InternalAggregation buildEmptyAggregation() {
        return aggregation;
      }
    };
  }

  @Override
  protected Aggregator doCreateInternal(final ValuesSource.Numeric valuesSource, Aggregator parent,
      boolean collectsFromSingleBucket, List<PipelineAggregator> pipelineAggregators,
      Map<String, Object> metaData) throws IOException {
    // Under a parent that creates many buckets, asMultiBucketAggregator creates a separate
    // instance per owning bucket. Each LongTriangleGridAggregator then sees only ordinal 0, as its
    // collect and build asserts expect.
    if (!collectsFromSingleBucket) {
      return asMultiBucketAggregator(this, context, parent);
    }
    LongTriangleGridAggregationBuilder.CellIdSource cellIdSource =
        new LongTriangleGridAggregationBuilder.CellIdSource(valuesSource, precision);
    return new LongTriangleGridAggregator(name, factories, cellIdSource, requiredSize, shardSize,
        precision, context, parent, pipelineAggregators, metaData);
  }
}
