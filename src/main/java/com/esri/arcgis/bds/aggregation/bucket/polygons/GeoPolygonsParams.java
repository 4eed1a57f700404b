/*
 * Holds defaults and request field names for the polygon aggregation, as constants of a class that
 * cannot be instantiated.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import org.elasticsearch.common.ParseField;

/**
 * the constants of GeoPolygons params
 */

final class GeoPolygonsParams {
    public static final int DEFAULT_MAX_NUM_CELLS = 10000;
    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, five minutes, matching the cache remover's millisecond
     * sleep and timestamp arithmetic.
     */
    public static final long DEFAULT_CACHING_TIME = 5 * 60 * 1000;
    public static final String DEFAULT_CATEGORY_NAME = "___default_category_name___";
    public static final int DEFAULT_IN_MEMORY_INDEX_TREE_HEIGHT = 8;//default tree height
    /**
     * Each ParseField below names one request parameter, matched by its exact string.
     */
    public static final ParseField FIELD_SIZE =
        new ParseField("size");
    public static final ParseField FIELD_SHARD_SIZE =
        new ParseField("shard_size");
    public static final ParseField FIELD_POLYGON_INDEX_NAME =
        new ParseField("polygon_index");
    public static final ParseField FIELD_POLYGON_TYPE_NAME =
        new ParseField("polygon_type");
    public static final ParseField FIELD_POLYGON_ID_FIELD_NAME =
        new ParseField("polygon_id_field");
    public static final ParseField FIELD_POLYGON_SHAPE_FIELD_NAME =
            new ParseField("polygon_shape_field");
    public static final ParseField FIELD_CACHING_TIME_NAME =
        new ParseField("cache_time");
    public static final ParseField FIELD_IN_MEMORY_INDEX_TREE_HEIGHT_NAME =
        new ParseField("in_memory_tree_height");
    public static final ParseField CLUSTER_NAME = new ParseField("cluster_name");

	public static final ParseField TCP_PORT_NUMBER = new ParseField("tcp_port_number");

    /**
     * Throwing rather than staying empty also blocks creation through reflection.
     */
    private GeoPolygonsParams() { throw new AssertionError("No instances intended"); }
}
