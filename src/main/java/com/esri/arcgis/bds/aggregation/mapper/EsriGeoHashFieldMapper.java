/*
 * Maps a document field holding geo points to a Lucene point field and to one extra sub-field per
 * configured hash level. TypeParser reads the "hashes" mapping entries into EsriGeoHashInfo
 * records (one per sub-field) and EsriGeoHashDef records (one per requested hash). Builder turns
 * each info into a keyword or long sub-mapper and stores the infos and defs on the shared
 * EsriGeoHashFieldType. At index time parse(ParseContext) accepts the usual point syntaxes and
 * hands each point to parse(context, point). That method encodes the point once per info, in list
 * order, and routes the code to the matching sub-mapper; doXContentBody writes the defs back out
 * as "hashes".
 */
package com.esri.arcgis.bds.aggregation.mapper;

import com.esri.arcgis.bds.aggregation.esrigeohash.SquareHashInfo;
import com.esri.arcgis.bds.aggregation.esrigeohash.TriangleHashInfo;
import com.esri.arcgis.bds.aggregation.util.ElasticEsriGeoHashUtils;
import com.esri.arcgis.bds.aggregation.util.ElasticSquareHashUtils;
import com.esri.arcgis.bds.aggregation.util.ElasticTriangleHashUtils;
import com.esri.arcgis.bds.aggregation.util.GeometryUtils;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.Query;
import org.apache.lucene.spatial.geopoint.document.GeoPointField;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.Explicit;
import org.elasticsearch.common.geo.GeoHashUtils;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.index.mapper.ArrayValueMapperParser;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.index.mapper.ParseContext;
import org.elasticsearch.index.mapper.TypeParsers;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

/**
 * Indexes a geo point and, for every configured hash (square, flat/pointy triangle or geohash style),
 * adds a sub-field holding the point's hash code as a long term or, for fine levels, as string prefix terms.
 */

public class EsriGeoHashFieldMapper extends FieldMapper implements ArrayValueMapperParser {


    /*
        Our own GeoHash field definition, used to create sub-fields
     */
    private static class EsriGeoHashInfo {
        /**
         * Sub-field name; it is also the key into the mapper's stringSubFieldMappers or
         * longSubFieldMappers maps, so it must be unique across all infos of one field.
         */
        String fieldName;

        //string, long
        String fieldType;

        //triangle, square, geohash
        String type;

        /**
         * Spatial reference id string, copied from the "sr" mapping property and passed to the
         * hash encoders unchanged.
         */
        String srId;

        // if type equals triangle, orientation may have two possibilities, vertical or horizontal
        String orientation;

        /**
         * Hash level taken from "lods", or 31 or 21 for the companion long field that TypeParser
         * adds above those limits; the geohash branch also passes it straight to
         * GeoHashUtils.longEncode.
         */
        int precision;

        /**
         * Hashes the same fields equals compares, so fieldType plays no part in either;
         * orientation is mixed in only when it is set, which holds for triangle infos.
         */
        @Override
        public int hashCode() {
            if (orientation == null) {
                return Objects.hash(this.fieldName, this.type, this.srId, this.precision);

            }
            return Objects.hash(this.fieldName, this.type, this.srId, this.precision,
                this.orientation);
        }

        @Override
        public boolean equals(Object o) {
            // Non-info objects, including null, are never equal.
            if (!(o instanceof EsriGeoHashInfo)) {
                return false;
            } else {
                EsriGeoHashInfo that = (EsriGeoHashInfo) o;
                // When this info has no orientation, the other info's orientation is not looked
                // at; srId, fieldName and type are assumed non-null, which TypeParser guarantees
                // for the infos it builds.
                if (this.orientation == null) {
                    return this.srId.equals(that.srId)
                        && this.fieldName.equals(that.fieldName)
                        && this.type.equals(that.type)
                        && this.precision == that.precision;

                }
                return this.srId.equals(that.srId)
                    && this.fieldName.equals(that.fieldName)
                    && this.type.equals(that.type)
                    && this.precision == that.precision
                    && this.orientation.equals(that.orientation);
            }
        }

        /**
         * Debug form used in conflict messages; a missing orientation prints as an empty last
         * slot, for example [name,long,square,sr,5,].
         */
        public String toString() {
            return "[" + this.fieldName + "," + this.fieldType + "," + this.type + "," + this.srId + "," +
                this.precision + "," + (this.orientation == null? "":this.orientation) + "]";
        }
    }

