/*
 * Rebuilds a hexagon grid aggregation result from its XContent form, and exposes each bucket's
 * hexagon code as its key. fromXContent runs the shared static PARSER. The parser creates an empty
 * instance and fills its bucket list through ParsedBucket.fromXContent. The aggregation name is
 * not part of the parsed body, so it is set afterwards.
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

public class ParsedStringLongHexagonGrid extends ParsedMultiBucketAggregation<ParsedStringLongHexagonGrid.ParsedBucket> implements HexagonGrid {

    //hexagon 聚合结果的 type 为 StringLongHexagonGrid

    @Override
    public String getType() {
        return StringLongHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public List<? extends HexagonGrid.Bucket> getBuckets() {
        return buckets;
    }

    /**
     * Built once for the class. The true flag makes it skip unknown fields instead of failing, so
     * extra fields in a response do not break parsing.
     */
    private static ObjectParser<ParsedStringLongHexagonGrid,Void> PARSER =
            new ObjectParser<>(ParsedStringLongHexagonGrid.class.getSimpleName(), true, ParsedStringLongHexagonGrid::new);

    static {
        // The same bucket parser serves both the array form and the keyed-object form of the
        // buckets field.
        declareMultiBucketAggregationFields(PARSER,
                parser -> ParsedStringLongHexagonGrid.ParsedBucket.fromXContent(parser),
                parser -> ParsedStringLongHexagonGrid.ParsedBucket.fromXContent(parser));
    }

    public static ParsedStringLongHexagonGrid fromXContent(XContentParser parser, String name) throws IOException{
        ParsedStringLongHexagonGrid aggregation = PARSER.parse(parser, null);
        aggregation.setName(name);
        return aggregation;
    }

    public static class ParsedBucket extends ParsedMultiBucketAggregation.ParsedBucket implements HexagonGrid.Bucket{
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

        static ParsedStringLongHexagonGrid.ParsedBucket fromXContent(XContentParser parser) throws IOException {
           // The false argument parses the bucket as unkeyed. The lambda runs for the key field
           // and stores its text, or null when the key token is null, and both getKey and
           // getKeyAsString return that same string.
           return parseXContent(parser, false, ParsedStringLongHexagonGrid.ParsedBucket::new, (p, bucket) -> {
             bucket.hexagonCode = p.textOrNull();
           });
        }
    }
}
