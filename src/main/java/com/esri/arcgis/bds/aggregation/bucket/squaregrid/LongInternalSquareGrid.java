/*
 * Holds the square-grid aggregation result as buckets keyed by a long square code, each with a
 * document count, precision and sub-aggregations. Buckets travel between nodes through writeTo and
 * the stream constructors, which read fields in exactly the order they are written. doReduce
 * merges shard results by grouping buckets with equal codes and summing their counts and
 * sub-aggregations. It then keeps the requiredSize buckets with the most documents, using
 * BucketPriorityQueue, and returns them in descending count order.
 */
package com.esri.arcgis.bds.aggregation.bucket.squaregrid;

import com.esri.arcgis.bds.aggregation.bucket.SquareGrid;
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
 * Geo square grid aggregation based on long type
 *
 */
public class LongInternalSquareGrid
    extends InternalMultiBucketAggregation<LongInternalSquareGrid, LongInternalSquareGrid.Bucket>
    implements SquareGrid
{
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket
        implements SquareGrid.Bucket, Comparable<LongInternalSquareGrid.Bucket>
    {
        protected long     squareCode;
        protected long     docCount;
        protected InternalAggregations aggregations;
        protected int      precision;
        
        public Bucket(long squareCode, long docCount, int precision, InternalAggregations aggregations)
        {
            this.docCount = docCount;
            this.aggregations = aggregations;
            this.squareCode = squareCode;
            this.precision = precision;
        }
        
        /**
         * Must read squareCode, docCount, precision and aggregations in the same order that
         * writeTo writes them, or every following field is misread.
         */
        private Bucket(StreamInput in) throws IOException
        {
            squareCode = in.readVLong();
            docCount = in.readVLong();
            precision = in.readVInt();
            aggregations = InternalAggregations.readAggregations(in);
        }
        
        @Override
        public void writeTo(StreamOutput out) throws IOException
        {
            out.writeVLong(squareCode);
            out.writeVLong(docCount);
            out.writeVInt(precision);
            aggregations.writeTo(out);
        }
     
        @Override
        public String getKeyAsString() {
            // The code alone is ambiguous; the string form needs the precision as well.
            return ElasticEsriGeoHashUtils.long2SquareCode(squareCode, precision);
        }

        @Override
        public Object getKey() { return squareCode; }

        @Override
        public long getDocCount() { return docCount; }

        @Override
        public Aggregations getAggregations() { return aggregations; }
        
        /**
         * Orders by square code only, and BucketPriorityQueue uses it as its tie-break.
         */
        @Override
        public int compareTo(LongInternalSquareGrid.Bucket other) {
            return Long.compare(this.squareCode, other.squareCode);
        }

        /**
         * Keeps this bucket's code and precision, so callers pass only buckets sharing one code.
         * Counts add up: shards with 4 and 6 documents give 10, and sub-aggregations are reduced
         * together.
         */
        public LongInternalSquareGrid.Bucket reduce(List<? extends LongInternalSquareGrid.Bucket> buckets, ReduceContext context)
        {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (LongInternalSquareGrid.Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            return new LongInternalSquareGrid.Bucket(squareCode, docCount, precision, aggs);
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
     * Caps how many buckets doReduce keeps.
     */
    private int requiredSize;
    private List<LongInternalSquareGrid.Bucket> buckets;

    /**
     * Reads the size and then the bucket list, matching doWriteTo, which writes the size, a count
     * and then each bucket.
     */
    public LongInternalSquareGrid(StreamInput in) throws IOException
    {
        super(in);
        requiredSize = readSize(in);
        buckets = in.readList(LongInternalSquareGrid.Bucket::new);
    }

    public LongInternalSquareGrid(
        String name, int requiredSize, List<LongInternalSquareGrid.Bucket> buckets,
        List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData)
    {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public LongInternalSquareGrid create(List<LongInternalSquareGrid.Bucket> buckets)
    {
        return new LongInternalSquareGrid(
            this.name, this.requiredSize, buckets, this.pipelineAggregators(), this.metaData);
    }

    /**
     * Copies key, count and precision from the prototype and swaps in the given sub-aggregations.
     */
    @Override
    public LongInternalSquareGrid.Bucket createBucket(
        InternalAggregations aggregations, LongInternalSquareGrid.Bucket prototype)
    {
        return new LongInternalSquareGrid.Bucket(
            prototype.squareCode, prototype.docCount, prototype.precision, aggregations);
    }

    @Override
    public List<LongInternalSquareGrid.Bucket> getBuckets() { return Collections.unmodifiableList(buckets); }

    @Override
    public LongInternalSquareGrid doReduce(List<InternalAggregation> aggregations, ReduceContext reduceContext)
    {
        // Created lazily, sized to the first shard's bucket count.
        HashMap<Long, List<LongInternalSquareGrid.Bucket>> buckets = null;
        for (InternalAggregation aggregation : aggregations)
        {
        	LongInternalSquareGrid grid = (LongInternalSquareGrid) aggregation;
            if (buckets == null) {
                buckets = new HashMap<>(grid.buckets.size());
            }
            for (LongInternalSquareGrid.Bucket bucket : grid.buckets)
            {
                List<LongInternalSquareGrid.Bucket> existingBuckets = buckets.get(bucket.squareCode);
                if (existingBuckets == null)
                {
                    // Sized to the number of shard results, since each shard usually adds one
                    // bucket per cell.
                    existingBuckets = new ArrayList<>(aggregations.size());
                    buckets.put(bucket.squareCode, existingBuckets);
                }
                existingBuckets.add(bucket);
            }
        }

        // The queue capacity never exceeds the number of distinct cells.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (Long key : buckets.keySet())
        {
        	List<LongInternalSquareGrid.Bucket> sameCellBuckets = buckets.get(key);
            // insertWithOverflow evicts the least bucket once the queue is full, so only the top
            // counts remain.
            ordered.insertWithOverflow(sameCellBuckets.get(0).reduce(sameCellBuckets, reduceContext));
        }
        LongInternalSquareGrid.Bucket[] list = new LongInternalSquareGrid.Bucket[ordered.size()];
        // pop yields the least bucket first, so filling from the end gives descending order.
        // Counts 5 and 7 pop as 5 then 7, and the list becomes [7, 5].
        for (int i = ordered.size() - 1; i >= 0; i--) {
            list[i] = ordered.pop();
        }
        return new LongInternalSquareGrid(
            getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException
    {
        // Writes the count and buckets by hand in the format that readList consumes.
        writeSize(requiredSize, out);
        out.writeVInt(buckets.size());
        for (LongInternalSquareGrid.Bucket bucket : buckets) {
            bucket.writeTo(out);
        }
    }

    @Override
    public String getWriteableName() { return "LongSquareGrid"; }
    
    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException
    {
        builder.startArray(CommonFields.BUCKETS.getPreferredName());
            for (LongInternalSquareGrid.Bucket bucket : buckets) {
                bucket.toXContent(builder, params);
            }
        builder.endArray();
        return builder;
    }

    /**
     * Lucene's PriorityQueue keeps the least element on top, and lessThan makes fewer documents
     * mean less.
     */
    static class BucketPriorityQueue extends PriorityQueue<LongInternalSquareGrid.Bucket>
    {
        public BucketPriorityQueue(int size) { super(size); }

        @Override
        protected boolean lessThan(LongInternalSquareGrid.Bucket o1, LongInternalSquareGrid.Bucket o2)
        {
            // o1 is less when it has fewer documents. Example: o1 = 3 and o2 = 5 give 2 > 0. On
            // equal counts, the bucket with the smaller code is less and is evicted first.
            long i = o2.getDocCount() - o1.getDocCount();
            if (i == 0) {
                i = o2.compareTo(o1);
                if (i == 0) {
                    // A last resort that orders distinct objects with equal counts and codes by
                    // identity hash.
                    i = System.identityHashCode(o2) - System.identityHashCode(o1);
                }
            }
            return i > 0;
        }
    }
}