    /*
        Composited ESRI GeoHash-attached FieldType, which has global ESRI GeoHash definition and all sub-fields
     */
    private static class EsriGeoHashFieldType extends MappedFieldType {

        /**
         * Sub-field types, kept index-aligned with esriGeoHashInfos: addEsriGeoHashType appends to
         * both lists in one call, so position k in each describes the same sub-field.
         */
        protected List<MappedFieldType> mappedFieldTypes;

        protected List<EsriGeoHashInfo> esriGeoHashInfos;

        /**
         * One entry per accepted "hashes" element, kept only so the mapping can be serialized back
         * in doXContentBody.
         */
        protected List<EsriGeoHashDef> esriGeoHashDefs;

        /**
         * Starts with empty lists; Defaults.FIELD_TYPE is built this way and later filled in
         * through clones.
         */
        EsriGeoHashFieldType() {
            this.mappedFieldTypes = new LinkedList<MappedFieldType>();
            this.esriGeoHashInfos = new LinkedList<EsriGeoHashInfo>();
            this.esriGeoHashDefs = new LinkedList<EsriGeoHashDef>();
        }

        /**
         * Copy constructor behind clone(): the lists are new, so adding to a clone leaves the
         * source alone, but the element objects themselves are shared between source and copy.
         */
        EsriGeoHashFieldType(EsriGeoHashFieldType ref) {
            super(ref);
            this.mappedFieldTypes = new LinkedList<MappedFieldType>();
            this.esriGeoHashInfos = new LinkedList<EsriGeoHashInfo>();
            this.esriGeoHashDefs = new LinkedList<EsriGeoHashDef>();
            for (MappedFieldType type : ref.mappedFieldTypes) {
                this.mappedFieldTypes.add(type);
            }
            for (EsriGeoHashInfo info : ref.esriGeoHashInfos) {
                this.esriGeoHashInfos.add(info);
            }
            for (EsriGeoHashDef def : ref.esriGeoHashDefs) {
                this.esriGeoHashDefs.add(def);
            }
        }

        /**
         * Both lists must grow together to keep their indexes aligned; nothing else appends to
         * them.
         */
        public void addEsriGeoHashType(MappedFieldType type, EsriGeoHashInfo info) {
            this.mappedFieldTypes.add(type);
            this.esriGeoHashInfos.add(info);
        }

        public void addEsriGeoHashDef(EsriGeoHashDef def) {
            this.esriGeoHashDefs.add(def);
        }

        @Override
        public String typeName() {
            return EsriGeoHashFieldMapper.CONTENT_TYPE;
        }

        /**
         * The extra checks run only in strict mode and assume the other type is an
         * EsriGeoHashFieldType. Infos are compared by position, so the same hashes in a different
         * order are reported as conflicts, and a size difference is reported once and then the
         * common prefix is checked pair by pair.
         */
        @Override
        public void checkCompatibility(MappedFieldType fieldType, List<String> conflicts, boolean strict) {
            super.checkCompatibility(fieldType, conflicts, strict);
            if (strict) {
                EsriGeoHashFieldType other = (EsriGeoHashFieldType)fieldType;

                if (this.esriGeoHashInfos.size() != other.esriGeoHashInfos.size()) {
                    conflicts.add("mapper [" + this.name() + "] has a different number of esri geo hashes");
                }
                int k = 0;
                for (; k < Math.min(this.esriGeoHashInfos.size(), other.esriGeoHashInfos.size()); k++) {
                    if (!this.esriGeoHashInfos.get(k).equals(other.esriGeoHashInfos.get(k))) {
                        conflicts.add("mapper [" + this.name() + "] has different " + this.esriGeoHashInfos.get(k));
                    }
                }

            }
        }

        /**
         * Returns a copy via the copy constructor, so the three lists are copied and the infos,
         * defs and sub-field types inside them are shared.
         */
        @Override
        public MappedFieldType clone() {
            return new EsriGeoHashFieldType(this);
        }

