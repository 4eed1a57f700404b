/*
 * Defines a values-source aggregation that groups documents by hexagon cell: it reads each
 * document's triangle codes as bytes and turns the code at the requested precision into one
 * hexagon code. A request body goes through the static PARSER into the fluent setters. The five
 * settings travel between nodes through innerWriteTo and the StreamInput constructor, which must
 * keep the same field order. innerBuild settles the shard size and packs precision, srId and the
 * orientation derived from style into a TriangleHashInfo for StringHexagonGridAggregatorFactory,
 * while CellIdSource and CellValues carry the per-document triangle-to-hexagon conversion.
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import com.esri.arcgis.bds.aggregation.esrigeohash.ElasticEsriGeoHashParams;
import com.esri.arcgis.bds.aggregation.esrigeohash.EsriGeoHash;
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
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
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

public class StringHexagonGridAggregationBuilder extends ValuesSourceAggregationBuilder<ValuesSource.Bytes, StringHexagonGridAggregationBuilder> {

    /**
     * Shared with the nested CellValues, which logs documents whose codes cannot be turned into a
     * hexagon.
     */
    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");

    public static final String NAME = "StringHexagonGrid";

    private final static  ObjectParser<StringHexagonGridAggregationBuilder,  QueryParseContext> PARSER;

    public static StringHexagonGridAggregationBuilder parse(String aggregationName, QueryParseContext context) throws IOException{
        return PARSER.parse(context.parser(), new StringHexagonGridAggregationBuilder(aggregationName), context);
    }

    static {
        PARSER = new ObjectParser<>(StringHexagonGridAggregationBuilder.NAME);
        // Precision is parsed through its setter and so passes
        // ElasticEsriGeoHashUtils.checkPrecision. Size and shard_size are only checked later, in
        // innerBuild.
        ValuesSourceParserHelper.declareBytesFields(PARSER, false, false);
        PARSER.declareInt(StringHexagonGridAggregationBuilder::precision, ElasticEsriGeoHashParams.FIELD_PRECISION);
        PARSER.declareInt(StringHexagonGridAggregationBuilder::size, ElasticEsriGeoHashParams.FIELD_SIZE);
        PARSER.declareInt(StringHexagonGridAggregationBuilder::shardSize, ElasticEsriGeoHashParams.FIELD_SHARD_SIZE);
        PARSER.declareString(StringHexagonGridAggregationBuilder::style, ElasticEsriGeoHashParams.FIELD_STYLE);
        PARSER.declareString(StringHexagonGridAggregationBuilder::srId, ElasticEsriGeoHashParams.FIELD_SR_ID);
    }

    /**
     * These defaults are repeated as literals in doXContentBody to leave unchanged values out, so
     * a change here must be matched there. A shardSize of -1 means no value was given, and
     * innerBuild then derives one.
     */
    private int precision = 5;
    private int requiredSize = 10000;
    private int shardSize = -1;
    private String srId = "102100";
    private String style = "flatHexagon";

    public StringHexagonGridAggregationBuilder(String name){
        super(name, ValuesSourceType.BYTES, ValueType.STRING);
    }

    public StringHexagonGridAggregationBuilder(StreamInput in) throws IOException{
        super(in, ValuesSourceType.BYTES, ValueType.STRING);
        // Reads in exactly the order innerWriteTo writes (precision, size, shard size, srId,
        // style); reordering either side corrupts the other.
        precision = in.readVInt();
        requiredSize = in.readVInt();
        shardSize = in.readVInt();
        srId = in.readString();
        style = in.readString();
    }

    /**
     * Set the spatial reference of the triangle grid.
     * @param spatialReference
     * @return
     */
    public StringHexagonGridAggregationBuilder spatialReference(SpatialReference spatialReference) {
        // Replaces any srId set before; whichever of this and srId(String) runs last decides the
        // value.
        srId = GeometryUtils.getSrId(spatialReference, true);
        return this;
    }
    public StringHexagonGridAggregationBuilder style(String style){
        this.style = style;
        return this;
    }
    public StringHexagonGridAggregationBuilder srId(String srId){
        this.srId = srId;
        return this;
    }

    /**
     * Set the precision to use for the hash.
     *
     * @param precision Level of encoding precision of the hash.
     * @return This builder object for chaining.
     */
    public StringHexagonGridAggregationBuilder precision(int precision) {

        // The check runs before the assignment, so if checkPrecision throws, the previous
        // precision stays in place.
        ElasticEsriGeoHashUtils.checkPrecision(precision);
        this.precision = precision;
        return this;
    }

    /**
     * Set the maximum number of cells of the grid.
     *
     * @param requiredSize The maximum number of cells.
     * @return This builder object for chaining.
     */
    public StringHexagonGridAggregationBuilder size(int requiredSize) {
        // Not validated here; a value of 0 or less is rejected only when innerBuild runs.
        this.requiredSize = requiredSize;
        return this;
    }

    /**
     * Set the number of cells to use for calculating results of the grid.
     *
     * @param shardSize The number of cells.
     * @return This builder object for chaining.
     */
    public StringHexagonGridAggregationBuilder shardSize(int shardSize) {
        this.shardSize = shardSize;
        return this;
    }

    /**
     * Get the user-specified number of cells to use
     * when computing results of this aggregation.
     * <p>
     * If no cells number was specified,
     * then -1 will be returned here.
     */
    public int shardSize() {
        return shardSize;
    }

    /**
     * Get the maximum number of cells for this
     * aggregation.
     */
    public int size() {
        return requiredSize;
    }

    /**
     * Get the precision currently associated with this
     * aggregation.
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
        // Hashes the same five fields that innerEquals compares, so builders that are equal also
        // hash equally.
        return Objects.hash(precision, requiredSize, shardSize, srId, style);
    }

    @Override
    //compare another instance of the same class
    protected final boolean innerEquals(Object obj) {
        // srId and style are compared by value with equals, which requires both to be non-null on
        // this instance.
        StringHexagonGridAggregationBuilder other = (StringHexagonGridAggregationBuilder) obj;
        if (precision != other.precision) {
            return false;
        }
        if (requiredSize != other.requiredSize) {
            return false;
        }
        if (shardSize != other.shardSize) {
            return false;
        }
        if (!srId.equals(other.srId)){
            return false;
        }
        if (!style.equals(other.style)){
            return false;
        }
        return true;
    }

    @Override
    protected final void innerWriteTo(StreamOutput out) throws IOException {
        // Written as variable-length ints; shardSize may still be -1 here when it was never set.
        out.writeVInt(precision);
        out.writeVInt(requiredSize);
        out.writeVInt(shardSize);
        out.writeString(srId);
        out.writeString(style);
    }

    @Override
    protected ValuesSourceAggregatorFactory<ValuesSource.Bytes, ?> innerBuild(SearchContext context, ValuesSourceConfig<ValuesSource.Bytes> config, AggregatorFactory<?> parent,
            AggregatorFactories.Builder subFactoriesBuilder) throws IOException {
        // Works on local copies, so building a factory never changes the builder's own settings,
        // which also feed equality and serialization.
        int shardSize = this.shardSize;
        int requiredSize = this.requiredSize;

        // A negative shard size means unset, so a queue size is derived from requiredSize and the
        // number of shards in the search context.
        if (shardSize < 0) {
            //Use default heuristic to avoid any wrong-ranking caused by
            //distributed counting from where bucket_count > shard_size
            shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());

        }

        // Example: size 0 fails here even when the shard size was derived, and an explicit
        // shard_size of 0 fails as well.
        if (requiredSize <=0 || shardSize <= 0){
            throw new ElasticsearchException(
                    "parameters [required_size] and [shard_size] must be >0 in geohash_grid aggregation [" + name + "].");
        }

        // shard_size cannot be smaller than size as we need to at least fetch <size> entries from every shards in order to return <size>
        if (shardSize < requiredSize){
            // Example: size 100 with shard_size 50 becomes shard size 100, while size 100 with
            // shard_size 300 keeps 300.
            shardSize = requiredSize;
        }

        // The style string becomes an orientation only here, through
        // ElasticEsriGeoHashUtils.getOrientation, and it goes into one TriangleHashInfo together
        // with srId and precision.
        return new StringHexagonGridAggregatorFactory(name, config, new TriangleHashInfo(srId, precision, ElasticEsriGeoHashUtils.getOrientation(style)), requiredSize, shardSize,
                context, parent, subFactoriesBuilder, metaData);
    }

    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // srId and style are written whenever they are set. The numeric settings appear only when
        // they differ from their field defaults: precision 5 is omitted and 6 is written.
        if (srId != null) {
            builder.field("sr", srId);
        }
        if (style != null){
            builder.field("style", style);
        }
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
     * Wraps one segment's triangle-code values and exposes at most one hexagon code per document.
     * A document's source values are read as one code per level, so the code for precision p is
     * taken from index p - 1.
     */
    private static class CellValues extends SortingBinaryDocValues {

        private SortedBinaryDocValues valuesSource;
        private TriangleHashInfo triangleHashInfo;

        protected CellValues(SortedBinaryDocValues valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        // Converts the triangle code at the requested precision into a single hexagon code
        @Override
        public void setDocument(int docId) {
            valuesSource.setDocument(docId);
            // A document with fewer triangle codes than the precision gets no hexagon.
            count = 0;
            if (valuesSource.count() < triangleHashInfo.getPrecision()) {
                return;
            }
            // Example: precision 5 reads the fifth value, at index 4, which the count check above
            // guarantees exists.
            BytesRef target = valuesSource.valueAt(triangleHashInfo.getPrecision() - 1);
            BytesRefBuilder bytesRefBuilder = new BytesRefBuilder();
            // The chosen code must be at least precision bytes long. A shorter code is logged, and
            // the document is left without a hexagon.
            if (target.length < triangleHashInfo.getPrecision()) {
                LOGGER.error("The request precision " + triangleHashInfo.getPrecision() +
                        " exceeds triangle hash precision " + target.length + " for document with id " + docId);
                // When the precision is too fine, count stays 0 on this path, so the value placed
                // below is not read.
                bytesRefBuilder.copyBytes(EsriGeoHash.ONE_BYTE, 0, EsriGeoHash.ONE_BYTE.length);
            } else {
                // count is set before grow() so that the values array is sized to hold the single
                // hexagon code.
                count = 1;
                grow();

                // The bytes become a String through the platform default charset, and the hexagon
                // code's getBytes below uses the same charset.
                String triangleEncoding = new String(target.bytes, target.offset, target.length);
                // The triangle code is decoded to a point, and that point is re-encoded as a
                // hexagon code in the same spatial reference, precision and orientation.
                Point2D point = ElasticTriangleHashUtils.decode(triangleEncoding, triangleHashInfo);
                String hexagonEncoding = HexagonHashUtils.encode2String(triangleHashInfo.getSpatialReferenceId(), point, triangleHashInfo.getPrecision(), triangleHashInfo.getOrientation());

                bytesRefBuilder.copyBytes(hexagonEncoding.getBytes(),0 ,hexagonEncoding.length());

                // An empty hexagon code is logged and replaced by the EsriGeoHash.ONE_BYTE
                // constant, so the document still falls into a bucket.
                if (hexagonEncoding.equals("")) {
                    LOGGER.error(count + " ERROR: hexagon encoding is empty! triangle code: " + triangleEncoding + " orientation: " + triangleHashInfo.getOrientation() + " precision: " + triangleHashInfo.getPrecision() + " point x: " + point.x + " y: " + point.y);
                    bytesRefBuilder.copyBytes(EsriGeoHash.ONE_BYTE, 0, EsriGeoHash.ONE_BYTE.length);
                } else {
                    bytesRefBuilder.copyBytes(hexagonEncoding.getBytes(),0 ,hexagonEncoding.length());
                }
            }
            // Reached on every path past the count check; with count 0 the stored value is never
            // read. sort() orders the first count values, which here are at most one.
            values[0] = bytesRefBuilder;
            sort();
        }
    }

    /**
     * Presents CellValues as a Bytes values source, so a bucket aggregator can hash the hexagon
     * codes as plain byte keys.
     */
    static class CellIdSource extends ValuesSource.Bytes {
        private final ValuesSource.Bytes valuesSource;
        private final TriangleHashInfo triangleHashInfo;

        public CellIdSource(ValuesSource.Bytes valuesSource, TriangleHashInfo triangleHashInfo) {
            this.valuesSource = valuesSource;
            this.triangleHashInfo = triangleHashInfo;
        }

        @Override
        public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
            try {

                // A new CellValues is made for each segment. This override declares no checked
                // exception, so an IOException from the wrapped source is rethrown unchecked.
                return new CellValues(valuesSource.bytesValues(ctx), triangleHashInfo);
            } catch (IOException ex) {
                throw new UncheckedIOException("Error in getting triangle encoding.", ex);
            }
        }
    }
}
