/*
 * Holds the result of the long-keyed hexagon grid aggregation: a list of buckets, each keyed by a
 * packed hexagon cell long, with a doc count, a precision and sub-aggregations. Shards send their
 * result through doWriteTo, and the coordinating node reads it back through the stream
 * constructor. doReduce then groups the buckets of all shard results by cell key, merges each
 * group, and keeps at most requiredSize buckets with the highest counts. doXContentBody renders
 * the kept buckets with keys shown as "x:y:precision".
 */
package com.esri.arcgis.bds.aggregation.bucket.hexagongrid;

import com.esri.arcgis.bds.aggregation.bucket.HexagonGrid;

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

public class LongInternalHexagonGrid extends InternalMultiBucketAggregation<LongInternalHexagonGrid, LongInternalHexagonGrid.Bucket>
    implements HexagonGrid {


    /**
     * One grid cell. The key packs the cell's x index in the high 32 bits and its y index in the
     * low 32 bits, as getKeyAsString unpacks it.
     */
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket  implements HexagonGrid.Bucket, Comparable<Bucket> {

        protected int precision;
        protected long hexagonCoordAsLong;
        protected long docCount;
        protected InternalAggregations aggregations;


        public Bucket(long hexagonCoordAsLong, long docCount, int precision, InternalAggregations aggregations) {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.hexagonCoordAsLong = hexagonCoordAsLong;
            this.precision = precision;
        }

        /**
         * Read from a stream.
         */
        private Bucket(StreamInput in) throws IOException {
            // The read order must match writeTo exactly: the key as a fixed long, the count as a
            // vlong, the precision as a vint, then the sub-aggregations.
            hexagonCoordAsLong = in.readLong();
            docCount = in.readVLong();
            precision = in.readVInt();
            aggregations = InternalAggregations.readAggregations(in);
        }


            @Override
        public String getKeyAsString() {
            // The arithmetic shift followed by the int cast keeps the high half as x, and the cast
            // alone keeps the low half as y. For example, key (3L << 32) | 7 at precision 5 gives
            // "3:7:5".
            final int xx = (int) (hexagonCoordAsLong >> 32);
            final int yy = (int) (hexagonCoordAsLong);
            return xx + ":" + yy + ":" + precision;
        }

        @Override
        public Object getKey() {
            return hexagonCoordAsLong;
        }

        @Override
        public long getDocCount() {
            return docCount;
        }

        @Override
        public Aggregations getAggregations() {
            return aggregations;
        }

        /**
         * Compares by the signed key value only. The priority queue uses this to break ties
         * between equal doc counts.
         */
        @Override
        public int compareTo(Bucket other) {
            if (this.hexagonCoordAsLong > other.hexagonCoordAsLong) {
                return 1;
            }
            if (this.hexagonCoordAsLong < other.hexagonCoordAsLong) {
                return -1;
            }
            return 0;
        }

        /**
         * Sums the doc counts of all given buckets and reduces their sub-aggregations together.
         * The key and precision are taken from this bucket, so the list must hold only buckets of
         * this same cell. doReduce ensures this by calling it on the first bucket of each group.
         */
        public Bucket reduce(List<? extends Bucket> buckets, InternalAggregation.ReduceContext context) {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            final InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            return new LongInternalHexagonGrid.Bucket(hexagonCoordAsLong, docCount, precision, aggs);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeLong(hexagonCoordAsLong);
            out.writeVLong(docCount);
            out.writeVInt(precision);
            aggregations.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            // The key is written in its "x:y:precision" string form, not as the raw long.
            builder.field(Aggregation.CommonFields.KEY.getPreferredName(), getKeyAsString());
            builder.field(Aggregation.CommonFields.DOC_COUNT.getPreferredName(), docCount);
            aggregations.toXContentInternal(builder, params);
            builder.endObject();
            return builder;
        }

    }

    /**
     * The maximum number of buckets kept after reduce. It is carried across the wire so the
     * coordinating node applies the same limit.
     */
    private int requiredSize;
    private List<LongInternalHexagonGrid.Bucket> buckets;

    public LongInternalHexagonGrid(StreamInput in) throws IOException {
        super(in);
        // readSize pairs with writeSize in doWriteTo, so the two must stay in the same position in
        // the stream.
        requiredSize = readSize(in);
        buckets = in.readList(LongInternalHexagonGrid.Bucket::new);
    }

    public LongInternalHexagonGrid(String name, int requiredSize, List<LongInternalHexagonGrid.Bucket> buckets,
                                   List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public LongInternalHexagonGrid create(List<LongInternalHexagonGrid.Bucket> buckets) {
        return new LongInternalHexagonGrid(this.name, requiredSize, buckets, pipelineAggregators(), metaData);
    }

    @Override
    public LongInternalHexagonGrid.Bucket createBucket(InternalAggregations aggregations, LongInternalHexagonGrid.Bucket prototype) {
        return new LongInternalHexagonGrid.Bucket(prototype.hexagonCoordAsLong, prototype.docCount, prototype.precision, aggregations);
    }

    @Override
    public List<LongInternalHexagonGrid.Bucket> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    // Keeps the buckets with the highest doc counts; ties are broken by cell key.
    static class BucketPriorityQueue extends PriorityQueue<LongInternalHexagonGrid.Bucket> {

        public BucketPriorityQueue(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(Bucket o1, Bucket o2) {
            // Lucene's queue evicts its least element first, and a bucket counts as "less" when it
            // has fewer docs. For example, counts 5 and 8 give i = 3 > 0, so the 5-count bucket is
            // dropped first. On equal counts, the smaller key is less. On equal keys, identity
            // hash codes decide.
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

    @Override
    public LongInternalHexagonGrid doReduce(List<InternalAggregation> aggregations, InternalAggregation.ReduceContext reduceContext) {
        // The map is created from the first incoming result and sized from that result's bucket
        // count. It gathers buckets of the same cell from every shard under one key.
        HashMap<Long, List<Bucket>> buckets = null;
        // extract buckets from aggregations
        for (InternalAggregation aggregation : aggregations) {
            LongInternalHexagonGrid grid = (LongInternalHexagonGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (LongInternalHexagonGrid.Bucket bucket : grid.buckets) {
                List<Bucket> existingBuckets = buckets.get(bucket.hexagonCoordAsLong);
                if (existingBuckets == null) {
                    // Each list is sized for one bucket per incoming result.
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.hexagonCoordAsLong, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // The queue holds at most requiredSize buckets, or fewer when there are fewer distinct
        // cells. For example, requiredSize 10000 with 3 cells gives a queue of 3.
        int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (Long key: buckets.keySet()) {
            List<Bucket> sameCellBuckets = buckets.get(key);
            // Each cell's group is merged first, then offered to the queue. Once the queue is
            // full, insertWithOverflow pushes out the least bucket.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        LongInternalHexagonGrid.Bucket[] list = new LongInternalHexagonGrid.Bucket[ordered.size()];
        // pop returns the least bucket first, so filling the array from the end yields descending
        // doc-count order. For example, counts 2, 9 and 5 pop as 2, 5, 9 into indices 2, 1, 0,
        // giving [9, 5, 2].
        for (int i = ordered.size() - 1; i >= 0; --i) {
            list[i] = ordered.pop();
        }

        return new LongInternalHexagonGrid(getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {

        // The order must match the stream constructor: the size, then a vint list length that
        // readList consumes, then each bucket.
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (LongInternalHexagonGrid.Bucket  bucket: buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() {
        // Shares the builder's NAME, so the serialized result and the request are registered under
        // one name.
        return LongHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startArray(Aggregation.CommonFields.BUCKETS.getPreferredName());
        for (LongInternalHexagonGrid.Bucket bucket : buckets) {
            bucket.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }
}
