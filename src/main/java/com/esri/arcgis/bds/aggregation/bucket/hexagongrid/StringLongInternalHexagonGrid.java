/*
 * Holds one shard's partial results of a hexagon grid aggregation as buckets keyed by a packed
 * long cell coordinate, and merges such partial results. doReduce groups the buckets of every
 * partial result by coordinate. It reduces each group into one bucket, summing doc counts and
 * reducing sub-aggregations. It then keeps only the requiredSize buckets with the highest counts,
 * in descending count order. Stream reads and writes must use the same field order on both the
 * grid and the bucket.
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
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.InternalMultiBucketAggregation;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;

/**
 * Intermediate Hexagon Grid Aggregation Bucket (partial results) supporting
 * reduction.
 */
public class StringLongInternalHexagonGrid extends InternalMultiBucketAggregation<
        StringLongInternalHexagonGrid, StringLongInternalHexagonGrid.Bucket> implements HexagonGrid {

    /**
     * One hexagon cell with its count and sub-aggregations; its natural order is the signed order
     * of the packed coordinate, which the priority queue uses to break ties.
     */
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket implements HexagonGrid.Bucket, Comparable<StringLongInternalHexagonGrid.Bucket> {

        protected int precision;
        protected long hexagonCoordAsLong;// x in the high 32 bits, y in the low 32 bits
        protected long docCount;        // doc count for the hexagon cell
        protected InternalAggregations aggregations;

        /**
         * Reads the fields in exactly the order writeTo writes them: coordinate as a fixed long,
         * count as a variable-length long, precision as a variable-length int, then
         * sub-aggregations. Changing one side alone corrupts the stream.
         */
        public Bucket(StreamInput in) throws IOException {
            hexagonCoordAsLong = in.readLong();
            docCount = in.readVLong();
            precision = in.readVInt();
            aggregations = InternalAggregations.readAggregations(in);
        }

        public Bucket(long hexagonCoordAsLong, long docCount, int precision, InternalAggregations aggregations) {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.hexagonCoordAsLong = hexagonCoordAsLong;
            this.precision = precision;
        }

        @Override
        public String getKeyAsString() {
            // The arithmetic shift takes the high 32 bits and the int cast keeps the low 32 bits.
            // For example, (3L << 32) | 5 with precision 10 gives the key "3:5:10".
            int xx = (int) (hexagonCoordAsLong >> 32);
            int yy = (int) (hexagonCoordAsLong);
            return xx + ":" + yy + ":" + precision;
        }

        @Override
        public Object getKey() {
            // The key object is the boxed packed long, while XContent output uses the
            // "x:y:precision" string.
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

        @Override
        public int compareTo(StringLongInternalHexagonGrid.Bucket other) {
            if (this.hexagonCoordAsLong > other.hexagonCoordAsLong) {
                return 1;
            }
            if (this.hexagonCoordAsLong < other.hexagonCoordAsLong) {
                return -1;
            }
            return 0;
        }

        /**
         * Assumes every bucket in the list is for this bucket's cell; coordinate and precision
         * come from the receiver. Counts are summed, so counts 4 and 7 give 11, and the
         * sub-aggregations are reduced together.
         */
        public StringLongInternalHexagonGrid.Bucket reduce(List<? extends StringLongInternalHexagonGrid.Bucket> buckets, ReduceContext context) {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (StringLongInternalHexagonGrid.Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            return new StringLongInternalHexagonGrid.Bucket(hexagonCoordAsLong, docCount, precision, aggs);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeLong(hexagonCoordAsLong);
            out.writeVLong(docCount);
            out.writeVInt(precision);
            aggregations.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // The key is rendered as the "x:y:precision" string, followed by doc_count and then
            // the sub-aggregation fields inside the same object.
            builder.startObject();
            builder.field(CommonFields.KEY.getPreferredName(), getKeyAsString());
            builder.field(CommonFields.DOC_COUNT.getPreferredName(), docCount);
            aggregations.toXContentInternal(builder, params);
            builder.endObject();
            return builder;
        }
    }

    static class BucketPriorityQueue extends PriorityQueue<StringLongInternalHexagonGrid.Bucket> {

        public BucketPriorityQueue(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(StringLongInternalHexagonGrid.Bucket o1, StringLongInternalHexagonGrid.Bucket o2) {
            // Lower doc count counts as "less", so the Lucene queue evicts the lowest counts
            // first and keeps the highest ones; ties fall back to the coordinate order.
            long i = o2.getDocCount() - o1.getDocCount();
            // When counts and coordinates are both equal, identity hash codes still tell two
            // distinct bucket objects apart.
            if (i == 0) {
                i = o2.compareTo(o1);
                if (i == 0) {
                    i = System.identityHashCode(o2) - System.identityHashCode(o1);
                }
            }
            // Example: o1 with count 5 and o2 with count 9 give i = 4, so o1 is less and is
            // dropped first when the queue is full.
            return i > 0;
        }
    }
    /**
     * Maximum number of buckets kept after reduction; it is serialized with the buckets so the
     * limit survives transport.
     */
    private int requiredSize;
    private List<StringLongInternalHexagonGrid.Bucket> buckets;

    /**
     * Reads requiredSize and then a counted bucket list, matching the size-then-count-then-buckets
     * order written by doWriteTo.
     */
    public StringLongInternalHexagonGrid(StreamInput in) throws IOException {
        super(in);
        requiredSize = readSize(in);
        buckets = in.readList(StringLongInternalHexagonGrid.Bucket::new);
    }

    public StringLongInternalHexagonGrid(String name, int requiredSize, List<StringLongInternalHexagonGrid.Bucket> buckets, List<PipelineAggregator> pipelineAggregators,
            Map<String, Object> metaData) {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public StringLongInternalHexagonGrid create(List<StringLongInternalHexagonGrid.Bucket> buckets) {
        return new StringLongInternalHexagonGrid(this.name, requiredSize, buckets, this.pipelineAggregators(), this.metaData);
    }

    @Override
    public StringLongInternalHexagonGrid.Bucket createBucket(InternalAggregations aggregations, StringLongInternalHexagonGrid.Bucket prototype) {
        return new StringLongInternalHexagonGrid.Bucket(prototype.hexagonCoordAsLong, prototype.docCount, prototype.precision, aggregations);
    }

    @Override
    public List<StringLongInternalHexagonGrid.Bucket> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    // reduce aggregates at cluster node level
    @Override
    public StringLongInternalHexagonGrid doReduce(List<InternalAggregation> aggregations, ReduceContext reduceContext) {
        // Maps each packed coordinate to all partial buckets for that cell across every incoming
        // result. The map is created on the first result, using that result's bucket count as its
        // initial capacity.
        HashMap<Long, List<StringLongInternalHexagonGrid.Bucket>> buckets = null;
        for (InternalAggregation aggregation : aggregations) {
            StringLongInternalHexagonGrid grid = (StringLongInternalHexagonGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (StringLongInternalHexagonGrid.Bucket bucket : grid.buckets) {
                List<StringLongInternalHexagonGrid.Bucket> existingBuckets = buckets.get(bucket.hexagonCoordAsLong);
                if (existingBuckets == null) {
                    // Sized for one bucket per partial result.
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.hexagonCoordAsLong, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // The queue holds the smaller of requiredSize and the number of distinct cells. With
        // requiredSize 10, four cells are all kept, while with 25 cells only the 10 highest counts
        // survive.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (Long key : buckets.keySet()) {
            List<StringLongInternalHexagonGrid.Bucket> sameCellBuckets = buckets.get(key);
            // The group's first bucket acts as the receiver and supplies the coordinate.
            // insertWithOverflow evicts the least bucket, the lowest count, once the queue is
            // full.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        StringLongInternalHexagonGrid.Bucket[] list = new StringLongInternalHexagonGrid.Bucket[ordered.size()];
        // pop returns the least bucket first, so filling the array from its end gives descending
        // counts. Counts 2, 8 and 5 pop as 2, 5, 8 into indices 2, 1, 0, giving [8, 5, 2].
        for (int i = ordered.size() - 1; i >= 0; --i) {
            list[i] = ordered.pop();
        }
        return new StringLongInternalHexagonGrid(getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        // Writes in the same order the StreamInput constructor reads.
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (StringLongInternalHexagonGrid.Bucket bucket : buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() {
        // Must equal the name the builder registers, so that the stream reader can find this
        // class.
        return StringLongHexagonGridAggregationBuilder.NAME;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException {
        // Buckets appear in list order, which after doReduce is descending doc count.
        builder.startArray(CommonFields.BUCKETS.getPreferredName());
        for (StringLongInternalHexagonGrid.Bucket bucket : buckets) {
            bucket.toXContent(builder, params);
        }
        builder.endArray();
        return builder;
    }
}
