/*
 * Registers a family of custom spatial bucket aggregations and one geohash field type with
 * Elasticsearch through its search and mapper plugin hooks. getAggregations ties each aggregation
 * name to three pieces: a stream constructor for the request builder, a parser for the request
 * body, and a reader for the shard-level internal result. getNamedXContent ties the grid names to
 * parsers that turn a response body back into the Parsed* result classes. getMappers adds one
 * field type for index mappings. The methods share only the logger and can be called in any order.
 */
package com.esri.arcgis.bds.aggregation;

import com.esri.arcgis.bds.aggregation.bucket.geohash.GeohashGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.geohash.InternalGeohashGrid;
import com.esri.arcgis.bds.aggregation.bucket.geohash.ParsedGeohashGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.LongHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.LongInternalHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.ParsedLongHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.ParsedStringHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.ParsedStringLongHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringInternalHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringLongHexagonGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.hexagongrid.StringLongInternalHexagonGrid;
import com.esri.arcgis.bds.aggregation.bucket.polygons.GeoPolygonsAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.polygons.InternalGeoPolygons;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.LongInternalSquareGrid;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.LongSquareGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.ParsedLongSquareGrid;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.ParsedStringSquareGrid;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.StringInternalSquareGrid;
import com.esri.arcgis.bds.aggregation.bucket.squaregrid.StringSquareGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.LongInternalTriangleGrid;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.LongTriangleGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.ParsedLongTriangleGrid;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.ParsedStringTriangleGrid;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.StringInternalTriangleGrid;
import com.esri.arcgis.bds.aggregation.bucket.trianglegrid.StringTriangleGridAggregationBuilder;
import com.esri.arcgis.bds.aggregation.mapper.EsriGeoHashFieldMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.ContextParser;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.search.aggregations.Aggregation;

/**
 * Elasticsearch calls these overrides to collect the plugin's extensions, and every call builds
 * new lists and maps rather than caching them.
 */
public class BDSAggregationPlugin extends Plugin implements SearchPlugin, MapperPlugin {

    public static final String NAME = "esri-aggregation-plugin";
    /**
     * Built from getClass(), so a subclass logs under its own class name rather than this one.
     */
    protected final Logger logger = Loggers.getLogger(getClass());

    @Override
    public List<SearchPlugin.AggregationSpec> getAggregations() {
        // Each spec's name is the type key used in request JSON and also the key for stream
        // deserialization, so renaming one breaks both requests and node-to-node transport for
        // that aggregation. The Long, String and StringLong variants are separate registrations
        // with separate builders and result classes, not options of a single aggregation.
        List<SearchPlugin.AggregationSpec> aggregationSpecs = new ArrayList<>();

        // Add the GeoPolygons Aggregation
        aggregationSpecs.add(new AggregationSpec("GeoPolygons", GeoPolygonsAggregationBuilder::new, GeoPolygonsAggregationBuilder::parse)
                .addResultReader(InternalGeoPolygons::new));

        // Add the LongSquareGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("LongSquareGrid", LongSquareGridAggregationBuilder::new, LongSquareGridAggregationBuilder::parse)
                .addResultReader(LongInternalSquareGrid::new));

