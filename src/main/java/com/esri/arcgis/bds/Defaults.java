/*
 * Collects constant defaults and reserved names for the package: Elasticsearch timeouts and field
 * names, object-id and rolling-index strategies, geo hash settings, aggregation renderer styling,
 * record-count limits and data retention. Several constants are built from others, so changing one
 * shifts the rest; for example DEFAULT_OID_BLOCK_SIZE follows
 * DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH, and DEFAULT_MAX_RECORD_COUNT follows MIN_RECORD_COUNT. A
 * static block then fills DEFAULT_METADATA_PROPERTIES, keyed by MetadataProperties names, with the
 * string form of these defaults.
 */
package com.esri.arcgis.bds;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds default values and reserved names.
 */
public final class Defaults {

	public static final String ES_VERSION = "es5-5-0";

	/**
	 * Timeout strings carry their unit as a suffix, as Elasticsearch time values do:
	 * delete-by-query gets 45 minutes against the 2 minute default for other actions.
	 */
	public static final String DELETE_BY_QUERY_ACTION_TIME_OUT = "45m";
	public static final String DEFAULT_ACTION_TIME_OUT = "2m"; // 2 minutes.
	public static final int DEFAULT_REPLICATION_FACTOR = 1;
	public static final int DEFAULT_SHARDS_COUNT = -1;

	public static final int DEFAULT_TIME_INTERVAL = 60; // 60 Seconds => 1 Minute
	public static final String DEFAULT_TIME_INTERVAL_UNITS = "esriTimeUnitsSeconds";

	public static final boolean DEFAULT_HAS_LIVE_DATA = true;

	public static final boolean DEFAULT_HAS_Z = false;
	public static final boolean DEFAULT_ENABLE_Z_DEFAULTS = true;
	public static final double DEFAULT_Z_DEFAULT = 0;

	public static final String DEFAULT_ES_ID_FIELD_NAME = "_id"; // The _id field
																 // is a specially
																 // identified
																 // field name by
																 // ES.
	public static final String DEFAULT_OBJECT_ID_FIELD_NAME = "objectid";
	/**
	 * The static block seeds this name into DEFAULT_METADATA_PROPERTIES under
	 * GLOBAL_ID_FIELD_NAME.
	 */
	public static final String DEFAULT_GLOBAL_ID_FIELD_NAME = "globalid";
	public static final String DEFAULT_GEOMETRY_FIELD_NAME = "geometry";

	/**
	 * Superseded by DEFAULT_TIMESTAMP_FIELD_NAME, which uses the same ---name--- form as the
	 * metadata, services and geo hash names.
	 */
	@Deprecated
	public static final String DEFAULT_TIMESTAMP_FIELD_NAME_1050 = "_timestamp";
	public static final String DEFAULT_TIMESTAMP_FIELD_NAME = "---timestamp---";

	/**
	 * Still listed in RESERVED_TYPE_NAMES, so this older name stays reserved alongside
	 * METADATA_TYPE_NAME.
	 */
	@Deprecated
	public static final String METADATA_TYPE_NAME_1040 = ".metadata.";
	public static final String METADATA_TYPE_NAME = "---metadata---";

	public static final String DEFAULT_TYPE_NAME = "_default_";

	public static final String SERVICE_DEFINITION_TYPE_NAME = "---services---";

	// Reserved type names, anything else OK.
	public static final String[] RESERVED_TYPE_NAMES = { Defaults.METADATA_TYPE_NAME_1040,
														 Defaults.METADATA_TYPE_NAME,
														 Defaults.DEFAULT_TYPE_NAME,
														 Defaults.SERVICE_DEFINITION_TYPE_NAME };

	public static final String OBJECTID_GENERATOR_ID_NAME = "object_id_generator";

	public static final String DATASOURCE_METADATA_ID_NAME = "data_source_metadata";

	/**
	 * The last entry is a literal with the same text as METADATA_TYPE_NAME, so changing that
	 * constant does not change this entry.
	 */
	public static final String[] RESERVED_DATASOURCE_NAMES = { ".dsconfig",
															   "searchguard",
															   ".kibana",

															   "---metadata---" };

