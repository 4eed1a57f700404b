/*
 * Holds the result of a triangle grid aggregation whose cells are keyed by a long code plus a
 * precision, each bucket carrying a document count and sub-aggregations. Shard results move
 * between nodes through the stream constructor and doWriteTo, which must read and write the same
 * fields in the same order. doReduce gathers the buckets of every shard result into one list per
 * code, lets the first bucket of each list merge its group, and keeps the requiredSize cells with
 * the highest counts through BucketPriorityQueue. When rendered, each code is turned into its
 * string form with ElasticEsriGeoHashUtils.long2TriangleCode and the bucket's precision.
 */
package com.esri.arcgis.bds.aggregation.bucket.trianglegrid;

import com.esri.arcgis.bds.aggregation.bucket.TriangleGrid;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;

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
 * Geo triangle grid aggregation based on long type
 *
 */
public class LongInternalTriangleGrid
    extends InternalMultiBucketAggregation<LongInternalTriangleGrid, LongInternalTriangleGrid.Bucket>
    implements TriangleGrid
{
    /**
     * One grid cell: triangleCode is the long-encoded cell id and precision is needed to turn it
     * back into its string key.
     */
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket
        implements TriangleGrid.Bucket, Comparable<LongInternalTriangleGrid.Bucket>
    {
        /**
         * Identity of the bucket for grouping in doReduce and for ordering in compareTo; getKey
         * returns it as a boxed Long.
         */
        protected long     triangleCode;
        /**
         * Documents that fell in this cell; reduce sums it across shards and BucketPriorityQueue
         * ranks buckets by it.
         */
        protected long     docCount;
        protected InternalAggregations aggregations;
        /**
         * Not part of the grouping key; it is only used to turn triangleCode into its string key.
         */
        protected int      precision;
        
        public Bucket(long triangleCode, long docCount, int precision, InternalAggregations aggregations)
        {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.triangleCode = triangleCode;
            this.precision = precision;
        }
        
        /**
         * Reads fields in the same order writeTo writes them: triangleCode, docCount, precision,
         * aggregations.
         */
        private Bucket(StreamInput in) throws IOException
        {
            triangleCode = in.readVLong();
            docCount = in.readVLong();
            precision = in.readVInt();
            aggregations = InternalAggregations.readAggregations(in);
        }
        
        @Override
        public void writeTo(StreamOutput out) throws IOException
        {
            // All four fields are written in the order the private stream constructor reads them,
            // with the code, count and precision in variable-length form, so a change on one side
            // must be made on the other.
            out.writeVLong(triangleCode);
            out.writeVLong(docCount);
            out.writeVInt(precision);
            aggregations.writeTo(out);
        }
     
        @Override
        public String getKeyAsString() {
            // Produces the string key that toXContent writes, decoded from the long code at this
            // bucket's precision.
            return ElasticEsriGeoHashUtils.long2TriangleCode(triangleCode, precision);
        }

        /**
         * Returns the raw long, unlike getKeyAsString; a parsed result holds only the string form.
         */
        @Override
        public Object getKey() { return triangleCode; }

        @Override
        public long getDocCount() { return docCount; }

        @Override
        public Aggregations getAggregations() { return aggregations; }
        
        @Override
        public int compareTo(LongInternalTriangleGrid.Bucket other) {
            // Compares the codes only; BucketPriorityQueue uses this to break ties between equal
            // doc counts.
            return Long.compare(this.triangleCode, other.triangleCode);
        }

        public LongInternalTriangleGrid.Bucket reduce(List<? extends LongInternalTriangleGrid.Bucket> buckets, ReduceContext context)
        {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (LongInternalTriangleGrid.Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            // The sub-aggregations of all shard copies are reduced together, so each metric inside
            // the cell covers all of its documents.
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            // Code and precision come from this bucket; doReduce groups by triangleCode alone, so
            // the merged bucket keeps the precision of the first bucket in its group.
            return new LongInternalTriangleGrid.Bucket(triangleCode, docCount, precision, aggs);
        }
        
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException
        {
            builder.startObject();
            builder.field(CommonFields.KEY.getPreferredName(), getKeyAsString());
            builder.field(CommonFields.DOC_COUNT.getPreferredName(), docCount);
            aggregations.toXContentInternal(builder, params);
            builder.endObject();
            return builder;
        }
    };
    
    /**
     * Upper bound on the buckets doReduce keeps; it is passed unchanged to every result built from
     * this one.
     */
    private int requiredSize;
    /**
     * After doReduce this list is in descending doc count order.
     */
    private List<LongInternalTriangleGrid.Bucket> buckets;

    public LongInternalTriangleGrid(StreamInput in) throws IOException
    {
        // super(in) reads the base fields first, so requiredSize and the bucket list must follow
        // in the order doWriteTo writes them.
        super(in);
        requiredSize = readSize(in);
        // readList reads a count and then builds one bucket per entry with the private stream
        // constructor, matching doWriteTo.
        buckets = in.readList(LongInternalTriangleGrid.Bucket::new);
    }

    public LongInternalTriangleGrid(
        String name, int requiredSize, List<LongInternalTriangleGrid.Bucket> buckets,
        List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
    {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public LongInternalTriangleGrid create(List<LongInternalTriangleGrid.Bucket> buckets)
    {
        // Rebuilds this result around a new bucket list, keeping the name, requiredSize, pipeline
        // aggregators and metadata.
        return new LongInternalTriangleGrid(
            this.name, this.requiredSize, buckets, this.pipelineAggregators(), this.metaData);
    }

    @Override
    public LongInternalTriangleGrid.Bucket createBucket(
        InternalAggregations aggregations, LongInternalTriangleGrid.Bucket prototype)
    {
        // Keeps the prototype's code, count and precision and swaps in only the given
        // sub-aggregations.
        return new LongInternalTriangleGrid.Bucket(
            prototype.triangleCode, prototype.docCount, prototype.precision, aggregations);
    }

    @Override
    public List<LongInternalTriangleGrid.Bucket> getBuckets() { return Collections.unmodifiableList(buckets); }

    /**
     * Groups buckets from every shard result by triangleCode, reduces each group into one bucket and
     * keeps the requiredSize buckets with the highest doc counts.
     */
    @Override
    public LongInternalTriangleGrid doReduce(List<InternalAggregation> aggregations, ReduceContext reduceContext)
    {
        // Created from the first shard result, sized by its bucket count.
        HashMap<Long, List<LongInternalTriangleGrid.Bucket>> buckets = null;
        for (InternalAggregation aggregation : aggregations)
        {
        	LongInternalTriangleGrid grid = (LongInternalTriangleGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (LongInternalTriangleGrid.Bucket bucket : grid.buckets)
            {
                List<LongInternalTriangleGrid.Bucket> existingBuckets = buckets.get(bucket.triangleCode);
                if (existingBuckets == null)
                {
                    // Sized for one bucket per shard result.
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.triangleCode, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // The queue needs no more room than there are distinct codes; for example requiredSize 10
        // with 4 codes gives a queue of 4.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (Long key : buckets.keySet())
        {
        	List<LongInternalTriangleGrid.Bucket> sameCellBuckets = buckets.get(key);
            // Once the queue is full, insertWithOverflow puts the new bucket in only if it ranks
            // above the current least one, which it then evicts.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        // pop returns the least bucket first, so filling the array from the end gives descending
        // counts; for example counts 9, 5 and 3 with requiredSize 2 keep 9 and 5, put 5 in slot 1
        // and 9 in slot 0.
        LongInternalTriangleGrid.Bucket[] list = new LongInternalTriangleGrid.Bucket[ordered.size()];
        for (int i = ordered.size() - 1; i >= 0; i--) {
            list[i] = ordered.pop();
        }
        return new LongInternalTriangleGrid(
            getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException
    {
        // Writes requiredSize, the bucket count and then each bucket, the order the stream
        // constructor reads them back.
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (LongInternalTriangleGrid.Bucket bucket : buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() { return "LongTriangleGrid"; }
    
    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException
    {
        // Each bucket adds one object holding its string key, doc count and sub-aggregations.
        builder.startArray(CommonFields.BUCKETS.getPreferredName());
            for (LongInternalTriangleGrid.Bucket bucket : buckets) {
                bucket.toXContent(builder, params);
            }
        builder.endArray();
        return builder;
    }

    /**
     * Lucene min-heap whose top is the weakest bucket, so that bucket is the first evicted when
     * the queue is full.
     */
    static class BucketPriorityQueue extends PriorityQueue<LongInternalTriangleGrid.Bucket>
    {
        public BucketPriorityQueue(int size) { super(size); }

        @Override
        protected boolean lessThan(LongInternalTriangleGrid.Bucket o1, LongInternalTriangleGrid.Bucket o2)
        {
            // o1 ranks below o2 when it has fewer documents, for example 3 against 7 gives i = 4
            // and true; equal counts fall back to the long codes, where the smaller code ranks
            // lower, and equal codes fall back to identity hash codes.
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
