/*
 * Gathers one shard's documents into hexagon cells keyed by the byte code each document yields,
 * then keeps the top shard-size cells as the shard's partial result. getLeafCollector maps each
 * distinct code to an ordinal in the BytesRefHash bucketOrds and counts the document under it.
 * buildAggregation reads those ordinals back, ranks them in a
 * StringInternalHexagonGrid.BucketPriorityQueue and attaches sub-aggregation results. bucketOrds
 * holds paged memory from the search context and is released in doClose.
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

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
 * local aggregator
 */

public class StringHexagonGridAggregator extends BucketsAggregator {

    private final ValuesSource.Bytes valuesSource;
    private final int precision;
    private final int requiredSize;
    private final int shardSize;

    private final BytesRefHash bucketOrds;

    public StringHexagonGridAggregator(String name, AggregatorFactories factories,
            ValuesSource.Bytes valuesSource,
            int requiredSize,
            int shardSize,  int precision, SearchContext aggregationContext,
            Aggregator parent, List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) throws IOException {

        super(name, factories, aggregationContext, parent, pipelineAggregators, metaData);
        this.valuesSource = valuesSource;
        this.requiredSize = requiredSize;
        this.shardSize = shardSize;
        this.precision = precision;
        // Starts with capacity 1 and grows as codes are added. Ordinals are handed out densely
        // from 0 in insertion order, which lets buildAggregation loop from 0 to size.
        bucketOrds = new BytesRefHash(1, aggregationContext.bigArrays());
    }

    @Override

    public boolean needsScores() {
        return (valuesSource != null && valuesSource.needsScores()) || super.needsScores();
    }
    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) throws IOException {
        final SortedBinaryDocValues values = valuesSource.bytesValues(ctx);

        return new LeafBucketCollectorBase(sub, null) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                // The assertion allows only owning bucket 0, so a parent that creates several
                // buckets per document is not handled.
                assert bucket == 0;
                values.setDocument(doc);
                final int valuesCount = values.count();

                // previous starts empty, and the i == 0 test makes sure a first value that is
                // itself empty is still collected.
                String previous = "";
                for (int i = 0; i < valuesCount; ++i) {
                    final BytesRef temp = values.valueAt(i);
                    final String val = new String(temp.bytes, temp.offset, temp.length);

                    // values are sorted, so repeated codes of one document are collected only once
                    if (!previous.equals(val) || i == 0) {
                        final BytesRef bytesRef = new BytesRef(val.getBytes());

                        // add returns a new ordinal for an unseen code, or -1 - ordinal for a
                        // known one. For example, -4 decodes to ordinal 3, whose bucket then
                        // receives this document through collectExistingBucket.
                        long bucketOrdinal = bucketOrds.add(bytesRef);
                        if (bucketOrdinal < 0) { // already seen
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

    static class OrdinalBucket extends StringInternalHexagonGrid.Bucket {
        /**
         * Keeps the ordinal so that sub-aggregation results can still be fetched after the queue
         * has reordered the buckets.
         */
        long bucketOrd;

        public OrdinalBucket() {
            // Placeholder values only; buildAggregation overwrites the code, count and precision
            // before each insertion.
            super("", 0L, 0, null);
        }
    }

    @Override
    public StringInternalHexagonGrid buildAggregation(long owningBucketOrdinal) throws IOException {
        assert owningBucketOrdinal == 0;
        // The queue holds at most shardSize buckets. For example, 12 distinct codes with shardSize
        // 10 keep 10, and 3 codes with shardSize 10 size the queue to 3.
        final int size = (int) Math.min(bucketOrds.size(), shardSize);

        StringInternalHexagonGrid.BucketPriorityQueue ordered = new StringInternalHexagonGrid.BucketPriorityQueue(size);
        OrdinalBucket spare = null;

        for (long i = 0; i < bucketOrds.size(); ++i) {
            if (spare == null) {
                spare = new OrdinalBucket();
            }

            // bucketOrds.get fills the reference with the stored bytes of ordinal i, which are
            // copied into a String before the next ordinal is read.
            final BytesRef bytesRef = new BytesRef();
            bucketOrds.get(i, bytesRef);
            spare.hexagonCode = new String(bytesRef.bytes, bytesRef.offset, bytesRef.length);
            spare.docCount = bucketDocCount(i);
            spare.precision = precision;
            spare.bucketOrd = i;

            //If the element was added to this queue, the evicted element is returned for reuse as 'spare'.
            //If the element was not added, 'spare' gets returned.
            spare = (OrdinalBucket) ordered.insertWithOverflow(spare);
        }

        // Filled from the last slot backwards, so the first bucket popped ends up last in the
        // list. Only buckets that survived the queue get their sub-aggregations built.
        final StringInternalHexagonGrid.Bucket[] list = new StringInternalHexagonGrid.Bucket[ordered.size()];
        for (int i = ordered.size() - 1; i >= 0; --i) {
            OrdinalBucket bucket = (OrdinalBucket) ordered.pop();
            bucket.aggregations = bucketAggregations(bucket.bucketOrd);
            list[i] = bucket;
        }
        // requiredSize is passed on rather than applied here, so this shard's result may hold up
        // to shardSize buckets.
        return new StringInternalHexagonGrid(name, requiredSize, Arrays.asList(list), pipelineAggregators(),
                metaData());

    }

    @Override
    public StringInternalHexagonGrid buildEmptyAggregation() {

        // Carries the same name, size and metadata as a built result, but with an empty bucket
        // list.
        return new StringInternalHexagonGrid(name, requiredSize, Collections.<StringInternalHexagonGrid.Bucket>emptyList(),
                pipelineAggregators(), metaData());
    }
    @Override
    public void doClose() {
        // Frees the paged memory held by bucketOrds; the hash must not be used after this.
        Releasables.close(bucketOrds);
    }
}