        /**
         * super.equals is checked first, and the cast below relies on it having rejected objects
         * of another class. Sub-field types and infos must match in order; esriGeoHashDefs are not
         * compared.
         */
        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            } else {
                EsriGeoHashFieldType that = (EsriGeoHashFieldType) o;
                if (that.mappedFieldTypes.size() != this.mappedFieldTypes.size() ||
                        that.esriGeoHashInfos.size() != this.esriGeoHashInfos.size() ) {
                    return false;
                }
                int k = 0;
                for (; k < this.mappedFieldTypes.size(); k++) {
                    if (!this.mappedFieldTypes.get(k).equals(that.mappedFieldTypes.get(k))) {
                        return false;
                    }
                }
                for (k = 0; k < this.esriGeoHashInfos.size(); k++) {
                    if (!this.esriGeoHashInfos.get(k).equals(that.esriGeoHashInfos.get(k))) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Folds the super hash with every sub-field type hash and then every info hash, in list
         * order, so two equal instances produce the same value; the defs are left out, matching
         * equals.
         */
        @Override
        public int hashCode() {
            List<Integer> hashes = new LinkedList<Integer>();
            for (MappedFieldType mappedFieldType : this.mappedFieldTypes) {
                hashes.add(mappedFieldType.hashCode());
            }
            for (EsriGeoHashInfo info : this.esriGeoHashInfos) {
                hashes.add(info.hashCode());
            }

            int hash = Objects.hash(super.hashCode());
            for (Integer k : hashes) {
                hash = Objects.hash(hash, k);
            }
            return hash;
        }

        /**
         * Exact term lookups on the point field are rejected outright; queries must go through the
         * sub-fields or dedicated aggregations.
         */
        @Override
        public Query termQuery(Object value, QueryShardContext context) {
            throw new QueryShardException(context,
                    "EsriGeoHashField does not support exact searching, use dedicated aggregation/search instead: ["
                            + name() + "]");
        }

    }

    /**
     * Raw "hashes" entry as the user gave it: style keeps its original casing and lods is the
     * requested level, not the 31 or 21 used for companion long fields.
     */
    private static class EsriGeoHashDef {
        String style;
        int lods;
        String sr;
    }

    /*
        Builder for EsriGeoHashFieldMapper, which needs to create all sub-mappers
     */

    public static class Builder extends FieldMapper.Builder<Builder, EsriGeoHashFieldMapper> {

        /**
         * Filled by TypeParser in the order hashes are declared, with a companion long info placed
         * before its string info; build(context) keeps that order.
         */
        protected List<EsriGeoHashInfo> esriGeoHashInfoList;
        protected  List<EsriGeoHashDef> esriGeoHashDefList;

        /**
         * Null means the mapping did not set ignore_malformed; ignoreMalformed(BuilderContext)
         * then falls back to the index setting.
         */
        protected Boolean ignoreMalformed;

        public Builder(String name) {
            super(name, Defaults.FIELD_TYPE, Defaults.FIELD_TYPE);
            this.builder = this;
            esriGeoHashInfoList = new LinkedList<EsriGeoHashInfo>();
            esriGeoHashDefList = new LinkedList<EsriGeoHashDef>();
        }

        @Override
        public EsriGeoHashFieldType fieldType() {
            return (EsriGeoHashFieldType)super.fieldType();
        }

        public Builder ignoreMalformed(boolean ignoreMalformed) {
            this.ignoreMalformed = ignoreMalformed;
            return builder;
        }

        /**
         * Precedence is explicit builder value, then the index.mapping.ignore_malformed index
         * setting, then Defaults.IGNORE_MALFORMED. Only the first case is marked explicit, which
         * doMerge uses to decide whether a merge may override the current value.
         */
        protected Explicit<Boolean> ignoreMalformed(BuilderContext context) {
            if (this.ignoreMalformed != null) {
                return new Explicit(this.ignoreMalformed, true);
            } else if (context.indexSettings() != null) {
                return new Explicit(context.indexSettings().getAsBoolean("index.mapping.ignore_malformed", Defaults.IGNORE_MALFORMED.value()), false);
            } else {
                return Defaults.IGNORE_MALFORMED;
            }
        }

        public void addEsriGeoHashInfo(EsriGeoHashInfo info) {
            this.esriGeoHashInfoList.add(info);
        }

        public void addEsriGeoHashDef(EsriGeoHashDef def) {
            this.esriGeoHashDefList.add(def);
        }

        /**
         * Final step shared with build(context): forces the point field to be untokenized, lets
         * the base builder finish the field type through setupFieldType, and creates the mapper
         * with the already built sub-mappers.
         */
        public EsriGeoHashFieldMapper build(BuilderContext context,
                                            String simpleName,
                                            MappedFieldType fieldType,
                                            MappedFieldType defaultFieldType,
                                            Settings indexSettings,
                                            Map<String, KeywordFieldMapper> stringFieldMappers,
                                            Map<String, NumberFieldMapper> longFieldMappers,
                                            MultiFields multiFields,
                                            Explicit<Boolean> ignoreMalformed,
                                            CopyTo copyTo) {
            fieldType.setTokenized(false);

            setupFieldType(context);

            return new EsriGeoHashFieldMapper(
                    simpleName,
                    fieldType, defaultFieldType,  indexSettings,
                    stringFieldMappers, longFieldMappers, multiFields, ignoreMalformed, copyTo);
        }

        /**
         * Creates the sub-mappers before the parent mapper. The builder's name is pushed onto the
         * context path while they are built, so each sub-field's full name is nested under this
         * field, and it is popped again before the parent is assembled.
         */
        @Override
        public EsriGeoHashFieldMapper build(BuilderContext context) {
            // Cast of the builder's own field type; infos and defs are appended to it, so later
            // clones of this type carry them.
            EsriGeoHashFieldType esriGeoHashFieldType = (EsriGeoHashFieldType)this.fieldType;

            Map<String, KeywordFieldMapper> stringFieldMappers = new HashMap<String, KeywordFieldMapper> ();
            Map<String, NumberFieldMapper> longFieldMappers = new HashMap<String, NumberFieldMapper> ();

            context.path().add(name);
            for (EsriGeoHashInfo info: this.esriGeoHashInfoList) {
                // String infos get a stored, untokenized keyword sub-field indexed with DOCS only,
                // which is what addStringField's prefix terms need; infos whose fieldType is
                // neither "string" nor "long" are skipped and get no sub-mapper.
                if (info.fieldType.equals("string")) {
                    KeywordFieldMapper fdMapper =
                            new KeywordFieldMapper.Builder(info.fieldName)
                                    .store(true).index(true).tokenized(false).includeInAll(false)
                                    .omitNorms(true).indexOptions(IndexOptions.DOCS).build(context);

                    stringFieldMappers.put(info.fieldName, fdMapper);
                    esriGeoHashFieldType.addEsriGeoHashType(fdMapper.fieldType(), info);
                } else if (info.fieldType.equals("long")) {
                    // Long sub-fields follow the parent's stored flag rather than always storing,
                    // unlike the keyword sub-fields above.
                    NumberFieldMapper longFdMapper =
                            new NumberFieldMapper.Builder(info.fieldName, NumberFieldMapper.NumberType.LONG)
                                    .index(true).tokenized(false).includeInAll(false).store(fieldType.stored())
                                    .omitNorms(true).indexOptions(IndexOptions.DOCS).build(context);
                    longFieldMappers.put(info.fieldName, longFdMapper);
                    esriGeoHashFieldType.addEsriGeoHashType(longFdMapper.fieldType(), info);
                }
            }

            for (EsriGeoHashDef def: this.esriGeoHashDefList) {
                esriGeoHashFieldType.addEsriGeoHashDef(def);
            }
            // Must match the add above; leaving the name on the path would prefix every mapper
            // built afterwards with this field's name.
            context.path().remove();

            return build(context, name, fieldType, defaultFieldType, context.indexSettings(),
                    stringFieldMappers, longFieldMappers, multiFieldsBuilder.build(this, context),
                    ignoreMalformed(context), copyTo);
        }
    }

    /**
     * Turns a mapping node into a Builder; only the "hashes" property is handled here, every other
     * property goes through TypeParsers.parseField.
     */
    public static class TypeParser implements Mapper.TypeParser {

        protected static final Logger LOGGER = Loggers.getLogger("esri-aggregation-plugin");

        @Override
        public Mapper.Builder<?,?> parse(String name, Map<String, Object> node, ParserContext parserContext) throws MapperParsingException {
            EsriGeoHashFieldMapper.Builder builder = new EsriGeoHashFieldMapper.Builder(name);
            // Common field properties are parsed first; "hashes" is still in the node at this
            // point.
            TypeParsers.parseField(builder, name, node, parserContext);

            Iterator<Map.Entry<String, Object>> iterator = node.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String propName = entry.getKey();
                Object propNode = entry.getValue();
                // Each element of "hashes" must be a map with a String "style", a String "sr" and
                // an Integer "lods" (default 1). Values of other Java types are ignored as if
                // absent, and elements without a style or sr, with lods of zero or less, or that
                // are not maps are skipped without any error.
                if (propName.equals("hashes")) {
                    if (propNode instanceof List) {
                        List hashList = (List) propNode;
                        for (Object obj: hashList) {
                            if (obj instanceof Map) {
                                String type, orientation;
                                Map hashNode = (Map)obj;
                                String style = null;
                                int lods = 1;
                                String srId = null;

                                Object nodeValue = hashNode.get("style");
                                if (nodeValue != null && (nodeValue instanceof String)) {
                                    style = XContentMapValues.nodeStringValue(nodeValue, null);
                                }
                                nodeValue = hashNode.get("lods");
                                if (nodeValue != null && (nodeValue instanceof Integer)) {
                                    lods = XContentMapValues.nodeIntegerValue(nodeValue);
                                }

                                nodeValue = hashNode.get("sr");
                                if (nodeValue != null && (nodeValue instanceof String)) {
                                    srId = XContentMapValues.nodeStringValue(nodeValue, null);
                                }

                                if (style != null  &&
                                        lods > 0 && srId != null) {
                                    orientation =  null;
                                    // Style matching ignores case. The square style has no
                                    // orientation; flatTriangle maps to horizontal and
                                    // pointyTriangle to vertical triangles; any other non-null
                                    // style aborts parsing of the whole mapping.
                                    if (style.equalsIgnoreCase("square")) {
                                        type = "square";
                                    } else if (style.equalsIgnoreCase("flatTriangle") ) {
                                        type = "triangle";
                                        orientation = "horizontal";
                                    } else if (style.equalsIgnoreCase("pointyTriangle")) {
                                        type = "triangle";
                                        orientation = "vertical";
                                    } else if (style.equalsIgnoreCase("geohash")) {
                                        type = "geohash";
                                    } else {
                                        throw new IllegalArgumentException("Unknown esri geohash style ->" + style);
                                    }

                                    EsriGeoHashInfo info = new EsriGeoHashFieldMapper.EsriGeoHashInfo();
                                    info.type = type;
                                    info.srId = srId;
                                    // The sub-field name is derived from the style as written, the
                                    // sr id and lods, so two entries that differ only in the
                                    // casing of their style name get different sub-fields.
                                    info.fieldName = ElasticEsriGeoHashUtils.getElasticSubFieldName(style, srId, lods);
                                    info.fieldType  = "long";
                                    info.precision = lods;
                                    info.orientation = orientation;

                                    // Squares above level 31 become a string field of prefix terms
                                    // plus a companion long field at level 31. For example lods 35
                                    // yields a long info at 31 (added first) and a string info at
                                    // 35; lods 20 yields one long info at 20.
                                    if (type.equals("square")) {
                                        if (lods > 31) {
                                            info.fieldType = "string";

                                            EsriGeoHashInfo info2 = new EsriGeoHashFieldMapper.EsriGeoHashInfo();
                                            info2.type = type;
                                            info2.srId = info.srId;
                                            info2.fieldName = ElasticEsriGeoHashUtils.getElasticSubFieldName(style, srId, 31);
                                            info2.fieldType  = "long";
                                            info2.precision = 31;
                                            info2.orientation = orientation;
                                            builder.addEsriGeoHashInfo(info2);
                                        }
                                    } else {
                                        // Triangle and geohash styles use 21 as the limit instead:
                                        // lods 25 yields a long info at 21 and a string info at
                                        // 25, while lods 21 stays a single long info.
                                        if (lods > 21) {
                                            info.fieldType = "string";
                                            EsriGeoHashInfo info2 = new EsriGeoHashFieldMapper.EsriGeoHashInfo();
                                            info2.type = type;
                                            info2.srId = info.srId;
                                            info2.fieldName = ElasticEsriGeoHashUtils.getElasticSubFieldName(style, srId, 21);
                                            info2.fieldType  = "long";
                                            info2.precision = 21;
                                            info2.orientation = orientation;
                                            builder.addEsriGeoHashInfo(info2);
                                        }
                                    }

                                    builder.addEsriGeoHashInfo(info);

                                    // The def records the requested values once per accepted
                                    // entry, however many infos were created for it.
                                    EsriGeoHashDef esriGeoHashDef = new EsriGeoHashDef();
                                    esriGeoHashDef.style = style;
                                    esriGeoHashDef.sr = srId;
                                    esriGeoHashDef.lods = lods;
                                    builder.addEsriGeoHashDef(esriGeoHashDef);
                                }
                            }
                        }
                    }
                    // Removing the "hashes" entry marks it as consumed, since Elasticsearch
                    // reports any mapping property a type parser leaves in the node as
                    // unsupported; the removal happens even when the value was not a list.
                    iterator.remove();

                    LOGGER.debug("# of esri geo hash fields: " + builder.esriGeoHashInfoList.size());

                }
            }
            return builder;
        }
    }

