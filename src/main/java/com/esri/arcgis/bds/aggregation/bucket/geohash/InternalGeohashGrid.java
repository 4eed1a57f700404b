/*
 * Holds the result of a geohash grid aggregation as a list of buckets, each keyed by an
 * Elasticsearch geohash long with a document count and sub-aggregations. Shard results move
 * between nodes through the stream constructor and doWriteTo, which must read and write the same
 * fields in the same order. doReduce gathers the buckets of every shard result into one list per
 * geohash long, lets the first bucket of each list merge its group, and keeps the requiredSize
 * cells with the highest counts through BucketPriorityQueue. The final result is rendered as a
 * buckets array whose keys are geohash strings.
 */
package com.esri.arcgis.bds.aggregation.bucket.geohash;

import com.esri.arcgis.bds.aggregation.bucket.GeohashGrid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.PriorityQueue;
import org.elasticsearch.common.geo.GeoHashUtils;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.InternalMultiBucketAggregation;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregator;

/**
 * Geohash grid aggregation over Elasticsearch geohash longs
 *
 */
public class InternalGeohashGrid
    extends InternalMultiBucketAggregation<InternalGeohashGrid, InternalGeohashGrid.Bucket>
    implements GeohashGrid
{
    /**
     * One grid cell: geohashAsLong is the Elasticsearch geohash long, which holds its own level.
     */
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket
        implements GeohashGrid.Bucket, Comparable<InternalGeohashGrid.Bucket>
    {
        /**
         * Sole identity of the bucket: doReduce groups by this value, compareTo orders by it, and
         * getKey and getKeyAsString decode it rather than storing a point or string.
         */
        protected long     geohashAsLong;
        /**
         * Documents that fell in this cell; reduce sums it across shards and BucketPriorityQueue
         * ranks buckets by it.
         */
        protected long     docCount;
        protected InternalAggregations aggregations;
        
        public Bucket(long geohashAsLong, long docCount, InternalAggregations aggregations)
        {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.geohashAsLong = geohashAsLong;
        }
        
        /**
         * Reads fields in the same order writeTo writes them: geohashAsLong, docCount, aggregations.
         */
        private Bucket(StreamInput in) throws IOException
        {
            geohashAsLong = in.readLong();
            docCount = in.readVLong();
            aggregations = InternalAggregations.readAggregations(in);
        }
        
        @Override
        public void writeTo(StreamOutput out) throws IOException
        {
            // writeLong uses a fixed eight bytes, while docCount below is variable-length; the
            // private stream constructor reads them with readLong and readVLong, so a change to
            // one side must be made to the other.
            out.writeLong(geohashAsLong);
            out.writeVLong(docCount);
            aggregations.writeTo(out);
        }
     
        @Override
        public String getKeyAsString() {
            // Produces the geohash text that toXContent writes as the bucket key.
            return GeoHashUtils.stringEncode(geohashAsLong);
        }

        @Override
        public GeoPoint getKey() { return GeoPoint.fromGeohash(geohashAsLong); }

        @Override
        public long getDocCount() { return docCount; }

        @Override
        public Aggregations getAggregations() { return aggregations; }
        
        @Override
        public int compareTo(InternalGeohashGrid.Bucket other) {
            // Compares the geohash longs only; BucketPriorityQueue uses this to break ties between
            // equal doc counts.
            return Long.compare(this.geohashAsLong, other.geohashAsLong);
        }

        /**
         * Merges buckets of the same cell from several shards: doc counts are summed and
         * sub-aggregations reduced. The code comes from this bucket, so all inputs must share it.
         */
        public InternalGeohashGrid.Bucket reduce(List<? extends InternalGeohashGrid.Bucket> buckets, ReduceContext context)
        {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (InternalGeohashGrid.Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            // The sub-aggregations of all shard copies are reduced together, so each metric inside
            // the cell covers all of its documents.
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            // The code comes from this bucket; doReduce calls reduce on the first bucket of a
            // group whose members all share the same geohash long.
            return new InternalGeohashGrid.Bucket(geohashAsLong, docCount, aggs);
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
    private List<InternalGeohashGrid.Bucket> buckets;

    public InternalGeohashGrid(StreamInput in) throws IOException
    {
        // super(in) reads the base fields first, so requiredSize and the bucket list must follow
        // in the order doWriteTo writes them.
        super(in);
        requiredSize = readSize(in);
        // readList reads a count and then builds one bucket per entry with the private stream
        // constructor, matching the count and bucket writes in doWriteTo.
        buckets = in.readList(InternalGeohashGrid.Bucket::new);
    }

    public InternalGeohashGrid(
        String name, int requiredSize, List<InternalGeohashGrid.Bucket> buckets,
        List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
    {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public InternalGeohashGrid create(List<InternalGeohashGrid.Bucket> buckets)
    {
        // Rebuilds this result around a new bucket list, keeping the name, requiredSize, pipeline
        // aggregators and metadata.
        return new InternalGeohashGrid(
            this.name, this.requiredSize, buckets, this.pipelineAggregators(), this.metaData);
    }

    @Override
    public InternalGeohashGrid.Bucket createBucket(
        InternalAggregations aggregations, InternalGeohashGrid.Bucket prototype)
    {
        // Keeps the prototype's code and count and swaps in only the given sub-aggregations.
        return new InternalGeohashGrid.Bucket(
            prototype.geohashAsLong, prototype.docCount, aggregations);
    }

    @Override
    public List<InternalGeohashGrid.Bucket> getBuckets() { return Collections.unmodifiableList(buckets); }

    /**
     * Groups buckets from every shard result by geohashAsLong, reduces each group into one bucket and
     * keeps the requiredSize buckets with the highest doc counts.
     */
    @Override
    public InternalGeohashGrid doReduce(List<InternalAggregation> aggregations, ReduceContext reduceContext)
    {
        // Created from the first shard result, sized by its bucket count.
        HashMap<Long, List<InternalGeohashGrid.Bucket>> buckets = null;
        for (InternalAggregation aggregation : aggregations)
        {
        	InternalGeohashGrid grid = (InternalGeohashGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (InternalGeohashGrid.Bucket bucket : grid.buckets)
            {
                List<InternalGeohashGrid.Bucket> existingBuckets = buckets.get(bucket.geohashAsLong);
                if (existingBuckets == null)
                {
                    // Sized for one bucket per shard result.
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.geohashAsLong, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // The queue needs no more room than there are distinct cells; for example requiredSize 10
        // with 4 cells gives a queue of 4.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (Long key : buckets.keySet())
        {
        	List<InternalGeohashGrid.Bucket> sameCellBuckets = buckets.get(key);
            // Once the queue is full, insertWithOverflow puts the new bucket in only if it ranks
            // above the current least one, which it then evicts.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        // pop returns the least bucket first, so filling the array from the end gives descending
        // counts; for example cells of 9, 5 and 3 documents with requiredSize 2 keep 9 and 5, put
        // 5 in slot 1 and 9 in slot 0.
        InternalGeohashGrid.Bucket[] list = new InternalGeohashGrid.Bucket[ordered.size()];
        for (int i = ordered.size() - 1; i >= 0; i--) {
            list[i] = ordered.pop();
        }
        return new InternalGeohashGrid(
            getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException
    {
        // Writes requiredSize, the bucket count and then each bucket, the order the stream
        // constructor reads them back.
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (InternalGeohashGrid.Bucket bucket : buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() { return "GeohashGrid"; }
    
    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException
    {
        // Each bucket adds one object holding its geohash string key, doc count and
        // sub-aggregations.
        builder.startArray(CommonFields.BUCKETS.getPreferredName());
            for (InternalGeohashGrid.Bucket bucket : buckets) {
                bucket.toXContent(builder, params);
            }
        builder.endArray();
        return builder;
    }

    /**
     * Lucene min-heap whose top is the weakest bucket, so that bucket is the first evicted when
     * the queue is full.
     */
    static class BucketPriorityQueue extends PriorityQueue<InternalGeohashGrid.Bucket>
    {
        public BucketPriorityQueue(int size) { super(size); }

        @Override
        protected boolean lessThan(InternalGeohashGrid.Bucket o1, InternalGeohashGrid.Bucket o2)
        {
            // o1 ranks below o2 when it has fewer documents, for example 3 against 7 gives i = 4
            // and true; equal counts fall back to the geohash long, where the smaller code ranks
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
