/*
 * Holds one shard's polygon buckets, each made of a name, a document count and sub-aggregation
 * results, and carries them between nodes. The StreamInput constructors read exactly what
 * doWriteTo and Bucket.writeTo write, in the same order. doReduce merges the results of all shards
 * by bucket name, summing counts and reducing sub-aggregations. It then ranks the merged buckets
 * with BucketPriorityQueue and keeps requiredSize of them. doXContentBody renders the buckets as
 * an array of objects holding key, doc_count and the sub-aggregations.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import com.esri.arcgis.bds.aggregation.bucket.GeoPolygons;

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

/**
 * Shard-level result of a polygon aggregation whose buckets are keyed by polygon id (or the
 * default category); the coordinating node merges these with doReduce.
 */
public class InternalGeoPolygons extends InternalMultiBucketAggregation<InternalGeoPolygons, InternalGeoPolygons.Bucket>
        implements GeoPolygons {

    /**
     * The documents of one polygon: its id, a document count and sub-aggregations.
     */
    static class Bucket extends InternalMultiBucketAggregation.InternalBucket
            implements GeoPolygons.Bucket, Comparable<Bucket> {

        /**
         * The bucket key; it is used for equality when shards are merged and for ordering when
         * counts tie.
         */
        protected String name;
        protected long docCount;
        protected InternalAggregations aggregations;

        public Bucket(String name, long docCount, InternalAggregations aggregations) {
            this.name = name;
            this.docCount = docCount;
            this.aggregations = aggregations;
        }

        /**
         * Must read the fields in the order writeTo writes them: the name as a string, the count
         * as a variable-length long, then the sub-aggregations.
         */
        private Bucket(StreamInput in) throws IOException {
            name = in.readString();
            docCount = in.readVLong();
            aggregations = InternalAggregations.readAggregations(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(name);
            out.writeVLong(docCount);
            aggregations.writeTo(out);
        }

        @Override
        public String getKeyAsString() {
            return name;
        }

        @Override
        public Object getKey() {
            return name;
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
         * Compares buckets by plain String order of their names; BucketPriorityQueue uses this to
         * break ties between equal counts.
         */
        @Override
        public int compareTo(Bucket other) {
            return name.compareTo(other.name);
        }

        /**
         * Called on the first bucket of a same-name group, and the merged bucket keeps that name.
         * For example, shard counts of 4 and 6 give a bucket with a count of 10, and its
         * sub-aggregations are reduced together.
         */
        public Bucket reduce(List<? extends Bucket> buckets, InternalAggregation.ReduceContext context) {
            List<InternalAggregations> aggregationsList = new ArrayList<>(buckets.size());
            long docCount = 0;
            for (Bucket bucket : buckets) {
                docCount += bucket.docCount;
                aggregationsList.add(bucket.aggregations);
            }
            // Sub-aggregations are reduced per name, so each polygon's metrics combine only
            // results from the same polygon.
            InternalAggregations aggs = InternalAggregations.reduce(aggregationsList, context);
            return new Bucket(name, docCount, aggs);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field(Aggregation.CommonFields.KEY.getPreferredName(), getKeyAsString());
            builder.field(Aggregation.CommonFields.DOC_COUNT.getPreferredName(), docCount);
            // The sub-aggregations are written as fields of this bucket object, beside key and
            // doc_count.
            aggregations.toXContentInternal(builder, params);
            builder.endObject();
            return builder;
        }
    }

    private int requiredSize;
    private List<Bucket> buckets;

    public InternalGeoPolygons(StreamInput in) throws IOException {
        super(in);
        // readSize must mirror the writeSize call in doWriteTo, and it must come before the bucket
        // list.
        requiredSize = readSize(in);
        // Reads the list doWriteTo wrote, each entry through the private stream constructor of
        // Bucket.
        buckets = in.readList(Bucket::new);
    }

    public InternalGeoPolygons(String name, int requiredSize, List<Bucket> buckets,
                               List<PipelineAggregator> pipelineAggregators, Map<String, Object> metaData) {
        super(name, pipelineAggregators, metaData);
        this.requiredSize = requiredSize;
        this.buckets = buckets;
    }

    @Override
    public InternalGeoPolygons create(List<Bucket> buckets) {
        return new InternalGeoPolygons(name, requiredSize, buckets, pipelineAggregators(), metaData);
    }

    @Override
    public Bucket createBucket(InternalAggregations aggregations, Bucket prototype) {
        // Keeps the prototype's name and count and swaps in the given sub-aggregations.
        return new Bucket(prototype.name, prototype.docCount, aggregations);
    }

    @Override
    public List<Bucket> getBuckets() {
        // Callers get a read-only view of the bucket list; writes through it fail.
        return Collections.unmodifiableList(buckets);
    }

    /**
     * Groups the shards' buckets by polygon id, reduces each group, and keeps the requiredSize
     * buckets with the highest counts.
     */
    @Override
    public InternalGeoPolygons doReduce(List<InternalAggregation> aggregations, InternalAggregation.ReduceContext reduceContext) {
        // This local map shadows the buckets field. It maps each name to every shard's bucket with
        // that name, so each polygon is merged exactly once.
        HashMap<String, List<Bucket>> buckets = new HashMap<>();
        for (InternalAggregation aggregation : aggregations) {
            for (Bucket bucket : ((InternalGeoPolygons) aggregation).buckets) {
                buckets.computeIfAbsent(bucket.name, k -> new ArrayList<>(aggregations.size())).add(bucket);
            }
        }

        // No more queue slots than distinct names are needed. For example, 5 names with
        // requiredSize 3 give size 3, and the two lowest-ranked buckets are dropped.
        final int size = Math.min(requiredSize, buckets.size());
        BucketPriorityQueue ordered = new BucketPriorityQueue(size);
        for (List<Bucket> samePolygonBuckets : buckets.values()) {
            // Each group is reduced before it is queued, so ranking uses the counts summed across
            // all shards.
            ordered.insertWithOverflow(samePolygonBuckets.get(0).reduce(samePolygonBuckets, reduceContext));
        }
        Bucket[] list = new Bucket[ordered.size()];
        // pop returns the lowest-ranked bucket first, so filling the array from the end yields the
        // best-first order.
        for (int i = ordered.size() - 1; i >= 0; --i) {
            list[i] = ordered.pop();
        }
        // The merged result keeps requiredSize, so any further reduce of it applies the same cut.
        return new InternalGeoPolygons(getName(), requiredSize, Arrays.asList(list), pipelineAggregators(), getMetaData());
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        // Must stay paired with readSize in the stream constructor, followed by the list that
        // readList reads back.
        writeSize(requiredSize, out);
        out.writeList(buckets);
    }

    @Override
    public String getWriteableName() {
        // Labels the serialized result with GeoPolygonsAggregationBuilder.NAME.
        return GeoPolygonsAggregationBuilder.NAME;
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
     * Orders buckets by descending count, then by id.
     */
    static class BucketPriorityQueue extends PriorityQueue<Bucket> {

        public BucketPriorityQueue(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(Bucket o1, Bucket o2) {
            // A positive difference means o1 has the smaller count, ranks lower, and is evicted or
            // popped first.
            long i = o2.getDocCount() - o1.getDocCount();
            if (i == 0) {
                // When counts are equal, the bucket with the smaller name ranks lower. For
                // example, counts of 7 for b, 7 for a and 3 for c give the order b, a, c, and with
                // size 2 the bucket c is dropped.
                i = o2.compareTo(o1);
                if (i == 0) {
                    // The last resort when both counts and names are equal: object identity still
                    // gives distinct bucket objects an order.
                    i = System.identityHashCode(o2) - System.identityHashCode(o1);
                }
            }
            return i > 0;
        }
    }
}