    /**
     * Mapping type name under which this mapper is registered, also returned by typeName and
     * contentType.
     */
    public static final String CONTENT_TYPE = "esri_geo_hash";

    /**
     * Frozen template that each Builder starts from; FieldMapper.Builder works on clones of it, so
     * the static instance itself is not changed by adding sub-fields.
     */
    public static class Defaults {
        public static final EsriGeoHashFieldType FIELD_TYPE = new EsriGeoHashFieldType();
        public static final Explicit<Boolean> IGNORE_MALFORMED = new Explicit(false, false);
        static {
            FIELD_TYPE.setIndexOptions(IndexOptions.DOCS);
            FIELD_TYPE.setTokenized(false);
            FIELD_TYPE.setOmitNorms(true);
            FIELD_TYPE.setDocValuesType(DocValuesType.SORTED_NUMERIC);
            FIELD_TYPE.setHasDocValues(true);
            FIELD_TYPE.setStored(true);

            FIELD_TYPE.freeze();
        }
    }

    /**
     * Not final because doMerge may replace it with an explicit value from a newer mapping.
     */
    protected Explicit<Boolean> ignoreMalformed;

    /* string type subfield mappers for geohash grids */
    protected final Map<String,  KeywordFieldMapper> stringSubFieldMappers;

    /* long type subfield mappers for geohash grids */
    protected final Map<String, NumberFieldMapper> longSubFieldMappers;


