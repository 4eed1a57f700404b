/*
 * Client-side form of a LongSquareGrid result read back from XContent. fromXContent lets PARSER
 * build the object, filling buckets through ParsedBucket.fromXContent, and then sets the name,
 * which the body itself does not carry. Each bucket keeps its key as text, and that text serves as
 * both key and key string.
 */
package com.esri.arcgis.bds.aggregation.bucket.squaregrid;

import com.esri.arcgis.bds.aggregation.bucket.SquareGrid;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.ParsedMultiBucketAggregation;

/**
 * Representation of aggregation result.
 */
public class ParsedLongSquareGrid
    extends ParsedMultiBucketAggregation<ParsedLongSquareGrid.ParsedBucket> implements SquareGrid {

  @Override
  public String getType() {
    // Reports the builder's NAME, so a parsed result carries the type that the request was made
    // under.
    return LongSquareGridAggregationBuilder.NAME;
  }

  @Override
  public List<? extends SquareGrid.Bucket> getBuckets() {
    return buckets;
  }

  /**
   * The true argument makes ObjectParser skip unknown fields instead of failing on them.
   */
  private static ObjectParser<ParsedLongSquareGrid, Void> PARSER = new ObjectParser<>(
      ParsedLongSquareGrid.class.getSimpleName(), true,
      ParsedLongSquareGrid::new);

  static {
    // The same bucket reader is registered for both bucket forms the helper declares.
    declareMultiBucketAggregationFields(PARSER, ParsedLongSquareGrid.ParsedBucket::fromXContent,
                                        ParsedLongSquareGrid.ParsedBucket::fromXContent);
  }

  public static ParsedLongSquareGrid fromXContent(XContentParser parser,
                                                      String name) throws IOException {
    ParsedLongSquareGrid aggregation = PARSER.parse(parser, null);
    // The name comes from outside the parsed object, so it must be set after parsing.
    aggregation.setName(name);
    return aggregation;
  }

  public static class ParsedBucket
      extends ParsedMultiBucketAggregation.ParsedBucket
      implements SquareGrid.Bucket {

    private String squareCode;

    @Override
    public String getKeyAsString() {
      return squareCode;
    }

    @Override
    public Object getKey() {
      return squareCode;
    }

    @Override
    protected XContentBuilder keyToXContent(XContentBuilder builder) throws IOException {
      return builder.field(Aggregation.CommonFields.KEY.getPreferredName(), squareCode);
    }

    static ParsedLongSquareGrid.ParsedBucket fromXContent(XContentParser parser)
        throws IOException {
      // Reads the bucket unkeyed and stores the key as its text, or null when the key is a JSON
      // null.
      return parseXContent(parser, false, ParsedLongSquareGrid.ParsedBucket::new,
                           (p, bucket) -> bucket.squareCode =
                               p.textOrNull());
    }
  }

}
