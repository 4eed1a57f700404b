/*
 * Holds the string keys of a metadata property set as camel-case names. Defaults seeds 19 of these
 * 32 keys into DEFAULT_METADATA_PROPERTIES, and the rest have no entry there.
 */
package com.esri.arcgis.bds;

public final class MetadataProperties
{
    public final static String ALIAS_NAME = "aliasName";
    public final static String INDEX_NAME_PREFIX = "indexNamePrefix";
    public final static String INDEX_TYPE_NAME = "indexTypeName";
    public final static String OID_FIELD_NAME = "oidFieldName";
    public final static String GLOBAL_ID_FIELD_NAME = "globalIdFieldName";
    public final static String TRACK_ID_FIELD_NAME = "trackIdFieldName";
    public final static String START_TIME_FIELD_NAME = "startTimeFieldName";
    public final static String END_TIME_FIELD_NAME = "endTimeFieldName";
    public final static String GEOMETRY_FIELD_NAME = "geometryFieldName";
    public final static String GEOMETRY_TYPE = "geometryType";
    /**
     * Seeded as 60 and esriTimeUnitsSeconds; TimeIntervalUnits.normalize turns any units text into
     * a constant name.
     */
    public final static String TIME_INTERVAL = "timeInterval";
    public final static String TIME_INTERVAL_UNITS = "timeIntervalUnits";
    public final static String HAS_LIVE_DATA = "hasLiveData";
    public final static String HAS_Z = "hasZ";
    public final static String ENABLE_Z_DEFAULTS = "enableZDefaults";
    public final static String Z_DEFAULT = "zDefault";
    public final static String OBJECTID_STRATEGY = "objectIdStrategy";
    public final static String ROLLING_INDEX_STRATEGY = "rollingIndexStrategy";
    /**
     * Seeded as the strings 0 and 1000.
     */
    public final static String OID_SEED = "oidSeed";
    public final static String OID_BLOCK_SIZE = "oidBlockSize";
    /**
     * These three have defaults in Defaults (1, 1 and -1) but are not put into
     * DEFAULT_METADATA_PROPERTIES.
     */
    public final static String REPLICATION_FACTOR = "replicationFactor";
    public final static String REFRESH_INTERVAL = "refreshInterval";
    public final static String NUMBER_OF_SHARDS = "numberOfShards";
    public final static String ESRI_GEO_HASHES = "esriGeoHashes";
    public final static String DATA_RETENTION = "dataRetention";
    public final static String DATA_RETENTION_STRATEGY = "dataRetentionStrategy";
  public final static String DATA_RETENTION_STRATEGY_UNITS =
                                                           "dataRetentionStrategyUnits";
  public final static String DATA_RETENTION_WHERE_CLAUSE =
                                                         "dataRetentionWhereClause";
    public final static String MAX_RECORD_COUNT = "maxRecordCount";
    public final static String HAS_OBSERVATIONAL_DATA = "hasObservationalData";
  /**
   * These two also have Defaults values, 50m and 0.025, that the seeded map leaves out.
   */
  public final static String GEO_SHAPE_PRECISION = "geoShapePrecision";
  public final static String GEO_SHAPE_DISTANCE_ERROR_PCT =
                                                          "geoShapeDistanceErrorPct";
}