    /**
     * Receives the sub-mapper maps built by Builder.build; their keys are the info field names
     * used for lookups in parse.
     */
    protected EsriGeoHashFieldMapper(String simpleName, MappedFieldType fieldType, MappedFieldType defaultFieldType,
                                     Settings indexSettings,
                                     Map<String,  KeywordFieldMapper> stringFieldMappers,
                                     Map<String, NumberFieldMapper> longSubFieldMappers,
                                     MultiFields multiFields,
                                     Explicit<Boolean> ignoreMalformed,
                                     CopyTo copyTo) {
        super(simpleName, fieldType, defaultFieldType, indexSettings, multiFields, copyTo);
        this.ignoreMalformed = ignoreMalformed;
        this.stringSubFieldMappers = stringFieldMappers;
        this.longSubFieldMappers = longSubFieldMappers;
    }

    @Override
    public EsriGeoHashFieldType fieldType() {
        return (EsriGeoHashFieldType) super.fieldType();
    }


    /**
     * The base merge runs first; ignoreMalformed is replaced only when the incoming mapping set it
     * explicitly, so a merge that leaves it unset keeps the current value.
     */
    @Override
    protected void doMerge(Mapper mergeWith, boolean updateAllTypes) {
        super.doMerge(mergeWith, updateAllTypes);
        EsriGeoHashFieldMapper gpfmMergeWith = (EsriGeoHashFieldMapper) mergeWith;
        if (gpfmMergeWith.ignoreMalformed.explicit()) {
            this.ignoreMalformed = gpfmMergeWith.ignoreMalformed;
        }
    }

