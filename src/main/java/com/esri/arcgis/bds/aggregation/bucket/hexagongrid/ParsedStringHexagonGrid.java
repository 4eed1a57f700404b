/*
 * Rebuilds the string-keyed hexagon grid result on the client side from its XContent form. getType
 * reports the string builder's NAME, which ties this class to that aggregation type. fromXContent
 * runs the lenient shared PARSER, which reads the standard multi-bucket fields and delegates each
 * bucket to ParsedBucket.fromXContent; it then applies the name given by the caller. Each bucket
 * keeps its key only as text.
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import com.esri.arcgis.bds.aggregation.bucket.HexagonGrid;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.ParsedMultiBucketAggregation;

/**
 * Class ParsedStringHexagonGrid is the parsed form of the string hexagon grid aggregation, read back from XContent.
 * */
public class ParsedStringHexagonGrid extends ParsedMultiBucketAggregation<ParsedStringHexagonGrid.ParsedBucket>
        implements HexagonGrid {

    @Override
    public String getType() {
        return StringHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public List<? extends HexagonGrid.Bucket> getBuckets() {
        return buckets;
    }

    /**
     * The true flag lets the parser skip unknown fields instead of rejecting them.
     */
    private static ObjectParser<ParsedStringHexagonGrid, Void> PARSER = new ObjectParser<>(
        ParsedStringHexagonGrid.class.getSimpleName(), true, ParsedStringHexagonGrid::new);

    static {
        // One bucket parser serves both the keyed and the unkeyed bucket layouts.
        declareMultiBucketAggregationFields(PARSER, ParsedStringHexagonGrid.ParsedBucket::fromXContent,
            ParsedStringHexagonGrid.ParsedBucket::fromXContent);
    }

    public static ParsedStringHexagonGrid fromXContent(XContentParser parser, String name) throws IOException {
        // A null context is passed, matching the parser's Void context type.
        ParsedStringHexagonGrid aggregation = PARSER.parse(parser, null);
        aggregation.setName(name);
        return aggregation;
    }

    public static class ParsedBucket extends ParsedMultiBucketAggregation.ParsedBucket implements HexagonGrid.Bucket {

        /**
         * The key exactly as read. textOrNull leaves it null when the key is a JSON null.
         */
        private String hexagonCode;

        @Override
        public String getKeyAsString() {
            return hexagonCode;
        }

        @Override
        public Object getKey() {
            return hexagonCode;
        }

        @Override
        protected XContentBuilder keyToXContent(XContentBuilder builder) throws IOException {
            return builder.field(Aggregation.CommonFields.KEY.getPreferredName(), hexagonCode);
        }

        static ParsedStringHexagonGrid.ParsedBucket fromXContent(XContentParser parser) throws IOException {
            // Buckets are read as unkeyed (false), and the lambda captures the key field's text
            // into hexagonCode.
            return parseXContent(parser, false, ParsedStringHexagonGrid.ParsedBucket::new,
                    (p, bucket) -> bucket.hexagonCode = p.textOrNull());
        }
    }

}
