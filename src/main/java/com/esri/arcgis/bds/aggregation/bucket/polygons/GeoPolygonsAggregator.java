/*
 * Counts, on one shard, the documents for each distinct string value of a bytes values source and
 * returns the top buckets. getLeafCollector walks each document's sorted values, maps every new
 * string to an ordinal in a BytesRefHash and records the document in that ordinal's bucket.
 * buildAggregation later ranks the ordinals with a bounded priority queue, attaches
 * sub-aggregation results and wraps them in InternalGeoPolygons. The hash is the state both phases
 * share, and doClose releases it.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

public class GeoPolygonsAggregator extends BucketsAggregator {

    private final int requiredSize;
    private final int shardSize;

    private final ValuesSource.Bytes valuesSource;
    /**
     * Maps each distinct bucket key to a dense ordinal starting at 0; that ordinal is also the
     * index for doc counts and sub-aggregations.
     */
    private final BytesRefHash bucketOrds;

    public GeoPolygonsAggregator(String name, AggregatorFactories factories, ValuesSource.Bytes valuesSource,
            int requiredSize, int shardSize, SearchContext aggregationContext, Aggregator parent,
            List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) throws IOException {
        super(name, factories, aggregationContext, parent, pipelineAggregators, metaData);
        this.valuesSource = valuesSource;
        this.requiredSize = requiredSize;
        this.shardSize = shardSize;
        // Starts with capacity 1 and grows as keys arrive; its memory comes from bigArrays, which
        // is why doClose releases it.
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
                // Only owning bucket 0 is expected; ordinals are never combined with a parent
                // bucket.
                assert bucket == 0;
                values.setDocument(doc);

                int valuesCount = values.count();

                // Values arrive sorted, so equal keys sit next to each other and comparing with
                // the previous one counts a document once per key.
                String previous = "";

                for (int i = 0; i < valuesCount; ++i) {
                    BytesRef temp = values.valueAt(i);
                    String val = new String(temp.bytes, temp.offset, temp.length, StandardCharsets.UTF_8);

                    // The i == 0 test makes the first value count even when it is the empty
                    // string, which equals the initial previous.
                    if (!previous.equals(val) || i == 0) {
                        BytesRef bytesRef = new BytesRef(val.getBytes(StandardCharsets.UTF_8));

                        // add returns a new ordinal for a new key, or -1 minus the existing
                        // ordinal for a known one; e.g. -4 means ordinal 3.
                        long bucketOrdinal = bucketOrds.add(bytesRef);
                        if (bucketOrdinal < 0) { // already seen
                            bucketOrdinal = -1 - bucketOrdinal;
                            collectExistingBucket(sub, doc, bucketOrdinal);
                        } else {
                            // Unlike collectExistingBucket, collectBucket also grows the
                            // per-ordinal doc-count storage for the new ordinal.
                            collectBucket(sub, doc, bucketOrdinal);
                        }
                        previous = val;
                    }
                }
            }
        };
    }

    /**
     * Keeps the hash ordinal beside the bucket so that, after ranking, its sub-aggregations can be
     * built by ordinal; the constructor's placeholder values are overwritten before use.
     */
    static class OrdinalBucket extends InternalGeoPolygons.Bucket {
        long bucketOrd;

        public OrdinalBucket() {
            super("", 0, null);
        }
    }

    @Override
    public InternalGeoPolygons buildAggregation(long owningBucketOrdinal) throws IOException {
        assert owningBucketOrdinal == 0;
        // The queue holds at most shardSize buckets; e.g. 5 distinct keys with shardSize 3 keep 3.
        int size = (int) Math.min(bucketOrds.size(), shardSize);

        InternalGeoPolygons.BucketPriorityQueue ordered = new InternalGeoPolygons.BucketPriorityQueue(size);
        OrdinalBucket spare = null;
        for (long i = 0; i < bucketOrds.size(); ++i) {
            if (spare == null) {
                spare = new OrdinalBucket();
            }
            BytesRef bytesRef = new BytesRef();
            bucketOrds.get(i, bytesRef);
            spare.name = new String(bytesRef.bytes, bytesRef.offset, bytesRef.length, StandardCharsets.UTF_8);
            spare.docCount = bucketDocCount(i);
            spare.bucketOrd = i;
            // insertWithOverflow returns null while the queue fills, then the bucket that fell
            // out, which is reused as the next spare instead of allocating one per key.
            spare = (OrdinalBucket) ordered.insertWithOverflow(spare);
        }

        InternalGeoPolygons.Bucket[] list = new InternalGeoPolygons.Bucket[ordered.size()];
        // pop returns the lowest-ranked remaining bucket first, so filling from the end leaves the
        // array in descending rank; sub-aggregations are built only for the kept buckets.
        for (int i = ordered.size() - 1; i >= 0; --i) {
            OrdinalBucket bucket = (OrdinalBucket) ordered.pop();
            bucket.aggregations = bucketAggregations(bucket.bucketOrd);
            list[i] = bucket;
        }

        return new InternalGeoPolygons(name, requiredSize, Arrays.asList(list), pipelineAggregators(), metaData());
    }

    @Override
    public InternalGeoPolygons buildEmptyAggregation() {
        // Keeps the same name, size and metadata as a built result but holds no buckets.
        return new InternalGeoPolygons(name, requiredSize, Collections.emptyList(), pipelineAggregators(), metaData());
    }

    @Override
    public void doClose() {
        Releasables.close(bucketOrds);
    }
}
