/*
 * Caches polygon layers by name in a static concurrent map, each holding a quadtree over polygon
 * envelopes and a key list aligned with the polygon order. getContainingPolygonID maps a
 * latitude/longitude to the key of a polygon containing it. It does this by taking quadtree
 * candidates and then running an exact Within test on each. Every successful lookup refreshes the
 * layer's timestamp. A background remover evicts layers idle longer than its interval and exits
 * once the map is empty, and putPolygonLayer starts it again when needed.
 */
package com.esri.arcgis.bds.aggregation.bucket.polygons;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorWithin;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.QuadTree;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class GeoPolygonsCache
{
    protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");
    /**
     * EPSG 4326 (WGS 84 longitude/latitude); every layer is indexed and tested in this reference,
     * so points must be given in lon/lat degrees.
     */
    private static SpatialReference WKID_4326 = SpatialReference.create(4326);
    /**
     * Null or dead when no remover runs; it is read and written under the class lock, both by
     * putPolygonLayer and by the remover when it stops.
     */
    private static Thread removeCacheThread = null;
    /**
     * Concurrent because lookups, puts and the remover's eviction run on different threads, and
     * only some of these paths take the class lock.
     */
    private static ConcurrentHashMap<String, PolygonLayer> polygonLayers =
        new ConcurrentHashMap<String, PolygonLayer>();
    
    /**
     * Builds and stores the layer (replacing any layer of the same name), then starts the remover
     * thread if none is running, since the remover stops itself once the cache empties; the
     * remover decides to stop under the same lock.
     */
    public static synchronized void putPolygonLayer(String name, String idFieldName,
    								   ArrayList<PolygonWrapper> layer,
                                       int inMemoryIndexTreeHeight,
                                       long removeTimeInterval)
    {
        buildIndexArray(name, idFieldName, layer, inMemoryIndexTreeHeight);
        if (removeCacheThread == null || !removeCacheThread.isAlive())
        {
            removeCacheThread = new Thread(new CacheRemover(removeTimeInterval));
            removeCacheThread.start();
            LOGGER.info("Polygon cache remover thread started, checking time interval: " +
                removeTimeInterval / 1000 + " seconds.");
        }
    }
    
    /**
     * keyList follows the order of layer, so the index the quadtree returns for polygon i selects
     * key i. The layer enters the map only after its tree is built, so lookups never see a
     * half-built layer.
     */
    private static void buildIndexArray(String name, String idFieldName,
                                        ArrayList<PolygonWrapper> layer,
                                        int inMemoryIndexTreeHeight)
    {
        ArrayList<String> keyList = new ArrayList<String>();
        for (int k = 0; k < layer.size(); ++k) {
        	keyList.add(layer.get(k).key);
        }
        PolygonLayer polygonLayer = new PolygonLayer();
        polygonLayer.quadTree = new PolygonQuadTree();
        polygonLayer.idFieldName = idFieldName;
        polygonLayer.name = name;
        polygonLayer.keyList = keyList;
        polygonLayer.quadTree.buildTree(layer, WKID_4326, inMemoryIndexTreeHeight);
        polygonLayer.timeStamp = System.currentTimeMillis();
        polygonLayers.put(name, polygonLayer);
    }
    
    /**
     * True only when a layer of that name is cached and was built with the same id field name.
     */
    public static boolean isPolygonLayerExists(String name, String idFieldName)
    {
        PolygonLayer polygonLayer = polygonLayers.get(name);
        return polygonLayer != null && polygonLayer.idFieldName.equals(idFieldName);
    }
    
    /**
     * Returns defaultName when the layer is not cached or no polygon contains the point; a lookup
     * on a cached layer resets its idle clock even when nothing matches.
     */
    public static String getContainingPolygonID(String layerName,
                                                double lat, double lon, String defaultName)
    {
        PolygonLayer polygonLayer = polygonLayers.get(layerName);
        if (polygonLayer == null) {
            return defaultName;
        }
        // Point takes x then y, so longitude goes first.
        Point point = new Point(lon, lat);
        int index = polygonLayer.quadTree.contains(point);
        polygonLayer.timeStamp = System.currentTimeMillis();
        if (index >= 0) {
            return polygonLayer.keyList.get(index);
        }
        return defaultName;
    }
    
    static class PolygonWrapper
    {
        public Polygon polygon;
        public String key;
    }
    
    static class PolygonLayer
    {
    	public ArrayList<String> keyList;
        public String idFieldName;
        public String name;
        public PolygonQuadTree quadTree;
        public long timeStamp;
    }

    private static class PolygonQuadTree
    {
        private QuadTree qTree;
        private List<PolygonWrapper> polygons;
        private OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
        private OperatorWithin op = (OperatorWithin)factory.getOperator(Operator.Type.Within);
        private SpatialReference spatRef;

        PolygonQuadTree() { }
        
        /**
         * The tree extent is the envelope of the union of all polygons, so every polygon envelope
         * fits inside it. Each polygon is prepared for repeated Within tests and inserted by its
         * envelope, with its list index as the element.
         */
        void buildTree(ArrayList<PolygonWrapper> polys, SpatialReference sr, int height)
        {
            spatRef = sr;
            Envelope2D ext = getUnionizedExtent(polys, sr);
            polygons = polys;
            qTree = new QuadTree(ext, height);
            for (int i = 0; i < polys.size(); ++i)
            {
                Polygon poly = polys.get(i).polygon;
                op.accelerateGeometry(poly, sr, Geometry.GeometryAccelerationDegree.enumHot);
                Envelope2D polyEnv = new Envelope2D();
                poly.queryEnvelope2D(polyEnv);
                qTree.insert(i, polyEnv);
            }
        }
        
        public long size() { return qTree.getElementCount(); }
        
        int contains(Point point)
        {
            // Tolerance 0 yields elements whose envelopes may hold the point; only the exact
            // Within test confirms one, and the first confirmed polygon wins, so overlapping
            // polygons resolve by iteration order.
            QuadTree.QuadTreeIterator iter = qTree.getIterator(point, 0.0);
            for (int handle = iter.next(); handle != -1; handle = iter.next())
            {
                int index = qTree.getElement(handle);
                Polygon poly = polygons.get(index).polygon;
                if (op.execute(point, poly, spatRef, null)) {
                    return index;
                }
            }
            return -1;
        }
        
        private Envelope2D getUnionizedExtent(ArrayList<PolygonWrapper> polys, SpatialReference sr)
        {
            Geometry geo = GeometryEngine.union(toGeometryArray(polys), sr);
            Envelope2D env = new Envelope2D();
            geo.queryEnvelope2D(env);
            return env;
        }
        
        private Geometry[] toGeometryArray(ArrayList<PolygonWrapper> polys)
        {
            Geometry[] geos = new Geometry[polys.size()];
            for (int i = 0; i < polys.size(); ++i) {
            	geos[i] = polys.get(i).polygon;
            }
            return geos;
        }
        
        private String toString(Envelope2D env)
        {
            return String.format("[MinX=%f,MaxY=%f,MaxX=%f,MinY=%f]",
                                 env.getUpperLeft().x, env.getUpperLeft().y,
                                 env.getLowerRight().x, env.getLowerRight().y);
        }
    }
    
    // Periodically drops layers not accessed within the interval; stops once the cache is empty
    private static class CacheRemover implements Runnable
    {
        private volatile boolean running = true;
        private long timeInterval = GeoPolygonsParams.DEFAULT_CACHING_TIME;
        
        CacheRemover(long timeInterval)
        {
            this.timeInterval = timeInterval;
        }
        
        public void run()
        {
            while(running)
            {
                try
                {
                    // Sleeping first lets a new layer survive at least one interval. With 300000
                    // ms, a layer last read 400000 ms ago is dropped and one read 100000 ms ago
                    // stays.
                    Thread.sleep(timeInterval);
                    long currentTimeStamp = System.currentTimeMillis();
                    for (String key : polygonLayers.keySet())
                    {
                        PolygonLayer layer = polygonLayers.get(key);
                        if (currentTimeStamp - layer.timeStamp > timeInterval) {
                            polygonLayers.remove(key);
                        }
                    }
                    // Deciding to stop under the class lock pairs with putPolygonLayer: either a
                    // newly put layer is seen here and the loop goes on, or removeCacheThread is
                    // cleared first and the next put starts a fresh remover.
                    synchronized (GeoPolygonsCache.class)
                    {
                        if (polygonLayers.size() == 0)
                        {
                            running = false;
                            removeCacheThread = null;
                            LOGGER.info("All polygon caches are removed. Cache remover thread set to stop.");
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    // removeCacheThread keeps pointing at this thread, but once the thread ends
                    // isAlive is false, so the next put replaces it.
                    running = false;
                    LOGGER.info("Polygon cache remover thread forced to stop.");
                }
            }
        }
    }
}
