/*
 * Configures a hexagon-grid aggregation over a bytes field holding triangle hash encodings and
 * turns it into long hexagon cell ids. Precision, size, shard size, style and spatial reference id
 * come from the parser or the setters, travel over the stream in a fixed order, and feed equals
 * and hashCode. innerBuild validates and resolves them into a TriangleHashInfo and hands it to
 * StringLongHexagonAggregatorFactory. CellIdSource exposes the field per segment through
 * CellValues, which picks one encoding per document, decodes it to a point and encodes that point
 * as a single long cell id.
 */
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
import org.apache.lucene.util.BytesRef;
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

public class StringLongHexagonGridAggregationBuilder extends ValuesSourceAggregationBuilder<ValuesSource.Bytes, StringLongHexagonGridAggregationBuilder> {

    /**
     * Shared by CellValues to report documents whose encoding is too short for the requested
     * precision.
     */
    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");
    /**
     * Serves as both the parser name and the aggregation type returned by getType.
     */
    public static final String NAME = "StringLongHexagonGrid";
    private static final ObjectParser<StringLongHexagonGridAggregationBuilder, QueryParseContext> PARSER;

    static {
        PARSER = new ObjectParser<>(NAME);
        // Registers the shared field and missing options, without script or format, before the
        // hexagon-specific ones.
        ValuesSourceParserHelper.declareBytesFields(PARSER, false, false);
        // Parsed precision passes through precision(int), so it gets the same check against 31 as
        // a direct call.
        PARSER.declareInt(StringLongHexagonGridAggregationBuilder::precision, ElasticEsriGeoHashParams.FIELD_PRECISION);
        PARSER.declareInt(StringLongHexagonGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
        PARSER.declareInt(StringLongHexagonGridAggregationBuilder::shardSize, ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
        PARSER.declareString(StringLongHexagonGridAggregationBuilder::style, ElasticEsriGeoHashParams.FIELD_STYLE);
        PARSER.declareString(StringLongHexagonGridAggregationBuilder::srId, ElasticEsriGeoHashParams.FIELD_SR_ID);
    }

    public static StringLongHexagonGridAggregationBuilder parse(String aggregationName, QueryParseContext context) throws IOException {
        // Starts from a builder with only its name set, so any parameter absent from the request
        // keeps its default.
        return PARSER.parse(context.parser(), new StringLongHexagonGridAggregationBuilder(aggregationName), context);
    }

    /**
     * doXContentBody compares precision, size and shard size against these literal defaults, so
     * changing a default needs the matching change there.
     */
    private int precision = 5;
    private int requiredSize = 10000;
    /**
     * A negative value means innerBuild derives the shard size from the required size and the
     * shard count.
     */
    private int shardSize = -1;
    private String srId = "102100";
    private String style = "flatHexagon";

    /**
     *
     * @param name name
     */
    public StringLongHexagonGridAggregationBuilder(String name) {
        // Declares a bytes values source with a string value type, which matches the
        // ValuesSource.Bytes that CellIdSource wraps.
        super(name, ValuesSourceType.BYTES, ValueType.STRING);
    }

    /**
     *
     * @param in stream
     * @throws IOException Cant read the stream.
     */
    public StringLongHexagonGridAggregationBuilder(StreamInput in) throws IOException {
        // Reads the five parameters in the order innerWriteTo writes them; no validation runs
        // here, so innerBuild rechecks them.
        super(in, ValuesSourceType.BYTES, ValueType.STRING);
        precision = in.readVInt();
        requiredSize = in.readVInt();
        shardSize = in.readVInt();
        srId = in.readString();
        style = in.readString();
    }

    public StringLongHexagonGridAggregationBuilder spatialReference(SpatialReference spatialReference) {
        this.srId = GeometryUtils.getSrId(spatialReference, true);
        return this;
    }

    /**
     *
     * @param precision the input precision
     * @return this
     */
    public StringLongHexagonGridAggregationBuilder precision(int precision) {
        // Rejects a bad precision when it is set, not when the aggregation is built.
        ElasticEsriGeoHashUtils.checkPrecision(precision, 31);
        this.precision = precision;
        return this;
    }

    /**
     *
     * @param requiredSize the input required size
     * @return this
     */
    public StringLongHexagonGridAggregationBuilder size(int requiredSize) {
        // Not checked here; innerBuild rejects values of zero or below.
        this.requiredSize = requiredSize;
        return this;
    }

    /**
     *
     * @param style the hexagon style
     * @return this
     */
    public StringLongHexagonGridAggregationBuilder style(String style) {
        // Stored as text; innerBuild turns it into an orientation through
        // ElasticEsriGeoHashUtils.getOrientation.
        this.style = style;
        return this;
    }

    /**
     *
     * @param srId the spatial reference
     * @return this
     */
    public StringLongHexagonGridAggregationBuilder srId(String srId) {
        this.srId = srId;
        return this;
    }

    /**
     *
     * @param shardSize The number of buckets to return from each shard
     * @return this
     */
    public StringLongHexagonGridAggregationBuilder shardSize(int shardSize) {
        this.shardSize = shardSize;
        return this;
    }

    /**
     *
     * @return The shard size
     */
    public int shardSize() {
        return shardSize;
    }

    /**
     *
     * @return The required resulting size
     */
    public int size() {
        return requiredSize;
    }

    /**
     *
     * @return The precision
     */
    public int precision() {
        return precision;
    }

    @Override
    public String getType() {
        return NAME;
    }

    @Override
    protected final int innerHashCode() {
        // Covers the same five fields that innerEquals compares, keeping equal builders at equal
        // hashes.
        return Objects.hash(precision, requiredSize, shardSize, srId, style);
    }

    @Override
    protected final boolean innerEquals(Object obj) {
        StringLongHexagonGridAggregationBuilder other = (StringLongHexagonGridAggregationBuilder) obj;
        if (precision != other.precision) {
            return false;
        }
        if (requiredSize != other.requiredSize) {
            return false;
        }
        if (shardSize != other.shardSize) {
            return false;
        }
        if (!srId.equals(other.srId)) {
            return false;
        }
        if (!style.equals(other.style)) {
            return false;
        }
        return true;
    }

    @Override
    protected final void innerWriteTo(StreamOutput out) throws IOException {
        // Write order must stay in step with the stream constructor.
        out.writeVInt(precision);
        out.writeVInt(requiredSize);
        out.writeVInt(shardSize);
        out.writeString(srId);
        out.writeString(style);
    }

    @Override
    protected ValuesSourceAggregatorFactory<ValuesSource.Bytes, ?> innerBuild(SearchContext context,
            ValuesSourceConfig<ValuesSource.Bytes> config, AggregatorFactory<?> parent, AggregatorFactories.Builder subFactoriesBuilder)
            throws IOException {
        // Works on local copies so resolving defaults never changes the builder itself.
        int shardSize = this.shardSize;
        int requiredSize = this.requiredSize;
        int precision = this.precision;
        if (shardSize < 0) {
            // Use default heuristic to avoid any wrong-ranking caused by
            // distributed counting
            shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
        }
        // Runs after the default is resolved, so only explicit values of zero or less, or a zero
        // required size, fail here.
        if (requiredSize <= 0 || shardSize <= 0) {
            throw new ElasticsearchException("parameters [required_size] and [shard_size] must be >0 in (string-long) hexagon_grid aggregation [" + name + "].");
        }
        if (shardSize < requiredSize) {
            // Each shard returns at least as many buckets as the final result needs, e.g. size 100
            // with shard size 50 becomes 100.
            shardSize = requiredSize;
        }
        // Repeats the precision limit for builders read from a stream, which skip the setter
        // check.
        if (precision > 31) {
            throw new IllegalArgumentException("The requested precision (" + precision
                    + ") for hexagon aggregation using a long for a string type field exceeds the maximum valid one (" + 31 + ").");
        }
        // Resolves the spatial reference, precision and orientation together into the
        // TriangleHashInfo that every CellValues reads.
        TriangleHashInfo triangleHashInfo = new TriangleHashInfo(srId, precision, ElasticEsriGeoHashUtils.getOrientation(style));

        return new StringLongHexagonAggregatorFactory(name, config, triangleHashInfo, requiredSize, shardSize, context, parent, subFactoriesBuilder, metaData);
    }

    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Style and spatial reference are written whenever they are set, under the literal names
        // "style" and "sr".
        if (style != null) {
            builder.field("style", style);
        }
        if (srId != null) {
            builder.field("sr", srId);
        }
        // Precision, size and shard size are written only when they differ from their defaults.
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

    // decodes a document's triangle encoding and stores the matching hexagon cell as a single long value
    private static class CellValues extends SortingNumericDocValues {

        private SortedBinaryDocValues valuesSource;
        private TriangleHashInfo triangleHashInfo;

        protected CellValues(SortedBinaryDocValues valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        @Override
        public void setDocument(int docId) {
            // Positions the bytes source on the document before count and valueAt are read.
            valuesSource.setDocument(docId);
            // A document with fewer triangle codes than the precision gets no hexagon.
            resize(valuesSource.count() < triangleHashInfo.getPrecision() ? 0 : 1);
            // An empty document leaves count at zero, so it contributes no cell.
            if (count() == 0) {
                return;
            }
            // Takes the value at index precision - 1, e.g. precision 5 reads the fifth stored
            // encoding.
            BytesRef target = valuesSource.valueAt(triangleHashInfo.getPrecision() - 1);
            // A shorter encoding is logged and gets no cell.
            if (target.length < triangleHashInfo.getPrecision()) {
                LOGGER.error("The request precision " + triangleHashInfo.getPrecision()
                        + " exceeds triangle hash precision " + target.length + " for document with id " + docId);
                resize(0);
            } else {
                // Builds the string from the referenced byte slice using the platform default
                // charset.
                String triangleEncoding = new String(target.bytes, target.offset, target.length);
                Point2D point = ElasticTriangleHashUtils.decode(triangleEncoding, triangleHashInfo);
                // resize(1) above guarantees the slot at index 0 exists for the encoded cell id.
                values[0] = HexagonHashUtils.encode2Long(triangleHashInfo.getSpatialReferenceId(), point, triangleHashInfo.getPrecision(),
                        triangleHashInfo.getOrientation());
            }
            // Sorting keeps the values ordered as sorted numeric doc values require, even when
            // only one value or none is present.
            sort();
        }

    }
    // a numeric value source exposing hexagon cell ids derived from triangle encodings.
    static class CellIdSource extends ValuesSource.Numeric {

        /**
         * Bytes source read per segment to get each document's triangle encodings.
         */
        private final ValuesSource.Bytes valuesSource;
        private final TriangleHashInfo triangleHashInfo;

        /**
         *
         * @param valuesSource the given values 
         * @param triangleHashInfo the tghiven triangle hash info
         */
        public CellIdSource(ValuesSource.Bytes valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        @Override
        public boolean isFloatingPoint() {
            // Cell ids are whole longs, so consumers read them through longValues.
            return false;
        }

        @Override
        public SortedNumericDocValues longValues(LeafReaderContext ctx) {
            try {
                // A fresh CellValues wraps each segment's bytes values, sharing the same
                // TriangleHashInfo.
                return new CellValues(valuesSource.bytesValues(ctx), triangleHashInfo);
            } catch (IOException ex) {
                // longValues declares no checked exception, so a read failure is rethrown
                // unchecked.
                throw new UncheckedIOException("Error in getting triangle encoding.", ex);
            }
        }

        @Override
        public SortedNumericDoubleValues doubleValues(LeafReaderContext ctx) {
            // Only long cell ids are offered; asking for doubles fails.
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
            // Raw bytes are not exposed through this source; asking for them fails.
            throw new UnsupportedOperationException();
        }
    }

}
