package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.esrigeohash.TriangleHashInfo;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;
import com.esri.arcgis.bds.aggregation.util.ElasticTriangleHashUtils;
import com.esri.arcgis.bds.aggregation.util.GeometryUtils;
import com.esri.arcgis.bds.aggregation.util.HexagonHashUtils;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.SpatialReference;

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
 * Class LongHexagonGridAggregationBuilder is the bucketing aggregation builder class. This class is
 * constructed deserializing aggregation parameters from query parameters
 * or on data nodes if running on local shards.
 * */
public class LongHexagonGridAggregationBuilder extends
        ValuesSourceAggregationBuilder<ValuesSource.Numeric, LongHexagonGridAggregationBuilder> {
    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");
    public static final String NAME = "LongHexagonGrid";

    private static final ObjectParser<LongHexagonGridAggregationBuilder, QueryParseContext> PARSER;

    static {
        PARSER = new ObjectParser<>(LongHexagonGridAggregationBuilder.NAME);
        // Fields are read as plain numbers only; no script, format or time zone options
        // are accepted from the request.
        ValuesSourceParserHelper.declareNumericFields(PARSER, false, false, false);
        // Going through the setter means a parsed precision above 21 is rejected at parse time,
        // not only at build time.
        PARSER.declareInt(LongHexagonGridAggregationBuilder::precision, ElasticEsriGeoHashParams.FIELD_PRECISION);
        PARSER.declareInt(LongHexagonGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
        PARSER.declareInt(LongHexagonGridAggregationBuilder::shardSize, ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
        PARSER.declareString(LongHexagonGridAggregationBuilder::style, ElasticEsriGeoHashParams.FIELD_STYLE);
        PARSER.declareString(LongHexagonGridAggregationBuilder::srId, ElasticEsriGeoHashParams.FIELD_SR_ID);
    }

    /**
     * parse method, static entry point constructing an aggregation builder.
     * @param aggregationName the name of aggregation.
     * @param context an instance of QueryParseContext containing all the incoming parameters from request query.
     * @return a fresh new configured Aggregation Builder
     * */
    public static LongHexagonGridAggregationBuilder parse(String aggregationName, QueryParseContext context)
            throws IOException {
        return PARSER.parse(context.parser(), new LongHexagonGridAggregationBuilder(aggregationName), context);
    }
    /**
     * The defaults of 5, 10000 and -1 are repeated in doXContentBody, which omits fields still at
     * these values, so they must change together.
     */
    private int precision = 5;
    private int requiredSize = 10000;
    /**
     * A negative value is replaced in innerBuild by a value derived from size and the shard count.
     */
    private int shardSize = -1; // -1 means use default algorithm
    private String srId = "102100";

    private String style = "flatHexagon";

    /**
     * Public constructor, may be used by outside programs building the aggregation programmatically.
     * @param name the name of aggregation.
     * */
    public LongHexagonGridAggregationBuilder(String name) {
        super(name, ValuesSourceType.NUMERIC, ValueType.LONG);
    }

    /**
     * Read from a stream. The builder will instantiated after a de-serialization from stream instance input.
     */
    public LongHexagonGridAggregationBuilder(StreamInput in) throws IOException {
        // Fields are read in the same order innerWriteTo writes them; changing one side alone
        // corrupts the stream between nodes.
        super(in, ValuesSourceType.NUMERIC, ValueType.LONG);
        precision = in.readVInt();
        requiredSize = in.readVInt();
        // A VInt is used for a value that defaults to -1, so the default is written in the longest
        // form; it still round-trips to -1.
        shardSize = in.readVInt();
        srId = in.readString();
        style = in.readString();
    }

    /**
     * Setter of Spatial Reference ID used for geometric (coordinate) calculus.
     * @param spatialReference the Esri Spatial Reference.
     */
    public LongHexagonGridAggregationBuilder spatialReference(final SpatialReference spatialReference) {
        // The second argument is passed as given to GeometryUtils; the resulting id replaces any
        // earlier srId.
        this.srId = GeometryUtils.getSrId(spatialReference, true);
        return this;
    }

    /**
     * Setter for the precision of the geometrical objects aggregation. Same as geohash precision it determines
     * the discretization of area of the grid.
     *
     * The precision is checked against the maximum of 21 supported by the long encoding.
     * @param precision the precision of the aggregation
     *
     */
    public LongHexagonGridAggregationBuilder precision(final int precision) {
        // The long encoding supports at most precision 21, so larger values are rejected here
        // before the builder is changed.
        ElasticEsriGeoHashUtils.checkPrecision(precision, 21);
        this.precision = precision;
        return this;
    }

    /**
     * Sets the maximum number of aggregation buckets to be returned to the caller (default 10000).
     *
     * @param requiredSize the maximum number of buckets to return.
     *
     */
    public LongHexagonGridAggregationBuilder size(final int requiredSize) {
        // No check is made here; a value of zero or less fails only when innerBuild runs.
        this.requiredSize = requiredSize;
        return this;
    }

    /**
     * Setter for the maximum number of terms to return from a single shard returned by the
     * aggregation algorithm,
     * raised to the value of the {@link #requiredSize} size when smaller.
     * <p>Shard size greater than required size  should provide better
     * precision and require more memory, less than required size could lead to approximate
     * results and lower memory usage.</p>
     * @param shardSize the maximum number of buckets to be returned from each shard.
     *
     */
    public LongHexagonGridAggregationBuilder shardSize(final int shardSize) {
        this.shardSize = shardSize;
        return this;
    }

    /**
     * Setter for the style (orientation) of the hexagons.
     * @param style the hexagon style name.
     */
    public LongHexagonGridAggregationBuilder style(final String style) {
        this.style = style;
        return this;
    }

    /**
     * Setter of the Spatial Reference ID, stored as given.
     * @param srId the Esri Spatial Reference ID.
     */
    public LongHexagonGridAggregationBuilder srId(final String srId) {
        // Unlike spatialReference, the id is not normalised, so equal references given in
        // different forms compare unequal in innerEquals.
        this.srId = srId;
        return this;
    }

    /**
     * Getter for the shard size.
     * @return the shard size.
     */
    public int shardSize() {
        return this.shardSize;
    }

    /**
     * Getter for the size.
     * @return the size.
     */
    public int size() {
        return this.requiredSize;
    }

    /**
     * Getter for the precision.
     * @return the precision.
     */
    public int precision() {
        return this.precision;
    }

    /**
     * The type of this aggregation.
     *
     * @see org.elasticsearch.search.aggregations.BaseAggregationBuilder#getType()
     */
    @Override
    public String getType() {
        return NAME;
    }

    /**
     * This method is a facility for subclasses of this base class, to mix-in their own fields,
     * appending them to the object's local hash code.
     *
     * @see ValuesSourceAggregationBuilder#innerHashCode()
     */
    @Override
    protected final int innerHashCode() {
        return Objects.hash(precision, requiredSize, shardSize, srId, style);
    }

    /**
     * This method is a facility for subclasses of this base class, to mix-in their own fields.
     *
     * @see AbstractAggregationBuilder#doEquals(Object obj)
     */
    @Override
    protected final boolean innerEquals(Object obj) {
        // The cast is unchecked; the base class is expected to have matched the class before
        // calling.
        LongHexagonGridAggregationBuilder other = (LongHexagonGridAggregationBuilder) obj;
        if (precision != other.precision) {
            return false;
        }
        if (requiredSize != other.requiredSize) {
            return false;
        }
        if (shardSize != other.shardSize) {
            return false;
        }
        // Assumes srId and style are non-null; a null set through a setter throws here.
        if (!srId.equals(other.srId)) {
            return false;
        }
        if (!style.equals(other.style)) {
            return false;
        }
        return true;
    }

    /**
     * This method is a facility for subclasses of this base class, to mix-in their own fields.
     *
     * @see ValuesSourceAggregationBuilder#doWriteTo(StreamOutput out)
     */
    @Override
    protected final void innerWriteTo(StreamOutput out) throws IOException {
        // Order must match the stream constructor: precision, size, shard size, srId, then style.
        out.writeVInt(precision);
        out.writeVInt(requiredSize);
        out.writeVInt(shardSize);
        out.writeString(srId);
        out.writeString(style);
    }

    /**
     * Replaces each document's stored long with a single hexagon cell id, so every document lands
     * in exactly one bucket.
     */
    private static class CellValues extends SortingNumericDocValues {
        private SortedNumericDocValues valuesSource;
        private TriangleHashInfo triangleHashInfo;

        protected CellValues(SortedNumericDocValues valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        @Override
        public void setDocument(int doc) {
            valuesSource.setDocument(doc);
            // Only one value per document is kept, whatever the source holds; none without a value.
            resize(Math.min(valuesSource.count(), 1));
            if (count() == 0) {
                return;
            }

            long value = valuesSource.valueAt(0);
            // The triangle code at this precision is decoded to its centroid, and that point is
            // encoded as the hexagon that contains it.
            Point2D triangleCentroid = ElasticTriangleHashUtils.decode(
                    ElasticEsriGeoHashUtils.long2TriangleCode(value, triangleHashInfo.getPrecision()), triangleHashInfo);
            this.values[0] = HexagonHashUtils.encode2Long(triangleHashInfo.getSpatialReferenceId(),
                    triangleCentroid, triangleHashInfo.getPrecision(), triangleHashInfo.getOrientation());
            sort();
        }
    }

    /**
     * Exposes the hexagon cell ids as a long-only value source; double and byte access throw.
     */
    static class CellIdSource extends ValuesSource.Numeric {
        private final ValuesSource.Numeric valuesSource;
        private final TriangleHashInfo triangleHashInfo;

        public CellIdSource(ValuesSource.Numeric valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        @Override
        public boolean isFloatingPoint() {
            return false;
        }

        @Override
        public SortedNumericDocValues longValues(LeafReaderContext ctx) {
            try {
                return new CellValues(valuesSource.longValues(ctx), triangleHashInfo);
            } catch (IOException ex) {
                throw new UncheckedIOException("Error in getting triangle encoding.", ex);
            }
        }

        @Override
        public SortedNumericDoubleValues doubleValues(LeafReaderContext ctx) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This is the entry point of the instance of the class, called by elasticsearch to plug in the plugin
     * providing the aggregation.
     * @param context the aggregation search context.
     * @param config  the values source configuration.
     * @param parent  the base aggregator factory.
     * @param subFactoriesBuilder  the aggregators factories builder.
     *
     */
    @Override
    protected ValuesSourceAggregatorFactory<ValuesSource.Numeric, ?> innerBuild(SearchContext context,
            ValuesSourceConfig<ValuesSource.Numeric> config, AggregatorFactory<?> parent,
            AggregatorFactories.Builder subFactoriesBuilder) throws IOException {
        // Copied to locals so the defaults and clamping below never change the builder's own
        // fields.
        int shardSize = this.shardSize;
        final int requiredSize = this.requiredSize;
        final int precision = this.precision;
        // For example, a size of 10 over 5 shards gives a larger per-shard queue via the framework
        // heuristic, so rare cells are less likely to be missed after merging.
        if (shardSize < 0) {
            // Use default heuristic to avoid any wrong-ranking caused by
            // distributed counting
            shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
        }
        if ((requiredSize <= 0) || (shardSize <= 0)) {
            throw new ElasticsearchException(
                    "parameters [required_size] and [shard_size] must be >0 in (long) hexagon_grid aggregation [" + name + "].");
        }
        // Each shard must return at least as many buckets as the final result needs.
        if (shardSize < requiredSize) {
            shardSize = requiredSize;
        }

        // Checked again because the stream constructor sets precision without the setter's check.
        if (precision > 21) {
            throw new IllegalArgumentException("The requested precision (" + precision + ") for hexagon aggregation " +
                    "using a long type exceeds the maximum valid one (21).");
        }

        // Orientation is derived from the style name; the same hash info drives every shard's
        // encoding.
        final TriangleHashInfo triangleHashInfo = new TriangleHashInfo(srId, precision, ElasticEsriGeoHashUtils.getOrientation(style));
        return new LongHexagonGridAggregatorFactory(name, config, triangleHashInfo, requiredSize, shardSize,
                context, parent, subFactoriesBuilder, metaData);
    }

    /**
     * Boilerplate to extend XContentBuilder with the local instance fields.
     *
     * @see ValuesSourceAggregationBuilder#doXContentBody
     */
    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // srId is always written; precision, size and shard size only when they differ from the
        // field defaults.
        if (srId != null) {
            builder.field("sr", srId);
        }
        if (precision != 5) {
            builder.field("precision", precision);
        }
        if (requiredSize != 10000) {
            builder.field("size", requiredSize);
        }
        if (style != null) {
            builder.field("style", style);
        }
        if (shardSize != -1) {
            builder.field("shard_size", shardSize);
        }
        return builder;
    }

}
