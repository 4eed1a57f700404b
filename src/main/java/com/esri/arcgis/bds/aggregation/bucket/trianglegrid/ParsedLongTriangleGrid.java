/*
 * Rebuilds a long-coded triangle grid result on the client side from the XContent of a search
 * response. The static PARSER creates an empty instance and fills its buckets through
 * ParsedBucket.fromXContent; fromXContent then sets the name, which the caller supplies rather
 * than the body. Each parsed bucket keeps only the string key, so getKey here returns text, not
 * the long that LongInternalTriangleGrid holds.
 */
package com.esri.arcgis.bds.aggregation.bucket.trianglegrid;

import com.esri.arcgis.bds.aggregation.bucket.TriangleGrid;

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
public class ParsedLongTriangleGrid
    extends ParsedMultiBucketAggregation<ParsedLongTriangleGrid.ParsedBucket> implements TriangleGrid {

  @Override
  public String getType() {
    return LongTriangleGridAggregationBuilder.NAME;
  }

  @Override
  public List<? extends TriangleGrid.Bucket> getBuckets() {
    // Returns the list that PARSER filled, without copying.
    return buckets;
  }

  /**
   * The true flag ignores unknown fields, so extra fields in a response do not fail parsing.
   */
  private static ObjectParser<ParsedLongTriangleGrid, Void> PARSER = new ObjectParser<>(
      ParsedLongTriangleGrid.class.getSimpleName(), true,
      ParsedLongTriangleGrid::new);

  static {
    // The same bucket parser serves both the keyed and the array bucket layouts.
    declareMultiBucketAggregationFields(PARSER, ParsedLongTriangleGrid.ParsedBucket::fromXContent,
                                        ParsedLongTriangleGrid.ParsedBucket::fromXContent);
  }

  public static ParsedLongTriangleGrid fromXContent(XContentParser parser,
                                                      String name) throws IOException {
    ParsedLongTriangleGrid aggregation = PARSER.parse(parser, null);
    // The name is the aggregation's key in the enclosing response, so it is not in the parsed body
    // and must be set here.
    aggregation.setName(name);
    return aggregation;
  }

  public static class ParsedBucket
      extends ParsedMultiBucketAggregation.ParsedBucket
      implements TriangleGrid.Bucket {

    private String triangleCode;

    @Override
    public String getKeyAsString() {
      return triangleCode;
    }

    @Override
    public Object getKey() {
      // Returns the same string as getKeyAsString; the long code and precision are not recovered.
      return triangleCode;
    }

    @Override
    protected XContentBuilder keyToXContent(XContentBuilder builder) throws IOException {
      // Writes the key back as the same text it was parsed from.
      return builder.field(Aggregation.CommonFields.KEY.getPreferredName(), triangleCode);
    }

    static ParsedLongTriangleGrid.ParsedBucket fromXContent(XContentParser parser)
        throws IOException {
      // The key is kept as text; a null key in the response becomes a null triangle code.
      return parseXContent(parser, false, ParsedLongTriangleGrid.ParsedBucket::new,
                           (p, bucket) -> bucket.triangleCode =
                               p.textOrNull());
    }
  }

}