	/**
	 * Arrays.asList gives a fixed-size view backed by RESERVED_DATASOURCE_NAMES: add or remove
	 * throws UnsupportedOperationException, and writes to the array show through the list.
	 */
	public static final List<String> RESERVED_DATASOURCE_NAMES_LIST = Arrays.asList(RESERVED_DATASOURCE_NAMES);

	/**
	 * The static block stores its toString, the enum name ObjectId64Bit, and
	 * ObjectIdStrategy.getObjectIdStrategy maps that text back to this value.
	 */
	public static final ObjectIdStrategy DEFAULT_OBJECTID_STRATEGY = ObjectIdStrategy.ObjectId64Bit;
	/**
	 * Stored as Daily in the metadata map; RollingIndexStrategy.getRollingIndexStrategy reads it
	 * back ignoring case.
	 */
	public static final RollingIndexStrategy DEFAULT_ROLLING_INDEX_STRATEGY = RollingIndexStrategy.Daily;

	public static final int DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH = 1000;

	/**
	 * Widened from the int fetch count, so the default block size is 1000, stored by the static
	 * block as the text 1000.
	 */
	public static final long DEFAULT_OID_BLOCK_SIZE = DEFAULT_NUMBER_OF_OBJECT_IDS_TO_FETCH;
	public static final long DEFAULT_OID_SEED = 0;

	public static final int DEFAULT_REFRESH_INTERVAL = 1;

	public static final int WGS84_ESRI_GEO_HASH_WKID = 4326;
	public static final int WM_ESRI_GEO_HASH_WKID = 102100;
	/**
	 * The hashes below pass their WKID as the strings 4326 and 102100 rather than using these int
	 * constants, so a change here does not reach them.
	 */
	public static final int DEFAULT_ESRI_GEO_HASH_WKID = Defaults.WGS84_ESRI_GEO_HASH_WKID;

	public static final int DEFAULT_ESRI_GEO_HASH_PRECISION = 30;
	/**
	 * The plain geohash uses WKID 4326 at precision 12, while the three grid hashes share
	 * DEFAULT_ESRI_GEO_HASH_PRECISION, 30.
	 */
	public static final EsriGeoHash DEFAULT_GEOHASH_4326_12 = new EsriGeoHash(GeoHashStyle.geohash, "4326", 12);

	/**
	 * The HORIZONTAL hash uses the flatTriangle style and the VERTICAL one uses pointyTriangle.
	 */
	public static final EsriGeoHash DEFAULT_TRIANGLE_102100_HORIZONTAL_HASH =
																			new EsriGeoHash(GeoHashStyle.flatTriangle, "102100", DEFAULT_ESRI_GEO_HASH_PRECISION);
	public static final EsriGeoHash DEFAULT_TRIANGLE_102100_VERTICAL_HASH =
																		  new EsriGeoHash(GeoHashStyle.pointyTriangle, "102100", DEFAULT_ESRI_GEO_HASH_PRECISION);
	public static final EsriGeoHash DEFAULT_SQUARE_102100_HASH =
															   new EsriGeoHash(GeoHashStyle.square, "102100", DEFAULT_ESRI_GEO_HASH_PRECISION);

	/**
	 * The standard set holds the three 102100 grid hashes; the extended set is the same three with
	 * the 4326 geohash placed first.
	 */
	public static final EsriGeoHash[] DEFAULT_ESRI_GEO_HASHES_ARRAY = { DEFAULT_TRIANGLE_102100_HORIZONTAL_HASH,
																		DEFAULT_TRIANGLE_102100_VERTICAL_HASH,
																		DEFAULT_SQUARE_102100_HASH };

	public static final EsriGeoHash[] DEFAULT_EXTENDED_ESRI_GEO_HASHES_ARRAY = { DEFAULT_GEOHASH_4326_12,
																				 DEFAULT_TRIANGLE_102100_HORIZONTAL_HASH,
																				 DEFAULT_TRIANGLE_102100_VERTICAL_HASH,
																				 DEFAULT_SQUARE_102100_HASH };

	/**
	 * Both lists are fixed-size views over the arrays above, so they share elements and order with
	 * them.
	 */
	public static final List<EsriGeoHash> DEFAULT_ESRI_GEO_HASHES = Arrays.asList(DEFAULT_ESRI_GEO_HASHES_ARRAY);

