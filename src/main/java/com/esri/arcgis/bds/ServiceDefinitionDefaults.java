/*
 * Holds service definition defaults: version, layer id, cluster name, datastore path, and provider
 * names and capability lists for map and feature services. The record count and extension flag
 * come from Defaults, so they follow MIN_RECORD_COUNT (10000) and the string false.
 */
package com.esri.arcgis.bds;

public class ServiceDefinitionDefaults
{
	public static final double VERSION = 10.6;
	public static final String LAYER_ID = "0";
	public static final String CLUSTER_NAME = "default";
	public static final String DATASTORE_PATH =
											  "/nosqlDatabases/AGSDataStore_bigdata_badmf";
	public static final String MS_PROVIDER = "MapServerBDS";
	public static final String FS_PROVIDER = "FeatureServerBDS";
	public static final String MS_CAPABILITIES = "Map,Query,Data";
	public static final String FS_CAPABILITIES =
											   "Query,Create,Update,Delete,Editing";
	public static final int MAX_RECORD_COUNT = Defaults.DEFAULT_MAX_RECORD_COUNT;

	public static final String DEFAULT_FEATURE_SERVER_EXTENSION_ENABLED =
																		Defaults.DEFAULT_FEATURE_SERVER_EXTENSION_ENABLED;
}