    /**
     * Lists the base mappers (the multi-fields) followed by every keyword and long sub-mapper, so
     * code that walks the mapper tree also reaches the generated sub-fields. Sub-mappers come from
     * HashMap values, so their order is unspecified.
     */
    @Override
    public Iterator<Mapper> iterator() {
        List<Mapper> extras = new ArrayList<>();
        if (stringSubFieldMappers != null) {
            for (KeywordFieldMapper mapper : stringSubFieldMappers.values()) {
                extras.add(mapper);
            }
        }
        if (longSubFieldMappers != null) {
            for (NumberFieldMapper mapper: longSubFieldMappers.values() ) {
                extras.add(mapper);
            }
        }
        return Iterators.concat(super.iterator(), extras.iterator());
    }


    @Override
    protected String contentType() {
        return CONTENT_TYPE;
    }


    /**
     * All document values go through the overridden parse(ParseContext), so the base class path
     * that would call this method is never taken.
     */
    @Override
    protected void parseCreateField(ParseContext context, List<IndexableField> fields) throws IOException {
        throw new UnsupportedOperationException("Parsing is implemented in parse(), this method should NEVER be called");
    }

    /**
     * Indexes one point: it first brings coordinates into range, then adds the point field, then
     * one value per hash info, then the multi-fields. With ignore_malformed off, only out-of-range
     * longitudes or latitudes are passed through GeometryUtils and in-range ones stay as given;
     * with it on, GeoUtils.normalizePoint handles the whole point. The point object is changed in
     * place.
     */
    protected void parse(ParseContext context, GeoPoint point) throws IOException {
        if (!ignoreMalformed.value()) {
            if (point.lon() > 180.0 || point.lon() < -180.0) {
                point.resetLon(GeometryUtils.foldLongitude(point.lon()));
            }
            if (point.lat() > 90.0 || point.lat() < -90.0) {
                point.resetLat(GeometryUtils.snapLatitude(point.lat()));
            }
        } else {
            GeoUtils.normalizePoint(point);
        }

        // The point field is added only when the field is indexed or stored; the hash sub-fields
        // below are added either way.
        if (fieldType().indexOptions() != IndexOptions.NONE || fieldType().stored()) {
            context.doc().add(new GeoPointField(fieldType().name(), point.lat(), point.lon(), fieldType()));
        }

        // Infos are processed in mapping order; a square at level 35, for example, produces both
        // the level 31 long term and the level 35 prefix terms for the same point.
        for (int k = 0; k < fieldType().esriGeoHashInfos.size(); k++) {
            EsriGeoHashInfo info = fieldType().esriGeoHashInfos.get(k);

            // Triangle and square codes are first produced as strings and then either indexed as
            // prefixes or converted to a long through ElasticEsriGeoHashUtils; the encoders take
            // latitude before longitude.
            if (info.type.equals("triangle")) {
                TriangleHashInfo triangleHashInfo = new TriangleHashInfo(info.srId, info.precision, info.orientation);
                String encoding = ElasticTriangleHashUtils.encode(point.lat(), point.lon(), triangleHashInfo);
                if (info.fieldType.equals("string")) {
                    addStringField(context, stringSubFieldMappers.get(info.fieldName), encoding);
                } else if (info.fieldType.equals("long")) {
                    addTriangleLongField(context, longSubFieldMappers.get(info.fieldName), encoding);
                }
            } else if (info.type.equals("square")) {
                SquareHashInfo squareInfo = new SquareHashInfo(info.srId, info.precision);
                String encoding = ElasticSquareHashUtils.encode(point.lat(), point.lon(), squareInfo);
                if (info.fieldType.equals("string")) {
                    addStringField(context, stringSubFieldMappers.get(info.fieldName), encoding);
                } else if (info.fieldType.equals("long")) {
                    addSquareLongField(context, longSubFieldMappers.get(info.fieldName), encoding);
                }
            } else if (info.type.equals("geohash")) {
                // Geohash precision is taken directly from lods.
                // GeoHashUtils.longEncode takes longitude before latitude, unlike the Esri
                // encoders above.
                long encoding = GeoHashUtils.longEncode(point.getLon(), point.getLat(), info.precision);
                // Geohash codes are already longs and are indexed directly without a string step.
                addGeohashLongField(context, longSubFieldMappers.get(info.fieldName), encoding);
            }
        }

        // Multi-fields receive the adjusted point as an external value, not the raw input.
        multiFields.parse(this, context.createExternalValueContext(point));
    }