	public static final List<EsriGeoHash> DEFAULT_EXTENDED_ESRI_GEO_HASHES =
																		   Arrays.asList(DEFAULT_EXTENDED_ESRI_GEO_HASHES_ARRAY);

	// Reserved field name for geo hashes
	public static final String DEFAULT_ESRI_GEO_HASH_FIELD_NAME = "---geo_hash---";

	public static final String DEFAULT_AGGREGATION_RENDERER_STYLE = "Grid";
	public static final int DEFAULT_AGGREGATION_RENDERER_FEATURE_THRESHOLD = 2000;
	public static final int DEFAULT_AGGREGATION_RENDERER_LOD_OFFSET = 0;
	public static final int DEFAULT_AGGREGATION_RENDERER_MIN_BIN_SIZE_IN_PIXELS = 25;
	public static final int[] DEFAULT_AGGREGATION_RENDERER_BACKGROUND_COLOR = { 0,0,0,0 }; // transparent
	public static final boolean DEFAULT_AGGREGATION_RENDERER_FULL_LOD_GRID = false;
	public static final String DEFAULT_AGGREGATION_RENDERER_GEOHASH_STYLE = "geohash"; // GeoHashStyle
																					   // enum
																					   // value
																					   // as
																					   // string
	public static final String DEFAULT_AGGREGATION_RENDERER_GEOHASH_SR = "102100";
	public static final String DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_FIELD_NAME = "";
	public static final String DEFAULT_AGGREGATION_RENDERER_FIELD_STATISTIC_TYPE = "";
	/**
	 * Same four-component layout as the background color; only the last component differs from it,
	 * 255 instead of 0.
	 */
	public static final int[] DEFAULT_AGGREGATION_RENDERER_LABELS_COLOR = new int[] { 0,
																					  0,
																					  0,
																					  255 };
	public static final String DEFAULT_AGGREGATION_RENDERER_LABELS_FONT = "Arial";
	public static final int DEFAULT_AGGREGATION_RENDERER_LABELS_SIZE = 12;
	public static final String DEFAULT_AGGREGATION_RENDERER_LABELS_STYLE = "PLAIN";
	public static final String DEFAULT_AGGREGATION_RENDERER_LABELS_FORMAT = "###.#KMB";
	public static final String DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_TYPE = "Continuous";
	public static final boolean DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_NORMALIZE_BY_BIN_AREA = false;
	// Continuous color ramp so here we have min-max for multiple attributes
	public static final int[] DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_COLOR = new int[] { 255,
																								0,
																								0,
																								50 };
	/**
	 * Min and max colors differ only in their last component, 50 versus 255, while the outline
	 * colors and widths below are equal at both ends.
	 */
	public static final int[] DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_COLOR = new int[] { 255,
																								0,
																								0,
																								255 };
	public static final int[] DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_COLOR = new int[] { 0,
																										 0,
																										 0,
																										 100 };
	public static final int[] DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_COLOR = new int[] { 0,
																										 0,
																										 0,
																										 100 };
	public static final double DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_OUTLINE_WIDTH = 0.5;
	public static final double DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_OUTLINE_WIDTH = 0.5;
	/**
	 * Boxed Integer so these can hold null, which is their default; unboxing either one without a
	 * null check throws NullPointerException.
	 */
	public static final Integer DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_VALUE = null;
	public static final Integer DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_VALUE = null;
	public static final int DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MIN_SIZE = 100;
	public static final int DEFAULT_AGGREGATION_RENDERER_BIN_RENDERER_MAX_SIZE = 100;

	public static final int MAX_TERMS_QUERY_LIMIT = 1024;

	public static final boolean DEFAULT_DATA_RETENTION = false;
	public static final int DEFAULT_DATA_RETENTION_STRATEGY = 1;
	/**
	 * ChronoUnit.MONTHS.toString() yields Months, the text the static block stores next to 1 from
	 * DEFAULT_DATA_RETENTION_STRATEGY.
	 */
	public static final ChronoUnit DEFAULT_DATA_RETENTION_STRATEGY_UNITS = ChronoUnit.MONTHS;
	public static final String DEFAULT_DATA_RETENTION_WHERE_CLAUSE = "";

	public static final int REINDEX_SCROLLER_BATCH_SIZE = 1000;

