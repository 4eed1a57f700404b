package com.esri.arcgis.bds.aggregation.esrigeohash;

import org.elasticsearch.common.ParseField;

/**
 * The request fields of the grid aggregations, named as their builders write them out.
 */
public final class ElasticEsriGeoHashParams {
    public static final ParseField FIELD_PRECISION = new ParseField("precision");
    public static final ParseField FIELD_SIZE = new ParseField("size");
    public static final ParseField FIELD_SHARD_SIZE = new ParseField("shard_size");
    public static final ParseField FIELD_STYLE = new ParseField("style");
    public static final ParseField FIELD_SR_ID = new ParseField("sr");

    private ElasticEsriGeoHashParams() {
    }
}
