/*
 * Rebuilds a geohash grid aggregation result on the client side from the XContent of a search
 * response. The static PARSER creates an empty instance and fills its buckets through
 * ParsedBucket.fromXContent; fromXContent then sets the name, which the caller supplies rather
 * than the body. Each parsed bucket keeps its key only as geohash text.
 */
package com.esri.arcgis.bds.aggregation.bucket.geohash;

import com.esri.arcgis.bds.aggregation.bucket.GeohashGrid;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.ParsedMultiBucketAggregation;

/**
 * Representation of aggregation result.
 */
public class ParsedGeohashGrid
    extends ParsedMultiBucketAggregation<ParsedGeohashGrid.ParsedBucket> implements GeohashGrid {

  @Override
  public String getType() {
    return GeohashGridAggregationBuilder.NAME;
  }

  @Override
  public List<? extends GeohashGrid.Bucket> getBuckets() {
    // Returns the list that PARSER filled, without copying.
    return buckets;
  }

  /**
   * The true flag ignores unknown fields, so extra fields in a response do not fail parsing.
   */
  private static ObjectParser<ParsedGeohashGrid, Void> PARSER = new ObjectParser<>(
      ParsedGeohashGrid.class.getSimpleName(), true,
      ParsedGeohashGrid::new);

  static {
    // The same bucket parser serves both the keyed and the array bucket layouts.
    declareMultiBucketAggregationFields(PARSER, ParsedGeohashGrid.ParsedBucket::fromXContent,
                                        ParsedGeohashGrid.ParsedBucket::fromXContent);
  }

  public static ParsedGeohashGrid fromXContent(XContentParser parser,
                                                      String name) throws IOException {
    ParsedGeohashGrid aggregation = PARSER.parse(parser, null);
    // The name is the aggregation's key in the enclosing response, so it is not in the parsed body
    // and must be set here.
    aggregation.setName(name);
    return aggregation;
  }

  public static class ParsedBucket
      extends ParsedMultiBucketAggregation.ParsedBucket
      implements GeohashGrid.Bucket {

    private String geohashAsString;

    @Override
    public String getKeyAsString() {
      return geohashAsString;
    }

    @Override
    public GeoPoint getKey() {
      // Decodes the stored geohash text to a point on every call.
      return GeoPoint.fromGeohash(geohashAsString);
    }

    @Override
    protected XContentBuilder keyToXContent(XContentBuilder builder) throws IOException {
      // Writes the key back as the same geohash text it was parsed from.
      return builder.field(Aggregation.CommonFields.KEY.getPreferredName(), geohashAsString);
    }

    static ParsedGeohashGrid.ParsedBucket fromXContent(XContentParser parser)
        throws IOException {
      // The key is kept as text; a null key in the response becomes a null geohash.
      return parseXContent(parser, false, ParsedGeohashGrid.ParsedBucket::new,
                           (p, bucket) -> bucket.geohashAsString =
                               p.textOrNull());
    }
  }

}
