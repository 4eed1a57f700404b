/*
 * Holds the precision, size and shard size of a geohash grid aggregation. PARSER fills them from a
 * request, the stream constructor reads them, and innerWriteTo and doXContentBody write them back
 * out. innerBuild resolves the shard size and passes all three to GeohashGridAggregatorFactory.
 * That factory wraps the field's long values in CellIdSource, so CellValues re-encodes each
 * document's geohash longs at the chosen precision before they are counted. The stream constructor
 * and innerWriteTo must keep the same field order, or a node reading the stream gets shifted
 * values.
 */
package com.esri.arcgis.bds.aggregation.bucket.geohash;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.geo.GeoHashUtils;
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
 * <p>Builder of a geohash grid aggregation over the Elasticsearch geohash longs of a geohash
 * sub-field. The cell of each document is derived from its geohash by cutting it to the precision.
 */
public class GeohashGridAggregationBuilder
    extends ValuesSourceAggregationBuilder<ValuesSource.Numeric, GeohashGridAggregationBuilder>
{
  protected static final Logger
      LOGGER = Loggers.getLogger("esri-aggregation-plugin");

  public static final String NAME = "GeohashGrid";

  /**
   * Creates a builder named after the aggregation and lets PARSER apply each declared field
   * through the matching fluent setter, so a parsed precision goes through the same check as one
   * set in code.
   */
  public static GeohashGridAggregationBuilder parse(final String aggregationName,
      QueryParseContext context)
      throws
      IOException
  {
    return PARSER.parse(context.parser(), new GeohashGridAggregationBuilder(aggregationName),
                        context);
  }

  // raw parser of this aggregation
  private static final ObjectParser<GeohashGridAggregationBuilder, QueryParseContext>
      PARSER =
      new ObjectParser<>(NAME);

  // register relevant fields
  static {
    // Registers the shared numeric value-source fields; the three false flags leave out the
    // optional script, format and time-zone settings.
    ValuesSourceParserHelper.declareNumericFields(PARSER, false, false, false);
    PARSER.declareInt(GeohashGridAggregationBuilder::precision,
                      ElasticEsriGeoHashParams.FIELD_PRECISION);
    PARSER.declareInt(GeohashGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
    PARSER.declareInt(GeohashGridAggregationBuilder::shardSize,
                      ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
  }

  /**
   * Defaults of 5, 10000 and -1 must match the values doXContentBody omits.
   */
  private int precision = 5;

  private int requiredSize = 10000;

  private int shardSize = -1;

  /**
   * Values are requested as LONG numeric doc values, the form of the geohash longs that CellValues
   * re-encodes.
   */
  public GeohashGridAggregationBuilder(String name) {
    super(name, ValuesSourceType.NUMERIC, ValueType.LONG);
  }

  /**
   * Read from a stream.
   */
  public GeohashGridAggregationBuilder(StreamInput in) throws IOException {
    // The base class reads its own state first; the three vints follow in exactly the order
    // innerWriteTo writes them.
    super(in, ValuesSourceType.NUMERIC, ValueType.LONG);
    precision = in.readVInt();
    requiredSize = in.readVInt();
    shardSize = in.readVInt();
  }

  /**
   * Precision is passed to checkPrecision with GeoHashUtils.PRECISION as the limit before it is
   * stored.
   */
  public GeohashGridAggregationBuilder precision(int precision) {
    // Elasticsearch geohashes have at most 12 levels.
    ElasticEsriGeoHashUtils.checkPrecision(precision, GeoHashUtils.PRECISION);
    this.precision = precision;
    return this;
  }

  /**
   * No check here; innerBuild rejects a size of zero or less when the factory is built.
   */
  public GeohashGridAggregationBuilder size(final int requiredSize) {
    this.requiredSize = requiredSize;
    return this;
  }

  /**
   * Any negative value means unset and is resolved in innerBuild; zero is rejected there.
   */
  public GeohashGridAggregationBuilder shardSize(final int shardSize) {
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

  /**
   * Only these three settings are hashed here; the base class covers the name and the value-source
   * settings.
   */
  @Override
  protected final int innerHashCode() {
    return Objects.hash(precision, requiredSize, shardSize);
  }

  @Override
  protected final boolean innerEquals(Object obj) {
    GeohashGridAggregationBuilder other = (GeohashGridAggregationBuilder) obj;
    return precision == other.precision && requiredSize == other.requiredSize
        && shardSize == other.shardSize;
  }

  /**
   * Order must match the stream constructor: precision, size, shard size.
   */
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
    // Local copies keep the defaulting below from altering the builder, which is still serialized
    // and compared as it was set.
    int shardSize = this.shardSize;
    int requiredSize = this.requiredSize;

    // For example, a requested size of 10000 over several shards gives 15010 (1.5 × size + 10);
    // with one shard the size is used unchanged.
    if (shardSize < 0) {
      // Use default heuristic to avoid any wrong-ranking caused by
      // distributed counting
      shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
    }

    // Checked after defaulting, so an explicit size or shard size of 0 fails here.
    if (requiredSize <= 0 || shardSize <= 0) {
      throw new ElasticsearchException(
          "parameters [required_size] and [shard_size] must be >0 in geohash_grid aggregation ["
              + name + "].");
    }

    // A shard must return at least as many buckets as the final result keeps; e.g. size 100 with
    // shard_size 20 becomes 100.
    if (shardSize < requiredSize) {
      shardSize = requiredSize;
    }

    return new GeohashGridAggregatorFactory(name, config, precision, requiredSize, shardSize,
                                                 context, parent, subFactoriesBuilder, metaData);
  }

  @Override
  protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws
      IOException
  {
    // Defaults are left out of the output; these literals must stay equal to the field
    // initializers.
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
   * Cuts every geohash of a document to the precision.
   */
  private static class CellValues extends SortingNumericDocValues {

    /**
     * Wrapped per-segment geohash longs at their full stored precision.
     */
    private SortedNumericDocValues valuesSource;
    private int precision;

    protected CellValues(SortedNumericDocValues valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public void setDocument(int docId) {
      // Positions the wrapped source on the document, sizes the buffer to its value count, then
      // re-encodes each value.
      valuesSource.setDocument(docId);
      resize(valuesSource.count());
      for (int i = 0; i < count(); ++i) {
        // Cuts the geohash long to the requested level; two points in one cell become the same
        // code.
        values[i] = GeoHashUtils.longEncode(valuesSource.valueAt(i), precision);
      }
      // Sorting places equal cut codes side by side, which GeohashGridAggregator relies on to
      // count a document once per cell.
      sort();
    }
  }

  /**
   * Transforms geohash longs to the geohashes of the precision
   */
  static class CellIdSource extends ValuesSource.Numeric {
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
        // Each segment gets a fresh CellValues over the wrapped source; an IOException is rethrown
        // unchecked.
        return new CellValues(valuesSource.longValues(ctx), precision);
      } catch(IOException ex)
      {
        throw new UncheckedIOException("Error in getting geohash encoding.", ex);
      }
    }

    @Override public SortedNumericDoubleValues doubleValues(LeafReaderContext ctx) {
      // Only longValues is supported, so consumers must read the cell codes as longs, as
      // GeohashGridAggregator does.
      throw new UnsupportedOperationException();
    }

    @Override public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
      throw new UnsupportedOperationException();
    }
  }
}
