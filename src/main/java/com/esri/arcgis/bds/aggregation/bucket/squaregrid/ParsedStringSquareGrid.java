/*
 * Client-side form of a StringSquareGrid result read from XContent. PARSER skips unknown fields
 * and fills buckets through ParsedBucket.fromXContent. fromXContent then sets the name supplied by
 * the caller, which is not part of the body. Each bucket stores its key as text and returns it
 * both as key and as key string.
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
public class ParsedStringSquareGrid
    extends ParsedMultiBucketAggregation<ParsedStringSquareGrid.ParsedBucket> implements SquareGrid {

  @Override
  public String getType() {
    // Matches the writeable name that StringInternalSquareGrid uses, so a parsed result reports
    // the same type.
    return "StringSquareGrid";
  }

  @Override
  public List<? extends SquareGrid.Bucket> getBuckets() {
    return buckets;
  }

  private static ObjectParser<ParsedStringSquareGrid, Void> PARSER = new ObjectParser<>(
      ParsedStringSquareGrid.class.getSimpleName(), true,
      ParsedStringSquareGrid::new);

  static {
    // One bucket reader serves both bucket forms declared by the helper.
    declareMultiBucketAggregationFields(PARSER, ParsedStringSquareGrid.ParsedBucket::fromXContent,
                                        ParsedStringSquareGrid.ParsedBucket::fromXContent);
  }

  public static ParsedStringSquareGrid fromXContent(XContentParser parser,
                                                      String name) throws IOException {
    ParsedStringSquareGrid aggregation = PARSER.parse(parser, null);
    // The name is not part of the parsed body, so it is set only after parsing.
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

    static ParsedStringSquareGrid.ParsedBucket fromXContent(XContentParser parser)
        throws IOException {
      // Each bucket is read unkeyed, and its key becomes the token's text, or null for a JSON
      // null.
      return parseXContent(parser, false, ParsedStringSquareGrid.ParsedBucket::new,
                           (p, bucket) -> bucket.squareCode =
                               p.textOrNull());
    }
  }

}
