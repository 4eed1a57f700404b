/*
 * Rebuilds the long-keyed hexagon grid result on the client side from the XContent that
 * LongInternalHexagonGrid renders. fromXContent runs the shared PARSER, which reads the standard
 * multi-bucket fields and hands each bucket to ParsedBucket.fromXContent; it then sets the name
 * given by the caller. Keys come back as text such as "3:7:5", not as the packed long that the
 * internal bucket exposes.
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
 * Class ParsedLongHexagonGrid is the parsed form of the long hexagon grid aggregation, read back from XContent.
 * */
public class ParsedLongHexagonGrid extends ParsedMultiBucketAggregation<ParsedLongHexagonGrid.ParsedBucket>
        implements HexagonGrid {

    @Override
    public String getType() {
        return LongHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public List<? extends HexagonGrid.Bucket> getBuckets() {
        return buckets;
    }

    /**
     * The true flag makes parsing lenient, so unknown fields are skipped instead of failing.
     */
    private static ObjectParser<ParsedLongHexagonGrid, Void> PARSER = new ObjectParser<>(
        ParsedLongHexagonGrid.class.getSimpleName(), true, ParsedLongHexagonGrid::new);

    static {
        // The same bucket parser is passed for both the keyed and the unkeyed bucket layouts.
        declareMultiBucketAggregationFields(PARSER, ParsedLongHexagonGrid.ParsedBucket::fromXContent,
            ParsedLongHexagonGrid.ParsedBucket::fromXContent);
    }

    public static ParsedLongHexagonGrid fromXContent(XContentParser parser, String name) throws IOException {
        // The context is null because the parser's context type is Void.
        ParsedLongHexagonGrid aggregation = PARSER.parse(parser, null);
        aggregation.setName(name);
        return aggregation;
    }

    public static class ParsedBucket extends ParsedMultiBucketAggregation.ParsedBucket implements HexagonGrid.Bucket {

        /**
         * The key text as received. It is null when the key value is a JSON null, since textOrNull
         * is used.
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

        static ParsedLongHexagonGrid.ParsedBucket fromXContent(XContentParser parser) throws IOException {
            // The false argument reads buckets as unkeyed, and the lambda stores the key field's
            // text.
            return parseXContent(parser, false, ParsedLongHexagonGrid.ParsedBucket::new,
                    (p, bucket) -> bucket.hexagonCode = p.textOrNull());
        }
    }

}