    /**
     * Parsing through an external value context makes the long sub-mapper index the given number
     * instead of reading from the JSON parser; the two helpers below do the same after converting
     * the string code.
     */
    private void addGeohashLongField(ParseContext context, NumberFieldMapper fdMapper, long encoding) throws IOException {
        fdMapper.parse(context.createExternalValueContext(encoding));
    }

    private void addTriangleLongField(ParseContext context, NumberFieldMapper fdMapper, String encoding) throws IOException {
        fdMapper.parse(context.createExternalValueContext(ElasticEsriGeoHashUtils.triangleCode2Long(encoding)));
    }

    private void addSquareLongField(ParseContext context, NumberFieldMapper fdMapper, String encoding) throws IOException {
        fdMapper.parse(context.createExternalValueContext(ElasticEsriGeoHashUtils.squareCode2Long(encoding)));
    }

    // indexes every prefix of the encoding, longest first
    private void addStringField(ParseContext context, KeywordFieldMapper fdMapper, String encoding) throws IOException {
        // For the code "abc" this indexes "abc", then "ab", then "a", so a query on any prefix
        // matches the point; an empty code adds no term.
        for (int k = encoding.length(); k >= 1; k--) {
             fdMapper.parse(context.createExternalValueContext(encoding.substring(0, k)));
        }
    }

