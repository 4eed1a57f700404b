/*
 * Counts the documents of one shard per hexagon cell, taking each distinct long value of a
 * document as the cell code. getLeafCollector gives each code a dense ordinal in bucketOrds and
 * counts the document into it. buildAggregation then ranks the ordinals by doc count, keeps up to
 * shardSize, and stamps every kept bucket with the precision. It handles only owning bucket 0, and
 * doClose frees bucketOrds.
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.common.lease.Releasables;
import org.elasticsearch.common.util.LongHash;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.LeafBucketCollector;
import org.elasticsearch.search.aggregations.LeafBucketCollectorBase;
import org.elasticsearch.search.aggregations.bucket.BucketsAggregator;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;
import org.elasticsearch.search.aggregations.support.ValuesSource;
import org.elasticsearch.search.internal.SearchContext;

/**
 * local aggregator of hexagon cells given as longs
 */
public class LongHexagonGridAggregator extends BucketsAggregator {

    private final ValuesSource.Numeric valuesSource;
    /**
     * Not used for collecting; it is only copied onto each result bucket.
     */
    private final int precision;
    private final int requiredSize;
    private final int shardSize;

    /**
     * Maps each hexagon code to a dense ordinal that indexes the base class's doc counts and
     * sub-aggregation state.
     */
    private final LongHash bucketOrds;

    public LongHexagonGridAggregator(String name, AggregatorFactories factories, ValuesSource.Numeric valuesSource,
            int requiredSize, int shardSize, int precision, SearchContext aggregationContext,
            Aggregator parent, List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) throws IOException {
        super(name, factories, aggregationContext, parent, pipelineAggregators, metaData);
        this.valuesSource = valuesSource;
        this.requiredSize = requiredSize;
        this.shardSize = shardSize;
        this.precision = precision;
        bucketOrds = new LongHash(1, aggregationContext.bigArrays());
    }

    @Override
    public boolean needsScores() {
        return (valuesSource != null && valuesSource.needsScores()) || super.needsScores();
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) throws IOException {
        final SortedNumericDocValues values = valuesSource.longValues(ctx);
        return new LeafBucketCollectorBase(sub, null) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                // Only a single parent bucket is supported; bucket ordinals below assume one
                // owner.
                assert bucket == 0;
                values.setDocument(doc);
                final int valuesCount = values.count();

                // previous suppresses repeats of a value, so one document counts once per cell;
                // the i == 0 test keeps a first value of Long.MAX_VALUE from being skipped.
                long previous = Long.MAX_VALUE;
                for (int i = 0; i < valuesCount; ++i) {
                    final long val = values.valueAt(i);
                    // Repeats are caught only when they are adjacent, so the source's values must
                    // be sorted.
                    if (previous != val || i == 0) {
                        long bucketOrdinal = bucketOrds.add(val);
                        if (bucketOrdinal < 0) { // already seen
                            // For example, -6 from add decodes to existing ordinal 5.
                            bucketOrdinal = -1 - bucketOrdinal;
                            collectExistingBucket(sub, doc, bucketOrdinal);
                        } else {
                            collectBucket(sub, doc, bucketOrdinal);
                        }
                        previous = val;
                    }
                }
            }
        };
    }

    /**
     * Carries the ordinal so sub-aggregations are built only for buckets that survive ranking.
     */
    static class OrdinalBucket extends LongInternalHexagonGrid.Bucket {
        long bucketOrd;

        public OrdinalBucket() {
            super(0L, 0L, 0, null);
        }
    }

    @Override
    public LongInternalHexagonGrid buildAggregation(long owningBucketOrdinal) throws IOException {
        assert owningBucketOrdinal == 0;
        // Capacity is the smaller of distinct codes and shardSize; codes ranked below it are
        // dropped by insertWithOverflow.
        final int size = (int) Math.min(bucketOrds.size(), shardSize);

        LongInternalHexagonGrid.BucketPriorityQueue ordered = new LongInternalHexagonGrid.BucketPriorityQueue(size);
        // The spare is the bucket that insertWithOverflow evicted or rejected, reused to avoid one
        // allocation per ordinal.
        OrdinalBucket spare = null;
        for (long i = 0; i < bucketOrds.size(); ++i) {
            if (spare == null) {
                spare = new OrdinalBucket();
            }
            spare.hexagonCoordAsLong = bucketOrds.get(i);
            spare.docCount = bucketDocCount(i);
            // Set on every insert because a reused spare may still carry an earlier state.
            spare.precision = precision;
            spare.bucketOrd = i;
            spare = (OrdinalBucket) ordered.insertWithOverflow(spare);
        }

        final LongInternalHexagonGrid.Bucket[] list = new LongInternalHexagonGrid.Bucket[ordered.size()];
        // pop returns the lowest-ranked bucket first; filling from the end gives descending doc
        // count.
        for (int i = ordered.size() - 1; i >= 0; --i) {
            OrdinalBucket bucket = (OrdinalBucket) ordered.pop();
            bucket.aggregations = bucketAggregations(bucket.bucketOrd);
            list[i] = bucket;
        }
        return new LongInternalHexagonGrid(name, requiredSize, Arrays.asList(list), pipelineAggregators(), metaData());
    }

    @Override
    public LongInternalHexagonGrid buildEmptyAggregation() {
        // Keeps requiredSize so a later reduce can still trim the merged buckets.
        return new LongInternalHexagonGrid(name, requiredSize, Collections.<LongInternalHexagonGrid.Bucket>emptyList(),
                pipelineAggregators(), metaData());
    }

    @Override
    public void doClose() {
        // Frees the big-array memory behind bucketOrds.
        Releasables.close(bucketOrds);
    }
}
