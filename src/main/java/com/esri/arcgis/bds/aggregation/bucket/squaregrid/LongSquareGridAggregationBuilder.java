/*
 * Configures a square-grid aggregation over long codes and turns the settings into an aggregator
 * factory. A request is read by parse, where PARSER fills precision, size and shard size through
 * the range-checking setters. The stream constructor and innerWriteTo carry the same three fields
 * in the same order. innerBuild settles the shard size before handing everything to
 * LongSquareGridAggregatorFactory. CellIdSource wraps the document values in CellValues, which
 * cuts each document's code down to the configured precision by clearing the bit pairs of every
 * coarser level.
 */
package com.esri.arcgis.bds.aggregation.bucket.squaregrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;
import org.elasticsearch.index.fielddata.SortingNumericDocValues;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.AggregatorFactory;
import org.elasticsearch.search.aggregations.bucket.BucketUtils;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.aggregations.support.ValuesSource;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregatorFactory;
import org.elasticsearch.search.aggregations.support.ValuesSourceConfig;
import org.elasticsearch.search.aggregations.support.ValuesSourceParserHelper;
import org.elasticsearch.search.aggregations.support.ValuesSourceType;
import org.elasticsearch.search.internal.SearchContext;

/**
 * <p>Builder of an Elasticsearch square grid aggregation over numeric (long) square codes.
 * The cell of each document is derived from its code by cutting it to the configured precision.
 */
