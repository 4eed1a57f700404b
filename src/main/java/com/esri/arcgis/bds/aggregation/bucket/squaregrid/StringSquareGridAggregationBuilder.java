/*
 * Parses, streams and checks the settings of a square grid aggregation over a bytes field
 * (precision, size and shard size), then turns them into a StringSquareGridAggregatorFactory at
 * search time. PARSER fills a fresh builder through the setter methods, so request values go
 * through the same checks as calls from code. The stream constructor and innerWriteTo move the
 * three ints between nodes in one fixed order, and doXContentBody prints back only the values that
 * differ from the field defaults. innerBuild resolves and checks the sizes, and CellIdSource wraps
 * the field's bytes values per segment so each document yields at most one cell.
 */
package com.esri.arcgis.bds.aggregation.bucket.squaregrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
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
 * <p>Builder of an Elasticsearch square grid aggregation over string square codes, for the levels
 * the long codes cannot hold. The field holds every prefix of a document's code, so the cell of a
 * document is its prefix of the configured precision.
 */
public class StringSquareGridAggregationBuilder
    extends ValuesSourceAggregationBuilder<ValuesSource.Bytes, StringSquareGridAggregationBuilder>
{
  protected static final Logger
      LOGGER = Loggers.getLogger("esri-aggregation-plugin");

  /**
   * Type name that getType returns and that PARSER is created with.
   */
  public static final String NAME = "StringSquareGrid";

  public static StringSquareGridAggregationBuilder parse(final String aggregationName,
      QueryParseContext context)
      throws
      IOException
  {
    // PARSER sets fields on a builder that already carries the aggregation name, calling the
    // setters as each field is read, so a bad precision fails while parsing.
    return PARSER.parse(context.parser(), new StringSquareGridAggregationBuilder(aggregationName),
                        context);
  }

  // raw parser of this aggregation
  private static final ObjectParser<StringSquareGridAggregationBuilder, QueryParseContext>
      PARSER =
      new ObjectParser<>(NAME);

  // register relevant fields
  static {
    // Registers the standard values-source options for a bytes field, such as the field to read.
    ValuesSourceParserHelper.declareBytesFields(PARSER, false, false);
    // Precision goes through the precision setter so that checkPrecision also applies to parsed
    // requests.
    PARSER.declareInt(StringSquareGridAggregationBuilder::precision,
                      ElasticEsriGeoHashParams.FIELD_PRECISION);
    PARSER.declareInt(StringSquareGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
    PARSER.declareInt(StringSquareGridAggregationBuilder::shardSize,
                      ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
  }

  /**
   * Defaults of 5, 10000 and -1 must match the values doXContentBody leaves out, or a printed
   * request would not parse back to an equal builder.
   */
  private int precision = 5;

  private int requiredSize = 10000;

  /**
   * -1 means "not set"; innerBuild then derives a shard size from requiredSize and the shard
   * count.
   */
  private int shardSize = -1;

  public StringSquareGridAggregationBuilder(String name) {
    super(name, ValuesSourceType.BYTES, ValueType.STRING);
  }

  /**
   * Read from a stream.
   */
  public StringSquareGridAggregationBuilder(StreamInput in) throws IOException {
    // Reads in the order innerWriteTo writes: precision, size, shard size.
    super(in, ValuesSourceType.BYTES, ValueType.STRING);
    precision = in.readVInt();
    requiredSize = in.readVInt();
    shardSize = in.readVInt();
  }

  public StringSquareGridAggregationBuilder precision(int precision) {
    // The value is checked before it is stored; no explicit level bound is passed here, unlike the
    // long triangle builder.
    ElasticEsriGeoHashUtils.checkPrecision(precision);
    this.precision = precision;
    return this;
  }

  public StringSquareGridAggregationBuilder size(final int requiredSize) {
    // Not checked here; innerBuild rejects a size of 0 or less.
    this.requiredSize = requiredSize;
    return this;
  }

  public StringSquareGridAggregationBuilder shardSize(final int shardSize) {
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
    // Hashes the same three fields innerEquals compares, so equal builders hash alike.
    return Objects.hash(precision, requiredSize, shardSize);
  }

  @Override
  protected final boolean innerEquals(Object obj) {
    StringSquareGridAggregationBuilder other = (StringSquareGridAggregationBuilder) obj;
    return precision == other.precision && requiredSize == other.requiredSize
        && shardSize == other.shardSize;
  }

  @Override
  protected final void innerWriteTo(StreamOutput out) throws IOException {
    // Order must match the stream constructor.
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
    // Locals keep the builder unchanged, so a reused builder with shard size -1 derives it again
    // for each search's shard count.
    int shardSize = this.shardSize;
    int requiredSize = this.requiredSize;

    if (shardSize < 0) {
      // Use default heuristic to avoid any wrong-ranking caused by
      // distributed counting
      shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
    }

    // Checked after the default is applied, so an explicit shard size of 0 fails while -1 does
    // not.
    if (requiredSize <= 0 || shardSize <= 0) {
      throw new ElasticsearchException(
          "parameters [required_size] and [shard_size] must be >0 in (string) square_grid aggregation ["
              + name + "].");
    }

    // Each shard must keep at least as many cells as the final result asks for; for example size
    // 100 with shard_size 20 runs with a shard size of 100.
    if (shardSize < requiredSize) {
      shardSize = requiredSize;
    }

    // The resolved sizes go to the factory, and precision is later applied through CellIdSource.
    return new StringSquareGridAggregatorFactory(name, config, precision, requiredSize, shardSize,
                                                 context, parent, subFactoriesBuilder, metaData);
  }

  @Override
  protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws
      IOException
  {
    // Only non-default values are printed; the constants here must stay equal to the field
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
   * Gives each document its one code prefix of the precision; the prefixes of a code sort
   * shortest first, so it is the value at index precision - 1. A document with a shorter code
   * gets no cell.
   */
  private static class CellValues extends SortingBinaryDocValues {

    /**
     * Per-segment prefix values of the field, re-positioned for each document.
     */
    private SortedBinaryDocValues valuesSource;
    private int precision;

    protected CellValues(SortedBinaryDocValues valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public void setDocument(int docId) {
      // Example with precision 3 and prefixes a, ab, abc, abcd: the count of 4 is at least 3, so
      // the value at index 2, "abc", becomes the document's only cell.
      valuesSource.setDocument(docId);
      // Fewer prefixes than the precision means the code is shorter than the level, so the count
      // is 0 and the document falls in no bucket.
      count = valuesSource.count() < precision ? 0 : 1;
      if (count == 1) {
        // copyBytes copies into this object's own buffer, so the cell keeps its bytes after the
        // source moves to another document.
        values[0].copyBytes(valuesSource.valueAt(precision - 1));
      }
      sort();
    }
  }

  /**
   * Transforms the prefixes of a field to the cells of the precision
   */
  static class CellIdSource extends ValuesSource.Bytes {
    private final ValuesSource.Bytes valuesSource;
    private final int precision;

    /**
     * Precision here is the level whose prefix becomes the cell.
     */
    public CellIdSource(ValuesSource.Bytes valuesSource, int precision) {
      this.valuesSource = valuesSource;
      this.precision = precision;
    }

    @Override
    public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
      try {
        // A new CellValues is made per segment, over that segment's bytes values.
        return new CellValues(valuesSource.bytesValues(ctx), precision);
      } catch (IOException ex) {
        // bytesValues declares no IOException, so the failure is rethrown unchecked.
        throw new UncheckedIOException("Error in getting (string) square encoding.", ex);
      }
    }
  }
}
