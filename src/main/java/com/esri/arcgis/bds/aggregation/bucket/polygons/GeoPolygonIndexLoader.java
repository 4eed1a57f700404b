/*
 * Loads polygon features from an Elasticsearch index into GeoPolygonsCache on demand, at most once
 * per index name while the layer is cached. The package-level entry point reads its settings from
 * an option map and checks the cache. Only on a miss does it call the private loader, which checks
 * again under a per-index-name lock before fetching. Fetching uses one static transport client to
 * localhost, runs a match-all search limited to the requested size, and turns each hit's shape
 * into a Polygon via GeoJSON. An empty result raises IllegalArgumentException, and nothing is
 * cached.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.OperatorImportFromGeoJson;
import com.esri.core.geometry.Polygon;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class GeoPolygonIndexLoader {

    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");
    /**
     * The weak interner returns one canonical String for each distinct index name, so equal names
     * lock the same object; names no longer referenced can be garbage collected.
     */
    private static Interner<String> stringLockObjects = Interners.newWeakInterner();
    /**
     * Time limit passed to actionGet for the polygon search, in Elasticsearch time-value format.
     */
    public static final String DEFAULT_ACTION_TIME_OUT = "2m";
    @Inject
    private static Client client = null;

    /**
     * The int and long casts unbox the option values, so a missing size, tree height or caching
     * time throws NullPointerException here.
     */
    static void loadPolygonIndexFeatures(Map<ParseField,Object> otherOptions) {

        // verify layer exists in cache
        // if not, try to download layer
        // if can't download layer throw exception.
        int inMemoryIndexTreeHeight = (int) otherOptions.get(GeoPolygonsParams.FIELD_IN_MEMORY_INDEX_TREE_HEIGHT_NAME);
        int requiredSize = (int) otherOptions.get(GeoPolygonsParams.FIELD_SIZE);
        long cachingTime = (long) otherOptions.get(GeoPolygonsParams.FIELD_CACHING_TIME_NAME);
        String polygonIndexName = (String) otherOptions.get(GeoPolygonsParams.FIELD_POLYGON_INDEX_NAME);
        String polygonTypeName = (String) otherOptions.get(GeoPolygonsParams.FIELD_POLYGON_TYPE_NAME);
        String polygonShapeFieldName = (String) otherOptions.get(GeoPolygonsParams.FIELD_POLYGON_SHAPE_FIELD_NAME);
        String polygonIdFieldName = (String) otherOptions.get(GeoPolygonsParams.FIELD_POLYGON_ID_FIELD_NAME);

        // Defaults used only when the options give no cluster name or port.
        String clusterName = "elasticsearch";
        int port = 9300;
        if(otherOptions.get(GeoPolygonsParams.CLUSTER_NAME)!=null)
            clusterName= (String) otherOptions.get(GeoPolygonsParams.CLUSTER_NAME);
        if(otherOptions.get(GeoPolygonsParams.TCP_PORT_NUMBER)!=null)
            port= (int) otherOptions.get(GeoPolygonsParams.TCP_PORT_NUMBER);

        // An unlocked check that skips locking when the layer is already cached; the private
        // overload checks again under the lock.
        if (!GeoPolygonsCache.isPolygonLayerExists(polygonIndexName, polygonIdFieldName))  {
            // the following synchronized method only loads the layer if no other thread has loaded it yet.
            GeoPolygonIndexLoader.loadPolygonIndexFeatures(polygonIndexName, polygonTypeName, polygonIdFieldName,
                    polygonShapeFieldName, requiredSize, inMemoryIndexTreeHeight, cachingTime, clusterName, port);

        }
    }

    private static void loadPolygonIndexFeatures(String indexName, String typeName, String idField, String shapeField, int size, int inMemoryIndexTreeHeight, long cachingTime, String clusterName,int port) {

        // Locks per index name only, so different indexes load in parallel while concurrent loads
        // of the same index run one after another.
        synchronized (stringLockObjects.intern(indexName)) {
            // The second check means only the first of several waiting callers loads; later ones
            // find the layer cached and return.
            if (!GeoPolygonsCache.isPolygonLayerExists(indexName,  idField)) {

                ArrayList<GeoPolygonsCache.PolygonWrapper> list = loadPolygonFeatures(indexName, typeName,  idField, shapeField, size,
                        clusterName, port);
                // An empty list means either zero hits or any failure during loading, because
                // loadPolygonFeatures clears the list on every exception.
                if(list.size()==0)
                    throw new IllegalArgumentException("Couldn't retrieve any polygon features from the given index '" +
                        indexName + "' at given tcp port '"+port+"' in the cluster '" + clusterName + "'.");
                // The layer is cached under the index name and id field, together with the
                // in-memory index tree height and caching time.
                GeoPolygonsCache.putPolygonLayer(indexName,  idField, list, inMemoryIndexTreeHeight, cachingTime);
            }
        }
    }


    // the loaded layer is held in memory by the polygon cache.
    private static ArrayList<GeoPolygonsCache.PolygonWrapper> loadPolygonFeatures(String indexName, String typeName, String idField, String shapeField,
                                                                                  int size, String clusterName,int port) {

        ArrayList<GeoPolygonsCache.PolygonWrapper> polygonInfos = new ArrayList<>();
        try {

            LOGGER.info("ES client injected?"+(GeoPolygonIndexLoader.client!=null));
            // A client, once created, is kept in the static field and reused for all later loads
            // whatever cluster name or port is passed afterwards; only one is ever created.
            synchronized (GeoPolygonIndexLoader.class) {
                if(GeoPolygonIndexLoader.client==null)
                {
                    if(clusterName == null)
                        throw new IllegalArgumentException("Required cluster name is null.");

                    Settings settings = Settings.builder()
                            .put("cluster.name", clusterName).build();

                    TransportClient transportClient = new PreBuiltTransportClient(settings);
                    transportClient.addTransportAddress(
                            new InetSocketTransportAddress(InetAddress.getByName("localhost"), port));

                    GeoPolygonIndexLoader.client = transportClient;
                }
            }

            // These checks run after the client exists; their exceptions are caught below and end
            // in an empty list.
            if(indexName == null)
                throw new IllegalArgumentException("Required polygon index name is null.");
            if(typeName == null)
                throw new IllegalArgumentException("Required polygon index type name is null.");
            if(idField == null)
                throw new IllegalArgumentException("Required polygon index id field name is null.");
            if(shapeField == null)
                throw new IllegalArgumentException("Required polygon index shape field name is null.");

            MatchAllQueryBuilder query = QueryBuilders.matchAllQuery();

            // setSize caps the number of hits, so an index holding 800 polygons with size 500
            // loads only 500 of them.
            SearchResponse response = client.prepareSearch(indexName).setTypes(typeName).setSize(size).setQuery(query).setFetchSource(true).execute().actionGet(DEFAULT_ACTION_TIME_OUT);

            SearchHit[] results = response.getHits().getHits();
            LOGGER.info(results.length + " polygon features loaded from index '" + indexName + "' " + ", id field '" + idField + "'");
            int count = 0;
            for (SearchHit hit : results) {
                Map<String, Object> result = hit.getSource();
                // A hit lacking the id or shape field throws here, and the catch below discards
                // every polygon loaded so far.
                String id = result.get(idField).toString();
                Map<String, Object> location = (Map<String, Object>) result.get(shapeField);
                // rebuild a GeoJSON string with the type name capitalized as the geometry importer expects
                String geoJsonString = "{\"type\":\"" + convertTypeString(location.get("type").toString()) + "\",\"coordinates\":"+location.get("coordinates") + "}";
                // Geometry.Type.Unknown lets the importer take the type from the string. The cast
                // below throws for non-polygon shapes, and that is caught like any other failure.
                MapGeometry mapGeometry = OperatorImportFromGeoJson.local().execute(16, Geometry.Type.Unknown, geoJsonString, null);
                GeoPolygonsCache.PolygonWrapper polygonWrapper = new GeoPolygonsCache.PolygonWrapper();
                polygonWrapper.key = id;
                polygonWrapper.polygon = (Polygon) mapGeometry.getGeometry();
                polygonInfos.add(polygonWrapper);
                count++;
            }
            LOGGER.info(count + " polygon features added to cache.");
        } catch (Exception ex) {
            // Any failure is only logged; the caller sees an empty list, never a partial one.
            LOGGER.warn(ex.getMessage(), ex);
            polygonInfos.clear();
        }

        return polygonInfos;
    }

    /**
     * Maps lowercase GeoJSON type names to their capitalized form, so "multipolygon" becomes
     * "MultiPolygon". Any other string, including one already capitalized, is returned unchanged.
     */
    private static String convertTypeString(String geoJsonType)
    {
        if(geoJsonType.equals("point"))
            return "Point";
        if(geoJsonType.equals("multipoint"))
            return "MultiPoint";
        if(geoJsonType.equals("polygon"))
            return "Polygon";
        if(geoJsonType.equals("multipolygon"))
            return "MultiPolygon";
        if(geoJsonType.equals("linestring"))
            return "LineString";
        if(geoJsonType.equals("multilinestring"))
            return "MultiLineString";
        return geoJsonType;
    }
}