	public static final int MIN_RECORD_COUNT = 10000;
	/**
	 * Equal to MIN_RECORD_COUNT, 10000, and ServiceDefinitionDefaults.MAX_RECORD_COUNT reads this
	 * value, so raising the minimum raises both defaults; the standard maximum of 32000 and the
	 * tile maximum of 10000 are set independently.
	 */
	public static final int DEFAULT_MAX_RECORD_COUNT = MIN_RECORD_COUNT;
	public static final int DEFAULT_STANDARD_MAX_RECORD_COUNT = 32000;
	public static final int DEFAULT_TILE_MAX_RECORD_COUNT = 10000;

	public static final int UPDATE_RETRY_ON_CONFLICT = 10000;

	public static final boolean DEFAULT_HAS_OBSERVATIONAL_DATA = false;
	/**
	 * A string, not a boolean, and ServiceDefinitionDefaults copies it as a string.
	 */
	public static final String DEFAULT_FEATURE_SERVER_EXTENSION_ENABLED = "false";

	public static final String DEFAULT_GEO_SHAPE_PRECISION = "50m";
	public static final double DEFAULT_GEO_SHAPE_DISTANCE_ERROR_PCT =
																  0.025;

	/**
	 * epoch_millis is the Elasticsearch date format for milliseconds since the Unix epoch.
	 */
	public static final String DEFAULT_ES_DATE_FIELD_FORMAT = "epoch_millis";

	/**
	 * Static initializers run in textual order, so this map exists before the static block below
	 * fills it. It is a plain HashMap with no unmodifiable wrapper, so a put from any caller
	 * changes what every later reader sees.
	 */
	public static final Map<String, String> DEFAULT_METADATA_PROPERTIES = new
																		  HashMap<String, String>();

	static {
		// Each value is stored as text: booleans become true or false, numbers become decimal text
		// and enums become their names, e.g. 1 for the retention strategy and Months for its
		// units.
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.DATA_RETENTION,
										Boolean.toString(DEFAULT_DATA_RETENTION));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.DATA_RETENTION_STRATEGY,
										Integer.toString(DEFAULT_DATA_RETENTION_STRATEGY));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.DATA_RETENTION_STRATEGY_UNITS,
										DEFAULT_DATA_RETENTION_STRATEGY_UNITS.toString());
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.DATA_RETENTION_WHERE_CLAUSE,
										DEFAULT_DATA_RETENTION_WHERE_CLAUSE);

		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.GLOBAL_ID_FIELD_NAME,
										Defaults.DEFAULT_GLOBAL_ID_FIELD_NAME);

		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.ESRI_GEO_HASHES, "");

		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.HAS_LIVE_DATA,
										Boolean.toString(DEFAULT_HAS_LIVE_DATA));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.HAS_OBSERVATIONAL_DATA,
										Boolean.toString(DEFAULT_HAS_OBSERVATIONAL_DATA));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.OBJECTID_STRATEGY,
										DEFAULT_OBJECTID_STRATEGY.toString());
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.MAX_RECORD_COUNT,
										Integer.toString(DEFAULT_MAX_RECORD_COUNT));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.OID_BLOCK_SIZE,
										Long.toString(DEFAULT_OID_BLOCK_SIZE));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.OID_SEED,
										Long.toString(DEFAULT_OID_SEED));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.OID_FIELD_NAME,
										Defaults.DEFAULT_OBJECT_ID_FIELD_NAME);
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.ROLLING_INDEX_STRATEGY,
										DEFAULT_ROLLING_INDEX_STRATEGY.toString());
		// Stored as 60 with units esriTimeUnitsSeconds, which is exactly the name of
		// TimeIntervalUnits.esriTimeUnitsSeconds.
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.TIME_INTERVAL,
										Integer.toString(DEFAULT_TIME_INTERVAL));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.TIME_INTERVAL_UNITS,
										DEFAULT_TIME_INTERVAL_UNITS);

		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.HAS_Z,
										Boolean.toString(DEFAULT_HAS_Z));
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.ENABLE_Z_DEFAULTS,
										Boolean.toString(DEFAULT_ENABLE_Z_DEFAULTS));
		// Double.toString gives 0.0 here, not 0.
		DEFAULT_METADATA_PROPERTIES.put(MetadataProperties.Z_DEFAULT,
										Double.toString(DEFAULT_Z_DEFAULT));
	}
}