    /**
     * Handles one field value, which may come from another mapper as an external GeoPoint or from
     * JSON as an array of points, a [lon, lat] pair, a string or an object. The field name stays
     * on the context path for the whole call, and null is returned because no mapping update is
     * ever produced.
     */
    @Override
    public Mapper parse(ParseContext context) throws IOException {
        context.path().add(simpleName());
        GeoPoint sparse = context.parseExternalValue(GeoPoint.class);
        if (sparse != null) {
            parse(context, sparse);
        }  else {
            // One GeoPoint is reused for every value in an array; each point is fully indexed
            // before the next value overwrites it.
            sparse = new GeoPoint();
            XContentParser.Token token = context.parser().currentToken();
            if (token == XContentParser.Token.START_ARRAY) {
                token = context.parser().nextToken();
                // Nested arrays are read one point at a time; with ignore_malformed on, a point
                // that fails to parse is skipped and the loop moves on.
                if (token == XContentParser.Token.START_ARRAY) {
                    // its an array of array of lon/lat [ [1.2, 1.3], [1.4, 1.5] ]
                    while (token != XContentParser.Token.END_ARRAY) {
                        try {
                            parse(context, GeoUtils.parseGeoPoint(context.parser(), sparse));
                        } catch (ElasticsearchParseException e) {
                            if (ignoreMalformed.value() == false) {
                                throw e;
                            }
                        }
                        token = context.parser().nextToken();
                    }
                } else if (token == XContentParser.Token.VALUE_NUMBER) {
                    // A flat numeric array is read as longitude first, then latitude, following
                    // GeoJSON order: [1.2, 1.3] gives lon 1.2 and lat 1.3. Any further numbers are
                    // read and discarded until the closing bracket.
                    double lon = context.parser().doubleValue();
                    token = context.parser().nextToken();
                    double lat = context.parser().doubleValue();
                    while ((token = context.parser().nextToken()) != XContentParser.Token.END_ARRAY) {}
                    parse(context, sparse.reset(lat, lon));
                } else {
                    // its an array of other possible values
                    while (token != XContentParser.Token.END_ARRAY) {
                        if (token == XContentParser.Token.VALUE_STRING) {
                            parsePointFromString(context, sparse, context.parser().text());
                        } else {
                            try {
                                parse(context, GeoUtils.parseGeoPoint(context.parser(), sparse));
                            } catch (ElasticsearchParseException e) {
                                if (ignoreMalformed.value() == false) {
                                    throw e;
                                }
                            }
                        }
                        token = context.parser().nextToken();
                    }
                }
            } else if (token == XContentParser.Token.VALUE_STRING) {
                parsePointFromString(context, sparse, context.parser().text());
            } else if (token != XContentParser.Token.VALUE_NULL) {
                try {
                    parse(context, GeoUtils.parseGeoPoint(context.parser(), sparse));
                } catch (ElasticsearchParseException e) {
                    if (ignoreMalformed.value() == false) {
                        throw e;
                    }
                }
            }
        }
        // Pops the name pushed at the start; an exception thrown above leaves it on the path.
        context.path().remove();
        return null;
    }

    /**
     * Parse a {@link GeoPoint} with a {@link String}
     * @param context parse context
     * @param sparse Reusing a Geopoint instead of creating one
     * @param point String representing the geopoint
     * @throws IOException 
     */
    private void parsePointFromString(ParseContext context, GeoPoint sparse, String point) throws IOException {
        // A string without a comma is decoded as a geohash, while one with a comma, such as
        // "41.12,-71.34", goes to resetFromString.
        if (point.indexOf(',') < 0) {
            parse(context, sparse.resetFromGeoHash(point));
        } else {
            parse(context, sparse.resetFromString(point));
        }
    }

    /**
     * Serializes the mapping by writing the stored defs back as "hashes" with the original style,
     * sr and lods, so reparsing the output derives the same infos again. The key is omitted when
     * no hash was accepted.
     */
    @Override
    protected void doXContentBody(XContentBuilder builder, boolean includeDefaults, ToXContent.Params params) throws IOException {
        super.doXContentBody(builder, includeDefaults, params);

        if (fieldType().esriGeoHashDefs.size() > 0) {
            List<Map<String, Object>> hashList = new ArrayList<Map<String, Object> >();
            for (EsriGeoHashDef def : fieldType().esriGeoHashDefs) {
                Map<String, Object> hashNode = new HashMap<String, Object>();
                hashNode.put("style", def.style);
                hashNode.put("sr", def.sr);
                hashNode.put("lods", def.lods);
                hashList.add(hashNode);
            }

            builder.field("hashes", hashList);
        }
    }
}
