/*
 * Holds the result of a hexagon-grid aggregation whose cells are keyed by string codes, as a list
 * of buckets that each carry a code, precision, document count and sub-aggregations. doReduce
 * merges several partial results by grouping buckets with equal codes, reducing each group, and
 * keeping the highest-count cells through a bounded priority queue. The aggregation and its
 * buckets write themselves to a stream in a fixed field order that the stream constructors read
 * back in the same order, and render as an array of key/doc_count objects.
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

public class StringInternalHexagonGrid extends InternalMultiBucketAggregation<StringInternalHexagonGrid, StringInternalHexagonGrid.Bucket>
        implements HexagonGrid {

    /**
     * Caps how many buckets doReduce keeps; it is written with writeSize and read back with
     * readSize.
     */
    private int requiredSize;
    /**
     * List order is output order; after doReduce it runs from highest doc count down, and equal
     * counts put the larger code first.
     */
    private List<StringInternalHexagonGrid.Bucket> buckets;

    static class Bucket extends InternalMultiBucketAggregation.InternalBucket
            implements HexagonGrid.Bucket, Comparable<Bucket> {

        protected int precision;
        protected String hexagonCode;
        protected long docCount;
        protected InternalAggregations aggregations;

        /**
         * Reads code, count, precision, then sub-aggregations, the exact order writeTo emits them.
         */
        public Bucket(StreamInput in) throws IOException {
            hexagonCode = in.readString();
            docCount = in.readVLong();
            precision = in.readVInt();
            aggregations = InternalAggregations.readAggregations(in);
        }

        public Bucket(String hexagonCode, long docCount, int precision, InternalAggregations aggregations) {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.hexagonCode = hexagonCode;
            this.precision = precision;
        }

        public String getKeyAsString() {
            // Joins code and precision with a colon, e.g. code "abc" at precision 5 gives "abc:5".
            return hexagonCode + ":" + precision;
        }

        public Object getKey() {
            return hexagonCode;
        }

        public long getDocCount() {
            return docCount;
        }

        public Aggregations getAggregations() {
            return aggregations;
        }

        @Override
        public int compareTo(Bucket other) {
            // Orders by code alone, ignoring precision and count; the priority queue uses this
            // only to break count ties.
            return hexagonCode.compareTo(other.hexagonCode);
        }

        /**
         * Sums the counts of every bucket given and reduces their sub-aggregations together,
         * keeping this bucket's code and precision, e.g. counts 3 and 4 from two results give 7.
         */
        public Bucket reduce(List<? extends Bucket> buckets, InternalAggregation.ReduceContext context) {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            return new Bucket(hexagonCode, docCount, precision, aggs);
        }

        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(hexagonCode);
            out.writeVLong(docCount);
            out.writeVInt(precision);
            aggregations.writeTo(out);
        }

        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            // The rendered key is the code-plus-precision string, not the bare code returned by
            // getKey.
            builder.field(Aggregation.CommonFields.KEY.getPreferredName(), getKeyAsString());
            builder.field(Aggregation.CommonFields.DOC_COUNT.getPreferredName(), docCount);
            aggregations.toXContentInternal(builder, params);
            builder.endObject();

            return builder;
        }
    }

    /**
     *
     * @param in
     *            stream
     * @throws IOException
     *             cant read the stream/bucket
     */
    public StringInternalHexagonGrid(StreamInput in) throws IOException {
        // The base class reads the shared name, pipeline and metadata fields first; size and
        // buckets follow in the order doWriteTo writes them.
        super(in);
        requiredSize = readSize(in);
        // readList reads a vint count, then each bucket through the Bucket stream constructor,
        // matching the count and loop in doWriteTo.
        buckets = in.readList(Bucket::new);
    }

    /**
     *
     * @param requiredSize
     *            the accepted size
     * @param buckets
     *            the buckets
     * @param pipelineAggregators
     *            the aggregatiojns
     * @param metaData
     *            ancillary
     */
    public StringInternalHexagonGrid(String name, int requiredSize, List<StringInternalHexagonGrid.Bucket> buckets,
            List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public StringInternalHexagonGrid create(List<Bucket> buckets) {
        // Rebuilds this aggregation around a new bucket list while keeping name, size, pipelines
        // and metadata.
        return new StringInternalHexagonGrid(this.name, this.requiredSize, buckets, this.pipelineAggregators(), this.metaData);
    }

    @Override
    public Bucket createBucket(InternalAggregations aggregations, StringInternalHexagonGrid.Bucket prototype) {
        // Copies code, count and precision from the prototype and replaces only the
        // sub-aggregations.
        return new Bucket(prototype.hexagonCode, prototype.docCount, prototype.precision, aggregations);
    }

    @Override
    public List<Bucket> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    @Override
    public StringInternalHexagonGrid doReduce(List<InternalAggregation> aggregations, InternalAggregation.ReduceContext reduceContext) {
        // Maps each cell code to the buckets that every input result holds for it; created lazily,
        // sized from the first result.
        HashMap<String, List<Bucket>> buckets = null;
        for (InternalAggregation aggregation : aggregations) {
            StringInternalHexagonGrid grid = (StringInternalHexagonGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (StringInternalHexagonGrid.Bucket bucket : grid.buckets) {
                List<Bucket> existingBuckets = buckets.get(bucket.hexagonCode);
                if (existingBuckets == null) {
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.hexagonCode, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // Queue capacity is the smaller of requiredSize and the number of distinct codes, e.g.
        // 10000 and 37 codes give 37, while 12000 codes give 10000 and the lowest-ranked 2000 are
        // dropped.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (String key : buckets.keySet()) {
            List<Bucket> sameCellBuckets = buckets.get(key);
            // Reducing through the group's first bucket merges the whole group into one bucket for
            // that code.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        Bucket[] list = new Bucket[ordered.size()];
        // pop returns the least-ranked bucket first, so filling from the end leaves the highest
        // count at index 0.
        for (int i = ordered.size() - 1; i >= 0; --i) {
            list[i] = ordered.pop();
        }
        return new StringInternalHexagonGrid(getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (Bucket bucket : buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() {
        return StringHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startArray(Aggregation.CommonFields.BUCKETS.getPreferredName());
        for (Bucket bucket : buckets) {
            bucket.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }

    /**
     * Bounded heap whose top is the least-ranked bucket; insertWithOverflow evicts that one once
     * the queue is full.
     */
    static class BucketPriorityQueue extends PriorityQueue<Bucket> {

        public BucketPriorityQueue(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(Bucket o1, Bucket o2) {
            // A bucket ranks lower when it has fewer documents, e.g. counts 3 and 8 give 8 - 3 = 5
            // > 0, so the count-3 bucket is evicted first.
            long i = o2.getDocCount() - o1.getDocCount();
            if (i == 0L) {
                // Equal counts fall back to code order, so the smaller code ranks lower.
                i = o2.compareTo(o1);
                if (i == 0) {
                    // Identity hashes separate distinct buckets that share both count and code.
                    i = System.identityHashCode(o2) - System.identityHashCode(o1);
                }
            }
            return i > 0L;
        }
    }
}
