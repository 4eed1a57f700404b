/*
 * Holds the result of a triangle grid aggregation whose cells are keyed directly by a triangle
 * code string, each bucket carrying a document count and sub-aggregations. Shard results move
 * between nodes through the stream constructor and doWriteTo, which must read and write the same
 * fields in the same order. doReduce gathers the buckets of every shard result into one list per
 * code, lets the first bucket of each list merge its group, and keeps the requiredSize cells with
 * the highest counts through BucketPriorityQueue. The result is rendered as a buckets array keyed
 * by the code strings.
 */
package com.esri.arcgis.bds.aggregation.bucket.trianglegrid;

import com.esri.arcgis.bds.aggregation.bucket.TriangleGrid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.PriorityQueue;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.InternalMultiBucketAggregation;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;

/**
 * Aggregation results.
 */
public class StringInternalTriangleGrid
    extends InternalMultiBucketAggregation<StringInternalTriangleGrid, StringInternalTriangleGrid.Bucket>
    implements TriangleGrid {

  /**
   * Resulting single bucket that holds aggregations for a single cell
   */
  static class Bucket
      extends InternalMultiBucketAggregation.InternalBucket
      implements Comparable<StringInternalTriangleGrid.Bucket>, TriangleGrid.Bucket {

    // triangle code for this bucket
    protected String triangleCode;

    /**
     * Documents that fell in this cell; reduce sums it across shards and BucketPriorityQueue ranks
     * buckets by it.
     */
    protected long docCount;
    protected InternalAggregations aggregations;

    public Bucket(String triangleCode, long docCount, InternalAggregations aggregations) {
      this.docCount = docCount;
      this.aggregations = aggregations;
      this.triangleCode = triangleCode;
    }

    /**
     * Read from a stream.
     */
    private Bucket(StreamInput in) throws IOException {
      // Fields are read in the order writeTo writes them: code, count, then sub-aggregations.
      triangleCode = in.readString();
      docCount = in.readVLong();
      aggregations = InternalAggregations.readAggregations(in);
    }

    @Override
    public String getKeyAsString() {
      return triangleCode;
    }

    @Override
    public Object getKey() {
      // Returns the same string as getKeyAsString, so the key needs no decoding.
      return triangleCode;
    }

    @Override
    public long getDocCount() {
      return docCount;
    }

    @Override
    public Aggregations getAggregations() {
      return aggregations;
    }

    @Override
    public int compareTo(StringInternalTriangleGrid.Bucket other) {
      // Lexicographic String order, so for example "10" sorts before "9"; BucketPriorityQueue uses
      // it to break ties between equal doc counts.
      return triangleCode.compareTo(other.triangleCode);
    }

    /**
     * Reduce method for all cells with same name
     *
     * @param buckets All buckets of the particular "name"
     * @param context Reduce context
     */
    public StringInternalTriangleGrid.Bucket reduce(
        List<? extends StringInternalTriangleGrid.Bucket> buckets, InternalAggregation.ReduceContext context) {
      List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
      long docCount = 0;
      for (StringInternalTriangleGrid.Bucket bucket : buckets) {
        docCount += bucket.docCount;
        aggregationsList.add(bucket.aggregations);
      }
      // The sub-aggregations of all shard copies are reduced together, so each metric inside the
      // cell covers all of its documents.
      InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
      // The code comes from this bucket; doReduce calls reduce on the first bucket of a group
      // whose members all share the same code.
      return new StringInternalTriangleGrid.Bucket(triangleCode, docCount, aggs);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      // Must stay in step with the private stream constructor, which reads these three values in
      // this order.
      out.writeString(triangleCode);
      out.writeVLong(docCount);
      aggregations.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
      builder.startObject();
      builder.field(Aggregation.CommonFields.KEY.getPreferredName(), getKeyAsString());
      builder.field(Aggregation.CommonFields.DOC_COUNT.getPreferredName(), docCount);
      aggregations.toXContentInternal(builder, params);
      builder.endObject();
      return builder;
    }
  }

  /**
   * Upper bound on the buckets doReduce keeps; it is passed unchanged to every result built from
   * this one.
   */
  private int requiredSize;
  /**
   * After doReduce this list is in descending doc count order.
   */
  private List<StringInternalTriangleGrid.Bucket> buckets;



  /**
   * Read from a stream.
   */
  public StringInternalTriangleGrid(StreamInput in) throws IOException {
    // super(in) reads the base fields first, so requiredSize and the bucket list must follow in
    // the order doWriteTo writes them.
    super(in);
    requiredSize = readSize(in);
    // readList reads a count and then builds one bucket per entry with the private stream
    // constructor, matching doWriteTo.
    buckets = in.readList(StringInternalTriangleGrid.Bucket::new);
  }

  public StringInternalTriangleGrid(String name, int requiredSize,
                                  List<StringInternalTriangleGrid.Bucket> buckets,
                                  List<PipelineAggregator> pipelineAggregators,
                                  Map<String, Object> metaData) {
    super(name, pipelineAggregators, metaData);
    this.requiredSize = requiredSize;
    this.buckets = buckets;
  }

  @Override
  public StringInternalTriangleGrid create(List<StringInternalTriangleGrid.Bucket> buckets) {
    // Rebuilds this result around a new bucket list, keeping the name, requiredSize, pipeline
    // aggregators and metadata.
    return new StringInternalTriangleGrid(name, requiredSize, buckets, pipelineAggregators(),
                                        metaData);
  }

  @Override
  public StringInternalTriangleGrid.Bucket createBucket(InternalAggregations aggregations,
                                               StringInternalTriangleGrid.Bucket prototype) {
    // Keeps the prototype's code and count and swaps in only the given sub-aggregations.
    return new StringInternalTriangleGrid.Bucket(prototype.triangleCode, prototype.docCount, aggregations);
  }

  @Override
  public List<StringInternalTriangleGrid.Bucket> getBuckets() {
    // A read-only view, so callers cannot change the result's buckets.
    return Collections.unmodifiableList(buckets);
  }

  /**
   * Groups the shards' buckets by triangle code, reduces each group, and keeps the requiredSize
   * buckets with the highest counts.
   */
  @Override
  public StringInternalTriangleGrid doReduce(List<InternalAggregation> aggregations,
                                                   InternalAggregation.ReduceContext reduceContext) {
    // Created from the first shard result, sized by its bucket count; keys are compared by String
    // equality.
    HashMap<String, List<StringInternalTriangleGrid.Bucket>>
        buckets = null;
    for (InternalAggregation aggregation : aggregations) {
      StringInternalTriangleGrid grid = (StringInternalTriangleGrid) aggregation;
      if (buckets == null) {
        buckets = new HashMap<>(grid.buckets.size());
      }
      for (StringInternalTriangleGrid.Bucket bucket : grid.buckets) {
        List<StringInternalTriangleGrid.Bucket>
            existingBuckets = buckets.get(bucket.triangleCode);
        if (existingBuckets == null) {
          // Sized for one bucket per shard result.
          existingBuckets =
              new ArrayList<>(aggregations.size());
          buckets.put(bucket.triangleCode, existingBuckets);
        }
        existingBuckets.add(bucket);
      }
    }

    // The queue needs no more room than there are distinct codes; for example requiredSize 10 with
    // 4 codes gives a queue of 4.
    final int size = Math.min(requiredSize, buckets.size());
    BucketPriorityQueue ordered = new BucketPriorityQueue(size);
    for (String key : buckets.keySet()) {
      List<StringInternalTriangleGrid.Bucket> sameCellBuckets = buckets.get(key);
      // Once the queue is full, insertWithOverflow puts the new bucket in only if it ranks above
      // the current least one, which it then evicts.
      ordered.insertWithOverflow(
          sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
    }
    // pop returns the least bucket first, so filling the array from the end gives descending
    // counts; for example counts 9, 5 and 3 with requiredSize 2 keep 9 and 5, put 5 in slot 1 and
    // 9 in slot 0.
    StringInternalTriangleGrid.Bucket[] list = new StringInternalTriangleGrid.Bucket[ordered.size()];
    for (int i = ordered.size() - 1; i >= 0; --i) {
      list[i] = ordered.pop();
    }
    return new StringInternalTriangleGrid(getName(), requiredSize, Arrays.asList(list),
                                        pipelineAggregators(), getMetaData());
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    // Writes requiredSize, the bucket count and then each bucket, the order the stream constructor
    // reads them back.
    writeSize(requiredSize, out);
    out.writeVInt(buckets.size());
    for (StringInternalTriangleGrid.Bucket bucket : buckets) {
      bucket.writeTo(out);
    }
  }

  @Override
  public String getWriteableName() {
    // ParsedStringTriangleGrid.getType returns this same string, so the two must change together.
    return "StringTriangleGrid";
  }

  @Override
  public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params)
      throws IOException {
    // Each bucket adds one object holding its code as key, its doc count and its sub-aggregations.
    builder.startArray(Aggregation.CommonFields.BUCKETS.getPreferredName());
    for (StringInternalTriangleGrid.Bucket bucket : buckets) {
      bucket.toXContent(builder, params);
    }
    builder.endArray();

    return builder;
  }

  /**
   * Class to return the results in descending order
   */
  static class BucketPriorityQueue extends PriorityQueue<StringInternalTriangleGrid.Bucket> {

    /**
     * Lucene min-heap of the given capacity whose top is the weakest bucket, evicted first when
     * the queue is full.
     */
    public BucketPriorityQueue(int size) {
      super(size);
    }

    @Override
    protected boolean lessThan(StringInternalTriangleGrid.Bucket o1, StringInternalTriangleGrid.Bucket o2) {
      // o1 ranks below o2 when it has fewer documents, for example 3 against 7 gives i = 4 and
      // true; equal counts fall back to the sign of the String comparison, so the
      // lexicographically smaller code ranks lower, and equal codes fall back to identity hash
      // codes.
      long i = o2.getDocCount() - o1.getDocCount();
      if (i == 0) {
        i = o2.compareTo(o1);
        if (i == 0) {
          i = System.identityHashCode(o2) - System.identityHashCode(o1);
        }
      }
      return i > 0;
    }
  }
}