public class LongSquareGridAggregationBuilder
    extends ValuesSourceAggregationBuilder<ValuesSource.Numeric, LongSquareGridAggregationBuilder>
{
  protected static final Logger
      LOGGER = Loggers.getLogger("esri-aggregation-plugin");

  public static final String NAME = "LongSquareGrid";

  public static LongSquareGridAggregationBuilder parse(final String aggregationName,
      QueryParseContext context)
      throws
      IOException
  {
    // Starts from a fresh builder carrying the given name, so any field the request leaves out
    // keeps its initial value below.
    return PARSER.parse(context.parser(), new LongSquareGridAggregationBuilder(aggregationName),
                        context);
  }

  // raw parser of this aggregation
  private static final ObjectParser<LongSquareGridAggregationBuilder, QueryParseContext>
      PARSER =
      new ObjectParser<>(NAME);

  // register relevant fields
  static {
    // Registers the shared numeric values-source options. The three false flags are passed through
    // to the helper unchanged.
    ValuesSourceParserHelper.declareNumericFields(PARSER, false, false, false);
    // Parsed values go through the setters, so a parsed precision gets the same check as one set
    // in code.
    PARSER.declareInt(LongSquareGridAggregationBuilder::precision,
                      ElasticEsriGeoHashParams.FIELD_PRECISION);
    PARSER.declareInt(LongSquareGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
    PARSER.declareInt(LongSquareGridAggregationBuilder::shardSize,
                      ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
  }

  /**
   * Number of two-bit levels kept in each cell code; CellValues clears every level above it.
   */
  private int precision = 5;

  private int requiredSize = 10000;

  /**
   * A value of -1 means unset, and innerBuild then derives a value from the size and the shard
   * count.
   */
  private int shardSize = -1;

  public LongSquareGridAggregationBuilder(String name) {
    super(name, ValuesSourceType.NUMERIC, ValueType.LONG);
  }

  /**
   * Read from a stream.
   */
  public LongSquareGridAggregationBuilder(StreamInput in) throws IOException {
    super(in, ValuesSourceType.NUMERIC, ValueType.LONG);
    // Must read the fields in exactly the order innerWriteTo writes them (precision, size, shard
    // size), or the values land in the wrong fields.
    precision = in.readVInt();
    requiredSize = in.readVInt();
    shardSize = in.readVInt();
  }

  public LongSquareGridAggregationBuilder precision(int precision) {
    // Checked with 31 passed as the bound before it is stored, so an out-of-range precision leaves
    // the previous value in place.
    ElasticEsriGeoHashUtils.checkPrecision(precision, 31);
    this.precision = precision;
    return this;
  }

  public LongSquareGridAggregationBuilder size(final int requiredSize) {
    // No check is made here; a size of zero or less is rejected only when innerBuild runs.
    this.requiredSize = requiredSize;
    return this;

  }

  public LongSquareGridAggregationBuilder shardSize(final int shardSize) {
    this.shardSize = shardSize;
    return this;

  }

  public int shardSize() {
    return shardSize;
  }

  public int size() {
    return requiredSize;
  }

  public int precision() {
    return precision;
  }

  @Override
  public String getType() {
    return NAME;
  }

  @Override
  protected final int innerHashCode() {
    return Objects.hash(precision, requiredSize, shardSize);
  }

  @Override
  protected final boolean innerEquals(Object obj) {
    // Compares the same three fields that innerHashCode hashes, so builders that are equal also
    // hash alike.
    LongSquareGridAggregationBuilder other = (LongSquareGridAggregationBuilder) obj;
    if (precision != other.precision) {
      return false;
    }
    if (requiredSize != other.requiredSize) {
      return false;
    }
    if (shardSize != other.shardSize) {
      return false;
    }
    return true;
  }

  @Override
  protected final void innerWriteTo(StreamOutput out) throws IOException {
    out.writeVInt(precision);
    out.writeVInt(requiredSize);
    out.writeVInt(shardSize);
  }

  @Override
  protected ValuesSourceAggregatorFactory<ValuesSource.Numeric, ?> innerBuild(
      SearchContext context, ValuesSourceConfig<ValuesSource.Numeric> config,
      AggregatorFactory<?> parent, AggregatorFactories.Builder subFactoriesBuilder)
      throws
      IOException
  {


    // Works on local copies so that building never rewrites the configured values, and an unset
    // shard size of -1 is still serialized as unset.
    int shardSize = this.shardSize;
    int requiredSize = this.requiredSize;

    if (shardSize < 0) {
      // Use default heuristic to avoid any wrong-ranking caused by
      // distributed counting
      shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
    }

    // Runs after the default is filled in, so a derived shard size is checked too. For example,
    // size 0 fails here whatever shard size is given.
    if (requiredSize <= 0 || shardSize <= 0) {
      throw new ElasticsearchException(
          "parameters [required_size] and [shard_size] must be >0 in (long) square_grid aggregation ["
              + name + "].");
    }

    // A shard must return at least as many cells as the final result asks for. For example, size
    // 100 with shard_size 20 makes each shard return up to 100 cells.
    if (shardSize < requiredSize) {
      shardSize = requiredSize;
    }

    return new LongSquareGridAggregatorFactory(name, config, precision, requiredSize, shardSize,
                                          context, parent, subFactoriesBuilder, metaData);


  }

  @Override
  protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws
      IOException
  {
    // Writes only values that differ from the field initializers, so a default request renders
    // without these keys.
    if (precision != 5) {
      builder.field("precision", precision);
    }
    if(requiredSize != 10000)
    {
      builder.field("size", requiredSize);
    }
    if(shardSize != -1)
    {
      builder.field("shard_size", shardSize);
    }
    return builder;
  }

  /**
   *
   * Class to get longs from the sorted list of longs (use of value at particular index)
   */
  private static class CellValues extends SortingNumericDocValues {

    /**
     * Per-segment source of raw codes that setDocument reads from.
     */
    private SortedNumericDocValues valuesSource;
    private int precision;

    protected CellValues(SortedNumericDocValues valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public void setDocument(int docId) {
      // Positions the wrapped source on the document first; count and valueAt below refer to that
      // document.
      valuesSource.setDocument(docId);
      // Each document yields one cell value, whatever the source holds, or none without a value.
      resize(Math.min(valuesSource.count(), 1)); // max size of 1
      // A document without a value is left with zero values and so falls into no cell.
      if (count() == 0) {
        return;
      }
      // Only the first code is read and any further codes are ignored. For example, precision 5
      // turns 4095 (bits 0 to 11 set) into 1023, because the loop runs k from 32 down to 6 and
      // clears bits 63 down to 10.
      long code = valuesSource.valueAt(0);
      // clear the two bits of every level above the precision,
      // so only the lowest 2 * precision bits are kept
      for (int k = 32; k > precision; --k) {
        code &= ~(1L << (2 * k - 1) | 1L << (2 * k - 2));
      }
      values[0] = code;

      // Keeps the sorted-values contract of the base class; with at most one value the order
      // cannot change.
      sort();
    }
  }

  /**
   * Transforms LongValues to LongSquareGrid Values
   */
  static class CellIdSource extends ValuesSource.Numeric {
    /**
     * Source whose long values are cut per document; the cutting is done through CellValues, never
     * in place.
     */
    private final ValuesSource.Numeric valuesSource;
    private final int precision;

    public CellIdSource(ValuesSource.Numeric valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public boolean isFloatingPoint() {
      return false; // we emit integers for each cellId
    }

    @Override public SortedNumericDocValues longValues(LeafReaderContext ctx) {
      try
      {
        // Each call wraps the segment's long values in a new CellValues, so cursor state is never
        // shared between segments.
        return new CellValues(valuesSource.longValues(ctx), precision);
      } catch(IOException ex)
      {
        // The checked exception is rethrown unchecked, so callers of this method see no checked
        // exception.
        throw new UncheckedIOException("Error in getting (long) square encoding.", ex);
      }
    }

    @Override public SortedNumericDoubleValues doubleValues(LeafReaderContext ctx) {
      // Only long access is offered; asking for doubles or bytes always throws.
      throw new UnsupportedOperationException();
    }

    @Override public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
      throw new UnsupportedOperationException();
    }
  }
}
