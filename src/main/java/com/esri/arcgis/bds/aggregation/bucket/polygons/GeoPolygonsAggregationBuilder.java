/*
 * Builds the request side of a geo_point bucket aggregation that groups documents by the ID of the
 * polygon found for each document's point. Settings arrive through the static parser or the fluent
 * setters, move between nodes through the stream constructor and innerWriteTo, and are echoed back
 * by doXContentBody. innerBuild then resolves the shard size and hands the index name and default
 * category to GeoPolygonsAggregatorFactory. Parsing also calls GeoPolygonIndexLoader with the
 * connection and polygon-index settings, so loading happens at parse time, ahead of innerBuild.
 * The nested CellValues and CellIdSource turn each document's geo point into the polygon ID bytes
 * that the aggregator buckets on.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRefBuilder;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.fielddata.MultiGeoPointValues;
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

public class GeoPolygonsAggregationBuilder extends ValuesSourceAggregationBuilder<ValuesSource.GeoPoint, GeoPolygonsAggregationBuilder> {
    public static final String NAME = "GeoPolygons";

    /**
     * Shared parser that fills a fresh builder for each request; each declared key calls the
     * matching setter, so the setters' range checks also apply to parsed JSON.
     */
    private static final ObjectParser<GeoPolygonsAggregationBuilder, QueryParseContext> PARSER;

    static {
        PARSER = new ObjectParser<>("LongTriangleGrid");
        // Registers the common value-source keys for a geo-point field; the two flags turn off
        // script and format support.
        ValuesSourceParserHelper.declareGeoFields(PARSER, false, false);

        PARSER.declareInt(GeoPolygonsAggregationBuilder::size, GeoPolygonsParams.FIELD_SIZE);

        PARSER.declareInt(GeoPolygonsAggregationBuilder::shardSize, GeoPolygonsParams.FIELD_SHARD_SIZE);

        PARSER.declareInt(GeoPolygonsAggregationBuilder::tcpPort, GeoPolygonsParams.TCP_PORT_NUMBER);

        PARSER.declareString(GeoPolygonsAggregationBuilder::clusterName, GeoPolygonsParams.CLUSTER_NAME);

        PARSER.declareString(GeoPolygonsAggregationBuilder::polygonIndex, GeoPolygonsParams.FIELD_POLYGON_INDEX_NAME);

        PARSER.declareString(GeoPolygonsAggregationBuilder::polygonType, GeoPolygonsParams.FIELD_POLYGON_TYPE_NAME);

        PARSER.declareString(GeoPolygonsAggregationBuilder::polygonIdField, GeoPolygonsParams.FIELD_POLYGON_ID_FIELD_NAME);

        PARSER.declareString(GeoPolygonsAggregationBuilder::polygonShapeField, GeoPolygonsParams.FIELD_POLYGON_SHAPE_FIELD_NAME);
    }

    /**
     * Loading runs only after parsing completes, so the map sees every parsed setting; a builder
     * made by the stream constructor or the setters never goes through this step.
     */
    public static GeoPolygonsAggregationBuilder parse(String aggregationName, QueryParseContext context) throws IOException {
        GeoPolygonsAggregationBuilder builder = PARSER.parse(context.parser(), new GeoPolygonsAggregationBuilder(aggregationName), context);
        loadPolygonIndexFeatures(builder);
        return builder;
    }

    /**
     * Collects the options the polygon loader reads into one map keyed by the parameter
     * ParseFields. Size, caching time and tree height come from GeoPolygonsParams defaults, while
     * port, cluster name and the four polygon settings come from the builder, so any of those
     * strings can be null if the request omitted them.
     */
    private static void loadPolygonIndexFeatures(GeoPolygonsAggregationBuilder builder) {
        Map<ParseField, Object> allOptions = new HashMap<>();
        allOptions.put(GeoPolygonsParams.FIELD_SIZE, GeoPolygonsParams.DEFAULT_MAX_NUM_CELLS);
        allOptions.put(GeoPolygonsParams.FIELD_CACHING_TIME_NAME, GeoPolygonsParams.DEFAULT_CACHING_TIME);
        allOptions.put(GeoPolygonsParams.FIELD_IN_MEMORY_INDEX_TREE_HEIGHT_NAME, GeoPolygonsParams.DEFAULT_IN_MEMORY_INDEX_TREE_HEIGHT);
        allOptions.put(GeoPolygonsParams.TCP_PORT_NUMBER, builder.tcpPort);
        allOptions.put(GeoPolygonsParams.CLUSTER_NAME, builder.clusterName);
        allOptions.put(GeoPolygonsParams.FIELD_POLYGON_ID_FIELD_NAME, builder.polygonIdField);
        allOptions.put(GeoPolygonsParams.FIELD_POLYGON_INDEX_NAME, builder.polygonIndex);
        allOptions.put(GeoPolygonsParams.FIELD_POLYGON_TYPE_NAME, builder.polygonType);
        allOptions.put(GeoPolygonsParams.FIELD_POLYGON_SHAPE_FIELD_NAME, builder.polygonShapeField);
        GeoPolygonIndexLoader.loadPolygonIndexFeatures(allOptions);
    }

    /**
     * Has no setter, is not serialized and is not part of equality; it is only passed to the
     * factory in innerBuild.
     */
    private String defaultCategoryName = GeoPolygonsParams.DEFAULT_CATEGORY_NAME;

    private int requiredSize = GeoPolygonsParams.DEFAULT_MAX_NUM_CELLS;

    /**
     * -1 marks the value as unset: the setter rejects anything below 1, so only the default can be
     * negative, and innerBuild and doXContentBody both test for it.
     */
    private int shardSize = -1;
    /**
     * Feeds only the polygon loader at parse time; this and clusterName are not written to the
     * stream, so a builder read from another node holds their defaults.
     */
    private int tcpPort = 9300;
    private String clusterName = "elasticsearch";
    private String polygonIndex;
    private String polygonType;
    private String polygonIdField;
    private String polygonShapeField;

    public GeoPolygonsAggregationBuilder(String name) {
        super(name, ValuesSourceType.GEOPOINT, ValueType.GEOPOINT);
    }

    /**
     * Reads fields in exactly the order innerWriteTo writes them; changing one side without the
     * other would misalign the stream.
     */
    public GeoPolygonsAggregationBuilder(StreamInput in) throws IOException {
        super(in, ValuesSourceType.GEOPOINT, ValueType.GEOPOINT);
        requiredSize = in.readVInt();
        shardSize = in.readVInt();
        polygonIndex = in.readOptionalString();
        polygonType = in.readOptionalString();
        polygonIdField = in.readOptionalString();
        polygonShapeField = in.readOptionalString();
    }

    /**
     * The four polygon fields are optional in the stream, so a builder with one unset can still
     * be serialized.
     */
    @Override
    protected void innerWriteTo(StreamOutput out) throws IOException {
        out.writeVInt(requiredSize);
        out.writeVInt(shardSize);
        out.writeOptionalString(polygonIndex);
        out.writeOptionalString(polygonType);
        out.writeOptionalString(polygonIdField);
        out.writeOptionalString(polygonShapeField);
    }

    /**
     * Rejects zero and negatives, as size and shardSize do; the message names the aggregation so a
     * bad request can be located.
     */
    public GeoPolygonsAggregationBuilder tcpPort(int tcpPort) {
        if (tcpPort <= 0) {
            throw new IllegalArgumentException(
                    "[tcpPort] must be greater than 0. Found [" + tcpPort + "] in [" + name + "]");
        }
        this.tcpPort = tcpPort;
        return this;
    }

    public GeoPolygonsAggregationBuilder clusterName(String clusterName) {
        this.clusterName = clusterName;
        return this;
    }

    public GeoPolygonsAggregationBuilder size(int requiredSize) {
        if (requiredSize <= 0) {
            throw new IllegalArgumentException(
                    "[size] must be greater than 0. Found [" + requiredSize + "] in [" + name + "]");
        }
        this.requiredSize = requiredSize;
        return this;
    }

    public GeoPolygonsAggregationBuilder shardSize(int shardSize) {
        if (shardSize <= 0) {
            throw new IllegalArgumentException(
                    "[shardSize] must be greater than 0. Found [" + shardSize + "] in [" + name + "]");
        }
        this.shardSize = shardSize;
        return this;
    }

    /**
     * No validation here or in the other polygon setters; null is accepted and treated as unset by
     * the stream and by doXContentBody.
     */
    public GeoPolygonsAggregationBuilder polygonIndex(String polygonIndex) {
        this.polygonIndex = polygonIndex;
        return this;
    }

    public GeoPolygonsAggregationBuilder polygonType(String polygonType) {
        this.polygonType = polygonType;
        return this;
    }

    public GeoPolygonsAggregationBuilder polygonIdField(String polygonIdField) {
        this.polygonIdField = polygonIdField;
        return this;
    }

    public GeoPolygonsAggregationBuilder polygonShapeField(String polygonShapeField) {
        this.polygonShapeField = polygonShapeField;
        return this;
    }

    @Override
    protected ValuesSourceAggregatorFactory<ValuesSource.GeoPoint, ?> innerBuild(SearchContext context,
                                                                                 ValuesSourceConfig<ValuesSource.GeoPoint> config, AggregatorFactory<?> parent,
                                                                                 AggregatorFactories.Builder subFactoriesBuilder) throws IOException {
        // Works on local copies so the heuristic and the clamp below leave the builder untouched,
        // keeping equals, hashCode and the XContent output matching the request.
        int shardSize = this.shardSize;

        int requiredSize = this.requiredSize;

        if (shardSize < 0) {
            // Use default heuristic to avoid any wrong-ranking caused by
            // distributed counting
            shardSize = BucketUtils.suggestShardSideQueueSize(requiredSize, context.numberOfShards());
        }

        // Guards values that bypassed the setters, such as ones read from the stream or produced
        // by the heuristic.
        if (requiredSize <= 0 || shardSize <= 0) {
            throw new ElasticsearchException(
                    "parameters [required_size] and [shard_size] must be >0 in geohash_grid aggregation [" + name + "].");
        }

        // A shard must return at least as many buckets as the final result asks for; e.g. size 10
        // with shard_size 4 is raised to 10.
        if (shardSize < requiredSize) {
            shardSize = requiredSize;
        }

        // Of the polygon settings only the index name reaches the factory; the type, ID and shape
        // field names are not passed here.
        return new GeoPolygonsAggregatorFactory(name, config, requiredSize, shardSize, polygonIndex, defaultCategoryName, context,
                parent, subFactoriesBuilder, metaData);
    }

    /**
     * Writes only settings that differ from their unset state, so a default request renders
     * without size or shard_size; tcpPort and clusterName are never written.
     */
    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        if (requiredSize != GeoPolygonsParams.DEFAULT_MAX_NUM_CELLS) {
            builder.field(GeoPolygonsParams.FIELD_SIZE.getPreferredName(), requiredSize);
        }

        if (shardSize > -1) {
            builder.field(GeoPolygonsParams.FIELD_SHARD_SIZE.getPreferredName(), shardSize);
        }
        if (polygonIndex != null) {
            builder.field(GeoPolygonsParams.FIELD_POLYGON_INDEX_NAME.getPreferredName(), polygonIndex);
        }
        if (polygonType != null) {
            builder.field(GeoPolygonsParams.FIELD_POLYGON_TYPE_NAME.getPreferredName(), polygonType);
        }
        if (polygonIdField != null) {
            builder.field(GeoPolygonsParams.FIELD_POLYGON_ID_FIELD_NAME.getPreferredName(), polygonIdField);
        }
        if (polygonShapeField != null) {
            builder.field(GeoPolygonsParams.FIELD_POLYGON_SHAPE_FIELD_NAME.getPreferredName(), polygonShapeField);
        }
        return builder;
    }

    public int size() {
        return requiredSize;
    }

    /**
     * Unset polygon fields compare equal, as hashing treats them.
     */
    @Override
    protected boolean innerEquals(Object obj) {
        GeoPolygonsAggregationBuilder other = (GeoPolygonsAggregationBuilder) obj;
        return requiredSize == other.requiredSize && shardSize == other.shardSize
                && Objects.equals(polygonIdField, other.polygonIdField)
                && Objects.equals(polygonIndex, other.polygonIndex)
                && Objects.equals(polygonShapeField, other.polygonShapeField)
                && Objects.equals(polygonType, other.polygonType);
    }


    @Override
    protected int innerHashCode() {
        // Hashes the same six fields innerEquals compares, keeping the two consistent;
        // Objects.hash accepts the nulls of unset polygon fields.
        return Objects.hash(requiredSize, shardSize, polygonIndex, polygonType, polygonIdField, polygonShapeField);
    }

    @Override
    public String getType() {
        return NAME;
    }

    /**
     * Per-segment doc values that replace a document's geo points with at most one value: the
     * UTF-8 ID of the polygon found for its first point. The inherited count and values fields
     * carry the result to the caller after setDocument.
     */
    private static class CellValues extends SortingBinaryDocValues {
        private MultiGeoPointValues geoValues;
        private String indexName;
        private String defaultCategoryName;

        protected CellValues(MultiGeoPointValues geoValues, String indexName, String defaultCategoryName) {
            this.geoValues = geoValues;
            this.indexName = indexName;
            this.defaultCategoryName = defaultCategoryName;
        }

        @Override
        public void setDocument(int docId) {
            // The geo values must be positioned on the document before count and valueAt are read.
            geoValues.setDocument(docId);
            // Only the first point of a multi-valued field is used; a document with no points
            // gets no value.
            count = Math.min(geoValues.count(), 1);
            if (count == 0) {
                return;
            }
            org.elasticsearch.common.geo.GeoPoint target = geoValues.valueAt(0);

            String name =
                    GeoPolygonsCache.getContainingPolygonID(indexName, target.getLat(), target.getLon(), defaultCategoryName);

            BytesRefBuilder bytesRefBuilder = new BytesRefBuilder();
            // UTF-8, as the aggregator decodes it.
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            bytesRefBuilder.copyBytes(nameBytes, 0, nameBytes.length);
            // A new builder per document replaces slot 0, so no bytes from the previous document
            // carry over.
            values[0] = bytesRefBuilder;
            // With count at 1 there is nothing to reorder, but the call keeps the sorted-values
            // contract of SortingBinaryDocValues.
            sort();
        }
    }

    /**
     * Adapts a geo-point values source into a bytes values source, creating a fresh CellValues for
     * each segment so a bytes-keyed aggregator such as GeoPolygonsAggregator can bucket on polygon
     * IDs.
     */
    static class CellIdSource extends ValuesSource.Bytes {
        private final ValuesSource.GeoPoint valuesSource;
        private final String indexName;
        private final String defaultCategoryName;

        public CellIdSource(ValuesSource.GeoPoint valuesSource, String indexName, String defaultCategoryName) {
            this.valuesSource = valuesSource;
            this.indexName = indexName;
            this.defaultCategoryName = defaultCategoryName;
        }

        @Override
        public SortedBinaryDocValues bytesValues(LeafReaderContext ctx) {
            return new CellValues(valuesSource.geoPointValues(ctx), indexName, defaultCategoryName);
        }
    }

}
