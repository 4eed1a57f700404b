/*
 * Counts the documents of one shard per cell string and builds that shard's partial result. The
 * collector reads each document's cell values from the source the factory passes in, and
 * bucketOrds turns each distinct cell into a dense ordinal that BucketsAggregator uses for doc
 * counts and sub-aggregations. buildAggregation then ranks all ordinals by doc count, keeps at
 * most shardSize of them and returns them as a StringInternalSquareGrid, most documents first.
 * doClose releases the hash after use.
 */
package com.esri.arcgis.bds.aggregation.bucket.squaregrid;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.lease.Releasables;
import org.elasticsearch.common.util.BytesRefHash;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.LeafBucketCollector;
import org.elasticsearch.search.aggregations.LeafBucketCollectorBase;
import org.elasticsearch.search.aggregations.bucket.BucketsAggregator;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;
import org.elasticsearch.search.aggregations.support.ValuesSource;
import org.elasticsearch.search.internal.SearchContext;

/**
 * Counts documents per (string) square cell on one shard and keeps the shardSize fullest cells.
 */
public class StringSquareGridAggregator extends BucketsAggregator {

  private final ValuesSource.Bytes valuesSource;
  private final int requiredSize;
  private final int shardSize;

  /**
   * Maps each distinct cell bytes to an ordinal 0, 1, 2 in first-seen order; it uses big arrays
   * and is freed in doClose.
   */
  private final BytesRefHash bucketOrds;

  public StringSquareGridAggregator(String name, AggregatorFactories factories,
      ValuesSource.Bytes valuesSource, int requiredSize, int shardSize,
      SearchContext aggregationContext, Aggregator parent,
      List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
      throws
      IOException
  {
    super(name, factories, aggregationContext, parent, pipelineAggregators, metaData);
    this.valuesSource = valuesSource;
    this.requiredSize = requiredSize;
    this.shardSize = shardSize;
    bucketOrds = new BytesRefHash(1, aggregationContext.bigArrays());
  }

  @Override
  public boolean needsScores() {
    return (valuesSource != null && valuesSource.needsScores()) || super.needsScores();
  }

  @Override
  public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub)
      throws
      IOException
  {
    final SortedBinaryDocValues values = valuesSource.bytesValues(ctx);
    return new LeafBucketCollectorBase(sub, null) {
      @Override
      public void collect(int doc, long bucket) throws IOException {
        // Only bucket 0 arrives here, because the factory wraps the aggregator per parent bucket
        // when the parent is not a single bucket.
        assert bucket == 0;
        values.setDocument(doc);
        final int valuesCount = values.count();

        BytesRef previous = null;
        for (int i = 0; i < valuesCount; ++i) {
          final BytesRef val = values.valueAt(i);
          // Values come sorted, so duplicates are next to each other; skipping a repeat counts a
          // document once per distinct cell.
          if (previous == null || !previous.equals(val)) {
            long bucketOrdinal = bucketOrds.add(val);
            // For a key already present add returns -1 - ordinal; for example -4 maps to ordinal
            // 3.
            if (bucketOrdinal < 0) { // already seen
              bucketOrdinal = -1 - bucketOrdinal;
              collectExistingBucket(sub, doc, bucketOrdinal);
            } else {
              collectBucket(sub, doc, bucketOrdinal);
            }
            // Copied so that previous keeps its bytes even if the doc values reuse the BytesRef
            // they return.
            previous = BytesRef.deepCopyOf(val);
          }
        }
      }
    };
  }

  /**
   * Bucket that also carries its ordinal, so sub-aggregations can be built after ranking, only for
   * the buckets kept.
   */
  static class OrdinalBucket extends StringInternalSquareGrid.Bucket {
    long bucketOrd;

    OrdinalBucket() {
      super("", 0, null);
    }
  }

  @Override
  public StringInternalSquareGrid buildAggregation(long owningBucketOrdinal) throws IOException {
    assert owningBucketOrdinal == 0;
    // The queue never holds more than the number of distinct cells or shardSize, whichever is
    // smaller.
    final int size = (int) Math.min(bucketOrds.size(), shardSize);

    StringInternalSquareGrid.BucketPriorityQueue ordered =
        new StringInternalSquareGrid.BucketPriorityQueue(size);
    // insertWithOverflow returns null while the queue has room, or else the bucket it evicted or
    // rejected, which is reused here as the next spare.
    OrdinalBucket spare = null;
    for (long i = 0; i < bucketOrds.size(); ++i) {
      if (spare == null) {
        spare = new OrdinalBucket();
      }
      // A new BytesRef for each ordinal, so the string is decoded from the cell's own bytes.
      spare.squareCode = bucketOrds.get(i, new BytesRef()).utf8ToString();
      spare.docCount = bucketDocCount(i);
      spare.bucketOrd = i;
      spare = (OrdinalBucket) ordered.insertWithOverflow(spare);
    }

    final StringInternalSquareGrid.Bucket[] list =
        new StringInternalSquareGrid.Bucket[ordered.size()];
    // pop returns the lowest-ranked bucket first, so filling from the end leaves the array in
    // descending rank.
    for (int i = ordered.size() - 1; i >= 0; --i) {
      final OrdinalBucket bucket = (OrdinalBucket) ordered.pop();
      // Sub-aggregations are built only for buckets that survived the ranking.
      bucket.aggregations = bucketAggregations(bucket.bucketOrd);
      list[i] = bucket;
    }
    return new StringInternalSquareGrid(name, requiredSize, Arrays.asList(list),
                                        pipelineAggregators(), metaData());
  }

  @Override
  public StringInternalSquareGrid buildEmptyAggregation() {
    // Result when nothing was collected: same name and size, no buckets.
    return new StringInternalSquareGrid(name, requiredSize,
        Collections.<StringInternalSquareGrid.Bucket>emptyList(), pipelineAggregators(), metaData());
  }

  @Override
  public void doClose() {
    // Frees the big arrays behind bucketOrds.
    Releasables.close(bucketOrds);
  }
}