        // Add the StringSquareGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("StringSquareGrid", StringSquareGridAggregationBuilder::new, StringSquareGridAggregationBuilder::parse)
                .addResultReader(StringInternalSquareGrid::new));

        // Add the LongTriangleGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("LongTriangleGrid", LongTriangleGridAggregationBuilder::new, LongTriangleGridAggregationBuilder::parse)
                .addResultReader(LongInternalTriangleGrid::new));

        // Add the StringTriangleGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("StringTriangleGrid", StringTriangleGridAggregationBuilder::new, StringTriangleGridAggregationBuilder::parse)
                .addResultReader(StringInternalTriangleGrid::new));

        // Add the LongHexagonGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("LongHexagonGrid", LongHexagonGridAggregationBuilder::new, LongHexagonGridAggregationBuilder::parse)
                .addResultReader(LongInternalHexagonGrid::new));

        // Add the StringHexagonGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("StringHexagonGrid", StringHexagonGridAggregationBuilder::new, StringHexagonGridAggregationBuilder::parse)
                .addResultReader(StringInternalHexagonGrid::new));

        // Add the StringLongHexagonGrid Aggregation
        aggregationSpecs.add(new AggregationSpec("StringLongHexagonGrid", StringLongHexagonGridAggregationBuilder::new, StringLongHexagonGridAggregationBuilder::parse)
                .addResultReader(StringLongInternalHexagonGrid::new));

        // Register the GeohashGrid aggregation with the plugin's own builder and result reader
        aggregationSpecs.add(new AggregationSpec(
                "GeohashGrid",
                GeohashGridAggregationBuilder::new,
                GeohashGridAggregationBuilder::parse)

                .addResultReader(InternalGeohashGrid::new)
        );

        // Logged once per call, after all nine specs are built, so the message only appears if
        // none of the constructors above threw.
        logger.info("========== EsriGeohash Aggregation Plugin successfully registered  ==========");
        // Wrapped read-only so a caller cannot add to or remove from the registered set through
        // the returned list.
        return Collections.unmodifiableList(aggregationSpecs);
    }

    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        // Logged before the map is built; the message confirms the hook was called, not that the
        // type parser is valid.
        logger.info("========== EsriGeohash Field Mapper Plugin successfully registered ==========");
        // The key is the value a mapping's "type" property must use to select this field mapper,
        // and the single-entry map cannot be modified by the caller.
        return Collections.singletonMap("esri_geo_hash", new EsriGeoHashFieldMapper.TypeParser());
    }

    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        // A HashMap is enough because each entry is keyed by name, so the unspecified iteration
        // order of the resulting entry list does not matter. In each lambda, p is the content
        // parser and c is the parser context, cast to String and passed on as the aggregation's
        // name; a context that is not a String would throw ClassCastException.
        Map<String, ContextParser<Object, ? extends Aggregation>> map = new HashMap<>();

        //Add the new LongHexagonGrid ContextParser to the XContent
        map.put("LongHexagonGrid",
                (p, c) ->
                        ParsedLongHexagonGrid.fromXContent(p, (String)c));

        //Add the new StringHexagonGrid ContextParser to the XContent
        map.put("StringHexagonGrid",
                (p, c) ->
                        ParsedStringHexagonGrid.fromXContent(p, (String)c));

        //Add the new StringLongHexagonGrid ContextParser to the XContent
        map.put("StringLongHexagonGrid",
                (p, c) ->
                        ParsedStringLongHexagonGrid.fromXContent(p, (String)c));

        //Add the new LongTriangleGrid ContextParser to the XContent
        map.put("LongTriangleGrid",
                (p, c) ->
                        ParsedLongTriangleGrid.fromXContent(p, (String)c));

        //Add the new StringTriangleGrid ContextParser to the XContent
        map.put("StringTriangleGrid",
                (p, c) ->
                        ParsedStringTriangleGrid.fromXContent(p, (String)c));

        //Add the new LongSquareGrid ContextParser to the XContent
        map.put("LongSquareGrid",
                (p, c) ->
                        ParsedLongSquareGrid.fromXContent(p, (String)c));

        //Add the new StringSquareGrid ContextParser to the XContent
        map.put("StringSquareGrid",
                (p, c) ->
                        ParsedStringSquareGrid.fromXContent(p, (String)c));

        // Add the GeohashGrid ContextParser to the XContent
        map.put("GeohashGrid",
                (p, c) ->
                        ParsedGeohashGrid.fromXContent(p, (String)c));

        // Every entry is filed under the Aggregation category with a ParseField of its map key, so
        // a lookup of an Aggregation parser by, for example, "LongSquareGrid" reaches
        // ParsedLongSquareGrid.fromXContent.
        List<NamedXContentRegistry.Entry> entries = map.entrySet().stream()
                .map(entry -> new NamedXContentRegistry.Entry(Aggregation.class, new ParseField(entry.getKey()), entry.getValue())).collect(Collectors.toList());

        // Logged after the stream has collected every entry, so a failure while building an entry
        // prevents this message.
        logger.info("========== EsriGeohash Aggregation Plugin NamedXContent successfully registered ==========");
        // Unlike getAggregations, this list is returned as collected and is not wrapped read-only.
        return entries;
    }
}
