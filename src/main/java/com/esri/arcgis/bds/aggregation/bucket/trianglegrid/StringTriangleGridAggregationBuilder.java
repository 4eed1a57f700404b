/*
 * Parses, holds and serializes the options of a triangle grid aggregation over a string field, and
 * turns them into a shard factory. Precision, size and shard size arrive through the JSON parser
 * or the setters. They travel between nodes through the stream constructor and innerWriteTo, and
 * doXContentBody renders them back. innerBuild resolves an unset shard size, rejects non-positive
 * sizes and hands the values to StringTriangleGridAggregatorFactory. CellIdSource and CellValues
 * narrow each document's indexed codes to those whose byte length equals the precision.
 */
package com.esri.arcgis.bds.aggregation.bucket.trianglegrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.fielddata.SortingBinaryDocValues;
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
 * <p>Builder of an Elasticsearch triangle grid aggregation over a string field of triangle codes,
 * indexed with every prefix; the cell of a document is its prefix as long as the precision.
 */
public class StringTriangleGridAggregationBuilder
    extends ValuesSourceAggregationBuilder<ValuesSource.Bytes, StringTriangleGridAggregationBuilder>
{
  protected static final Logger
      LOGGER = Loggers.getLogger("esri-aggregation-plugin");

  /**
   * Serves both as the aggregation type returned by getType and as the name of the parser.
   */
  public static final String NAME = "StringTriangleGrid";

  public static StringTriangleGridAggregationBuilder parse(final String aggregationName,
      QueryParseContext context)
      throws
      IOException
  {
    // The parser fills a new builder that carries the aggregation name; options absent from the
    // request keep their field defaults.
    return PARSER.parse(context.parser(), new StringTriangleGridAggregationBuilder(aggregationName),
                        context);
  }

  // raw parser of this aggregation
  private static final ObjectParser<StringTriangleGridAggregationBuilder, QueryParseContext>
      PARSER =
      new ObjectParser<>(NAME);

  // register relevant fields
  static {
    // Registers the shared values source options for a bytes field next to the grid-specific ones.
    ValuesSourceParserHelper.declareBytesFields(PARSER, false, false);
    // Precision is routed through the precision setter, so parsed values get the same
    // checkPrecision check as programmatic ones.
    PARSER.declareInt(StringTriangleGridAggregationBuilder::precision,
                      ElasticEsriGeoHashParams.FIELD_PRECISION);
    // Size and shard size are not checked when parsed; non-positive values are only rejected in
    // innerBuild.
    PARSER.declareInt(StringTriangleGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
    PARSER.declareInt(StringTriangleGridAggregationBuilder::shardSize,
                      ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
  }

  /**
   * Defaults of 5, 10000 and -1 must match the values doXContentBody omits.
   */
  private int precision = 5;

  private int requiredSize = 10000;

  /**
   * -1 means no shard size was given, and innerBuild derives one from the required size.
   */
  private int shardSize = -1;

  public StringTriangleGridAggregationBuilder(String name) {
    // The field is read as bytes and treated as a string value type.
    super(name, ValuesSourceType.BYTES, ValueType.STRING);
  }

  /**
   * Read from a stream.
   */
  public StringTriangleGridAggregationBuilder(StreamInput in) throws IOException {
    super(in, ValuesSourceType.BYTES, ValueType.STRING);
    // The read order (precision, size, shard size) must match the write order in innerWriteTo.
    precision = in.readVInt();
    requiredSize = in.readVInt();
    shardSize = in.readVInt();
  }

  public StringTriangleGridAggregationBuilder precision(int precision) {
    // The check runs before the field is assigned.
    ElasticEsriGeoHashUtils.checkPrecision(precision);
    this.precision = precision;
    return this;
  }

  public StringTriangleGridAggregationBuilder size(final int requiredSize) {
    this.requiredSize = requiredSize;
    return this;
  }

  public StringTriangleGridAggregationBuilder shardSize(final int shardSize) {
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
    StringTriangleGridAggregationBuilder other = (StringTriangleGridAggregationBuilder) obj;
    return precision == other.precision && requiredSize == other.requiredSize
        && shardSize == other.shardSize;
  }

  @Override
  protected final void innerWriteTo(StreamOutput out) throws IOException {
    out.writeVInt(precision);
    out.writeVInt(requiredSize);
    out.writeVInt(shardSize);
  }

  @Override
  protected ValuesSourceAggregatorFactory<ValuesSource.Bytes, ?> innerBuild(
      SearchContext context, ValuesSourceConfig<ValuesSource.Bytes> config,
      AggregatorFactory<?> parent, AggregatorFactories.Builder subFactoriesBuilder)
      throws
      IOException
  {
    // Locals are used, so resolving defaults never changes the builder itself, which may be
    // serialized or built again.
    int shardSize = this.shardSize;
    int requiredSize = this.requiredSize;

    // A negative shard size, such as the -1 default, is replaced by BucketUtils' suggestion from
    // the required size and the shard count. An explicit 0 is not replaced and fails the check
    // below.
    if (shardSize < 0) {
      // Use default heuristic to avoid any wrong-ranking caused by
      // distributed counting
      shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
    }

    // For example, size 0 fails here even though a shard size was derived from it just above.
    if (requiredSize <= 0 || shardSize <= 0) {
      throw new ElasticsearchException(
          "parameters [required_size] and [shard_size] must be >0 in (string) triangle_grid aggregation ["
              + name + "].");
    }

    // Each shard returns at least as many buckets as the final result needs: size 100 with
    // shard_size 20 runs with a shard size of 100.
    if (shardSize < requiredSize) {
      shardSize = requiredSize;
    }

    return new StringTriangleGridAggregatorFactory(name, config, precision, requiredSize, shardSize,
                                                   context, parent, subFactoriesBuilder, metaData);
  }

  @Override
  protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws
      IOException
  {
    // Only options that differ from the field defaults are written, so defaults are left out of
    // the rendered request.
    if (precision != 5) {
      builder.field("precision", precision);
    }
    if (requiredSize != 10000) {
      builder.field("size", requiredSize);
    }
    if (shardSize != -1) {
      builder.field("shard_size", shardSize);
    }
    return builder;
  }

  /**
   * Keeps the codes of a document that are as long as the precision: one a level is indexed, so
   * these are the cells at the precision of each indexed code.
   */
  private static class CellValues extends SortingBinaryDocValues {

    private SortedBinaryDocValues valuesSource;
    private int precision;

    protected CellValues(SortedBinaryDocValues valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public void setDocument(int docId) {
      valuesSource.setDocument(docId);
      // count is reset for each document because the inherited values array is reused from one
      // document to the next.
      count = 0;
      for (int i = 0; i < valuesSource.count(); ++i) {
        BytesRef code = valuesSource.valueAt(i);
        // Length is counted in bytes: with precision 3 and indexed codes a, ab and abc, only abc
        // is kept.
        if (code.length == precision) {
          count++;
          // grow runs after the increment, so values has a slot at index count - 1 before the copy
          // into it.
          grow();
          values[count - 1].copyBytes(code);
        }
      }
      // Sorting keeps the kept codes ordered, as SortedBinaryDocValues consumers expect.
      sort();
    }
  }

  /**
   * Transforms the indexed prefixes to the cells at the precision
   */
  static class CellIdSource extends ValuesSource.Bytes {
    /**
     * Each bytesValues call builds a new CellValues over one segment's raw codes from this wrapped
     * source.
     */
    private final ValuesSource.Bytes valuesSource;
    private final int precision;

    public CellIdSource(ValuesSource.Bytes valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
      try
      {
        // This override declares no checked exception, so an IOException from the wrapped source
        // is rethrown as UncheckedIOException.
        return new CellValues(valuesSource.bytesValues(ctx), precision);
      } catch(IOException ex)
      {
        throw new UncheckedIOException("Error in getting (string) triangle encoding.", ex);
      }
    }
  }
}
