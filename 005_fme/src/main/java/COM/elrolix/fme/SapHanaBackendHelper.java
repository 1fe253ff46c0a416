/*
 * Supplies the SAP HANA parts that a generic JDBC reader and writer call: the connection URL and
 * properties, JDBC type to metafile type names, saphana_* geometry type names, and SQL for
 * selecting geometry, computing extents and filtering by envelope. When reading,
 * spatialColumnSelect asks the database for EWKB. createGeometry converts SAP HANA EWKB to PostGIS
 * EWKB through the SapHanaConverter, imports it, and tags the geometry with a coordinate system
 * from getCsForSrid. getCsForSrid queries the inherited JDBC connection, so that connection must
 * be open. It keeps its results in a per-instance cache keyed by SRID.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEArc;
import COM.elrolix.fmeobjects.IFMEDonut;
import COM.elrolix.fmeobjects.IFMEEllipse;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMELine;
import COM.elrolix.fmeobjects.IFMEMultiArea;
import COM.elrolix.fmeobjects.IFMEMultiCurve;
import COM.elrolix.fmeobjects.IFMEMultiPoint;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMEPath;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMEPolygon;
import COM.elrolix.fmeobjects.IFMESegment;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Class managing logic specific to the SAP HANA database
 */
class SapHanaBackendHelper extends JdbcBackendHelper {
    /**
     * Column type names that columnIsSpatial treats as spatial, compared without regard to case.
     */
    public static final String kTypePoint = "ST_POINT";
    public static final String kTypeGeometry = "ST_GEOMETRY";
    /**
     * Geometry type names produced by geometryType; getSchemaGeometryTypes lists all nine of them.
     */
    public static final String kGeometryTypeNone = "saphana_none";
    public static final String kGeometryTypePoint = "saphana_point";
    public static final String kGeometryTypeMultiPoint = "saphana_multipoint";
    public static final String kGeometryTypeLineString = "saphana_linestring";
    public static final String kGeometryTypeCircularString = "saphana_circularstring";
    public static final String kGeometryTypeMultiLineString = "saphana_multilinestring";
    public static final String kGeometryTypePolygon = "saphana_polygon";
    public static final String kGeometryTypeMultiPolygon = "saphana_multipolygon";
    public static final String kGeometryTypeGeometryCollection = "saphana_geometrycollection";

    /**
     * Column name endings that mark a WKB or EWKB select expression. They are matched against the
     * upper-cased name and removed by getFormattedGeometryName.
     */
    private static final String stAsEWKBSuffix = ".ST_ASEWKB()";
    private static final String stAsWKBSuffix = ".ST_ASWKB()";

    /**
     * Creates the features in getCsForSrid and gives access to the coordinate system manager
     * there.
     */
    protected IFMESession session_;
    protected final SapHanaConverter ewkbConverter;

    /**
     * @param logger       The logger
     * @param session      The FME session
     * @param ewkbConverter Used for converting between SapHana EWKB and PostGIS EWKB geometry data
     */
    SapHanaBackendHelper (JdbcLogger logger,
                            Direction direction,
                            IFMESession session,
                            SapHanaConverter ewkbConverter) {
        super(logger, direction);
        this.ewkbConverter = ewkbConverter;
        this.session_ = session;
    }

    @Override
    public String geometryTypeAttr () {
        return "saphana_type";
    }

    @Override
    public String geometryTypeNone () {
        return kGeometryTypeNone;
    }

    @Override
    public String connectionString (String server, IFMEMappingFile mappingFile, IFMESession session) {
        String serverDecoded = session.decodeFromFMEParsableText(server);
        int port = JdbcCommon.getIntDirective(mappingFile, "_PORT", 30015);
        return "jdbc:sap://" + serverDecoded + ":" + port;
    }

    @Override
    public Properties connectionProperties (String server, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
        Properties props = new Properties();
        String database = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");
        // databaseName is set only for a non-empty _DATABASE directive, while user and password
        // are always set, empty when not given.
        if (database.length() > 0) {
            props.setProperty("databaseName", database);
        }
        props.setProperty("user", JdbcCommon.getWwjdStringDirective(mappingFile, session, "_USER_NAME", ""));
        props.setProperty("password",JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", ""));
        return props;
    }

    @Override
    public String driverClassName (IFMEMappingFile mappingFile, IFMESession session) {
        return "com.sap.db.jdbc.Driver";
    }

    @Override
    public WriterFeatureType createWriterFeatureType () {
        return new SapHanaWriterFeatureType();
    }

    @Override
    public String jdbcTypeToMetafile (int sqlType, String baseType, int length, int precision, int scale) throws FallbackMetafileTypeException {
        // Each listed JDBC type code maps to a lower-case metafile type name. Any other code
        // throws FallbackMetafileTypeException carrying "clob".
        switch(sqlType) {
            // Numeric
            case Types.TINYINT: return "tinyint";
            case Types.SMALLINT: return "smallint";
            case Types.INTEGER: return "integer";
            case Types.BIGINT: return "bigint";
            case Types.DECIMAL: {
                // The driver reports DECIMALs with an unknown precision/scale (that were declared as just that, with no explicit precision/scale)
                // as precision 34 and scale 0, with length 37
                // If that's the case, just write out "decimal"
                if (precision == 34 && scale == 0 && length == 37) return "decimal";
                else return "decimal(" + precision + "," + scale + ")";
            }
            case Types.REAL: return "real";
            case Types.DOUBLE: return "double";
            // Character
            case Types.NVARCHAR: {
                // ALPHANUM is compared case-sensitively and shorttext case-insensitively. For
                // example, length 20 with base type "SHORTTEXT" gives "shorttext(20)", and any
                // other base type gives "nvarchar(20)".
                if (baseType.equals("ALPHANUM")) return "alphanum(" + length + ")";
                else if (baseType.equalsIgnoreCase("shorttext")) return "shorttext(" + length + ")";
                else return "nvarchar(" + length + ")";
            }
            case Types.VARCHAR: return "varchar(" + length + ")";
            case Types.NCLOB: {
                if (baseType.equalsIgnoreCase("text")) return "text";
                else if (baseType.equalsIgnoreCase("bintext")) return "bintext";
                else return "nclob";
            }
            case Types.CLOB: return "clob";
            // Binary
            case Types.VARBINARY: return "varbinary(" + precision + ")";
            case Types.BLOB: return "blob";
            // Date and time
            case Types.DATE: return "date";
            case Types.TIME: return "time";
            case Types.TIMESTAMP: {
                // A precision of exactly 19 gives seconddate; any other precision gives timestamp.
                if (precision == 19) return "seconddate";
                else return "timestamp";
            }
            default: throw new FallbackMetafileTypeException("clob");
        }
    }

    @Override
    public String createTablePrefix (WriterFeatureType wft) {
        // The storage type's enum constant name is inserted as written between CREATE and TABLE.
        return String.format("CREATE %s TABLE", ((SapHanaWriterFeatureType)wft).storageType_.name());
    }

    @Override
    public String geometryType (IFMEGeometry geom) {
        // The tests run in order, so any aggregate other than a multipoint, multicurve or
        // multiarea becomes a geometry collection before the other checks. Arcs are tested before
        // lines. A path takes its type from its first segment only, so a path that starts with an
        // arc is a circular string even if later segments are lines, and an empty path is a
        // linestring.
        if (geom instanceof IFMEAggregate && !(geom instanceof IFMEMultiPoint
                || geom instanceof IFMEMultiCurve || geom instanceof IFMEMultiArea)) {
            return kGeometryTypeGeometryCollection;
        } else if (geom instanceof IFMEPoint) {
            return kGeometryTypePoint;
        } else if (geom instanceof IFMEMultiPoint) {
            return kGeometryTypeMultiPoint;
        } else if (geom instanceof IFMEArc) {
            return kGeometryTypeCircularString;
        } else if (geom instanceof IFMELine) {
            return kGeometryTypeLineString;
        } else if (geom instanceof IFMEPath) {
            IFMEPath path = (IFMEPath) geom;
            if (path.numSegments() == 0) {
                return kGeometryTypeLineString;
            } else {
                IFMESegment f = path.getSegmentAt(0);
                if (f instanceof IFMEArc) {
                    return kGeometryTypeCircularString;
                } else if (f instanceof IFMELine) {
                    return kGeometryTypeLineString;
                } else {
                    // This shouldn't happen but just in case...
                    return kGeometryTypeNone;
                }
            }
        } else if (geom instanceof IFMEMultiCurve) {
            return kGeometryTypeMultiLineString;
        } else if (geom instanceof IFMEMultiArea) {
            return kGeometryTypeMultiPolygon;
        } else if (geom instanceof IFMEPolygon) {
            return kGeometryTypePolygon;
        } else if (geom instanceof IFMEDonut) {
            return kGeometryTypePolygon;
        } else if (geom instanceof IFMEEllipse) {
            // Ellipses are reported as circular strings; nulls and any type not listed fall to
            // saphana_none.
            return kGeometryTypeCircularString;
        } else if (geom instanceof IFMENull) {
            return kGeometryTypeNone;
        } else {
            return kGeometryTypeNone;
        }
    }
    @Override
    public String spatialColumnSelect (String column, Connection conn) throws Exception {
        String quotedColumn = escapeAndQuoteIdentifier(column, conn);
        // The quoted column gets .ST_AsEWKB() added so the database returns EWKB.
        // readerColumnIsSpatial recognises that ending without regard to case.
        return String.format("%s.ST_AsEWKB()", quotedColumn);
    }

    @Override
    public boolean columnIsSpatial (String type) {
        return type.equalsIgnoreCase(kTypeGeometry) || type.equalsIgnoreCase(kTypePoint);
    }

    @Override
    public boolean readerColumnIsSpatial (String type, String fmeCol) {
        // A reader column whose name ends in a WKB or EWKB call counts as spatial whatever its
        // reported type is.
        String fmeColLower = fmeCol.toLowerCase();
        if (fmeColLower.endsWith(".st_aswkb()")) return true;
        if (fmeColLower.endsWith(".st_asewkb()")) return true;
        return columnIsSpatial(type);
    }

    @Override
    public boolean isExtentMetadataSupported () {
        return true;
    }

    @Override
    public String getExtentsQuery (String table, String geomCol, String columnType, Connection conn) throws Exception {
        // The inner query gets per-row X, Y and Z bounds of the geometry column, and the outer
        // query reduces them to one row of overall minimums and maximums.
        String quotedTable = JdbcCommon.escapeAndQuoteTableName(table, conn, this);
        String quotedGeomCol = escapeAndQuoteIdentifier(geomCol, conn);
        // Nasty query follows..
        String formatString = "SELECT " +
                "%s.ST_XMin() AS minX, " +
                "%s.ST_YMin() AS minY, " +
                "%s.ST_XMax() AS maxX, " +
                "%s.ST_YMax() AS maxY, " +
                "%s.ST_ZMin() AS minZ, " +
                "%s.ST_ZMax() AS maxZ " +
                "FROM %s";
        String innerSelect = String.format(formatString,
                quotedGeomCol, quotedGeomCol, quotedGeomCol, quotedGeomCol, quotedGeomCol, quotedGeomCol, quotedTable);
        return String.format("SELECT MIN(minX), MIN(minY), MAX(maxX), MAX(maxY), MIN(minZ), MAX(maxZ) " +
                "FROM (%s)",
                innerSelect);
    }

    @Override
    public IFMEGeometry createGeometry (IFMESession session, byte[] wkb, String columnType) throws Exception {
        IFMEFeature f = session.createFeature();
        try {
            // This attribute is set before the import so that it applies to it.
            f.setAttribute("_ogc_do_not_simplify_single_item_collections_");
            // Only bytes whose type word has the SRID flag go through the converter; plain WKB is
            // imported as it is.
            if (ewkbConverter.bytesAreEWKB(wkb)) {
                wkb = ewkbConverter.convertSapHanaToPostGIS(wkb);
            }
            f.importGeometryFromOGCWKB(wkb);
            IFMEGeometry geom = f.removeGeometry();
            // The SRID comes from the _postgis_ewkb_srid_ attribute that the import leaves on the
            // feature. If reading it or resolving it throws FMEException, the geometry keeps no
            // Coordsys attribute.
            try {
                geom.setAttributeString("Coordsys",
                        getCsForSrid(f.getIntAttribute("_postgis_ewkb_srid_")));
            } catch (FMEException e) {
                // do nothing
            }
            return geom;
        } finally {
            // The feature is disposed on every path; the geometry was already removed from it
            // before the return.
            f.dispose();
        }
    }

    @Override
    public String[] getSchemaGeometryTypes () {
        // A new array is built on each call, in the same order as the constants are declared.
        String[] results = {
                kGeometryTypeNone,
                kGeometryTypePoint,
                kGeometryTypeMultiPoint,
                kGeometryTypeLineString,
                kGeometryTypeCircularString,
                kGeometryTypeMultiLineString,
                kGeometryTypePolygon,
                kGeometryTypeMultiPolygon,
                kGeometryTypeGeometryCollection
        };
        return results;
    }

    @Override
    public String[] getMetadataGeometryTypes() {
        // The metadata list uses five broader fme_* kinds instead of the nine saphana_* names.
        String[] results = {
                "fme_no_geom",
                "fme_point",
                "fme_line",
                "fme_area",
                "fme_collection"
        };
        return results;
    }

    @Override
    public boolean isEnvelopeIntersectsSupported () {
        return true;
    }

    @Override
    public String buildSpatialEnvelopeClause (String table, String geomCol, String columnType, int spatialColumnIndex, JdbcReader.Envelope envelope, Connection conn, ArrayList<String> bindVars) throws Exception {
        // The WKT ring is closed and runs min/min, max/min, max/max, min/max and back to min/min.
        // Locale.ROOT keeps the decimal point a dot, and %f writes six decimals, so an envelope
        // from (0,0) to (10,5) starts "POLYGON((0.000000 0.000000, 10.000000 0.000000". The
        // polygon goes into the SQL as a literal, and the clause passes when ST_Intersects returns
        // 1.
        geomCol = escapeAndQuoteIdentifier(geomCol, conn);
        String extentWkt = String.format(Locale.ROOT, "POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))",
                envelope.minx_, envelope.miny_,
                envelope.maxx_, envelope.miny_,
                envelope.maxx_, envelope.maxy_,
                envelope.minx_, envelope.maxy_,
                envelope.minx_, envelope.miny_);
        String sql = String.format("%s.ST_Intersects(NEW ST_Polygon('%s')) = 1", geomCol, extentWkt);
        return sql;
    }

    /**
     * Both found names and failed lookups are cached, a failure as "", so each SRID is queried at
     * most once per helper.
     */
    HashMap<Integer,String> sridToCsCache = new HashMap<>();
    public String getCsForSrid(int srid) throws Exception {
        // Get from cache
        String cachedCs = sridToCsCache.get(srid);
        if (cachedCs != null) {
            return cachedCs;
        }
        // Only the first row that matches is read; if no row matches, all four values stay null
        // and the search falls through to the final failure.
        String dbValuesQuery = "SELECT organization, organization_coordsys_id, definition, transform_definition " +
                "FROM st_spatial_reference_systems WHERE srs_id=" + srid;
        String organization = null;
        String organization_coordsys_id = null;
        String definition = null;
        String transform_definition = null;
        try (Statement stmt = jdbcConnection_.createStatement()) {
            // Uses the connection and query timeout inherited from JdbcBackendHelper.
            stmt.setQueryTimeout(queryTimeout_);
            try (ResultSet rs = stmt.executeQuery(dbValuesQuery)) {
                if (rs.next()) {
                    organization = rs.getString(1);
                    organization_coordsys_id = rs.getString(2);
                    definition = rs.getString(3);
                    transform_definition = rs.getString(4);
                }
            }
        }

        // Try to get a cs name from the various columns
        //  First try to instantiate a CS from the organization/id pair
        if (organization != null && organization.equals("EPSG")) {
            // Try to instantiate from organization/coordsys_id
            String csName = session_.coordSysManager().defineCoordSysFromOGCDef(organization_coordsys_id, "EPSG");
            if (csName.isEmpty()) {
                csName = "EPSG" + ":" + organization_coordsys_id;
            }
            logger_.logMessage(932952, 0, srid, csName, "EPSG", organization_coordsys_id);
            sridToCsCache.put(srid, csName);
            return csName;
        }
        //  Next try to instantiate a CS from definition
        if (definition != null && !definition.isEmpty()) {
            String csName = "";
            try {
                csName = session_.coordSysManager().defineCoordSysFromOGCDef(definition, "");
            } catch (FMEException e) {
                logger_.logMessage(932954, 1, srid, "WKT", definition);
            }
            if (!csName.isEmpty()) {
                logger_.logMessage(932952, 0, srid, csName, "WKT", definition);
                sridToCsCache.put(srid, csName);
                return csName;
            }
        }
        //  Finally, try to instantiate a CS from transform_definition
        if (transform_definition != null && !transform_definition.isEmpty()) {
            String csName = "";
            try {
                csName = session_.coordSysManager().defineCoordSysFromOGCDef(transform_definition, "PROJ4");
            } catch (FMEException e) {
                logger_.logMessage(932954, 1, srid, "PROJ4", transform_definition);
            }
            if (!csName.isEmpty()) {
                logger_.logMessage(932952, 0, srid, csName, "PROJ4", transform_definition);
                sridToCsCache.put(srid, csName);
                return csName;
            }
        }
        // Couldn't instantiate any CS; no message for SRID 0
        if (srid != 0) {
            logger_.logMessage(932953, 1, srid, organization, organization_coordsys_id, definition, transform_definition);
        }
        sridToCsCache.put(srid, "");
        return "";
    }

    @Override
    public String getFormattedGeometryName (String geomCol) {
        // Removes a trailing call whatever its case, so "SHAPE.ST_AsEWKB()" becomes "SHAPE"; a
        // name with neither ending is returned as it is.
        if (attributeIsEWKB(geomCol)) {
            geomCol = geomCol.substring(0, geomCol.length() - stAsEWKBSuffix.length());
        } else if (attributeIsWKB(geomCol)) {
            geomCol = geomCol.substring(0, geomCol.length() - stAsWKBSuffix.length());
        }
        return geomCol;
    }

    /**
     * JDBC reports columns of type 'bintext' as NCLOB, although they hold binary data.
     * Remapping them to BLOB avoids unwanted character encodings on the JDBC connection.
     * @param colType the JDBC column type
     * @param baseType the database type name of the column
     * @return The updated type if it was a custom type we are searching for, or the same colType in all other cases.
     */
    @Override
    public int remapCustomColumnType(int colType, String baseType) {
        // Handle case of bintexts.
        if (colType == Types.NCLOB && baseType.equalsIgnoreCase("bintext")) {
            return Types.BLOB;
        }
        return colType;
    }

    /**
     * Both checks upper-case the name so that they match regardless of case.
     */
    private boolean attributeIsEWKB (String geomField) {
        return geomField.toUpperCase().endsWith(stAsEWKBSuffix);
    }

    private boolean attributeIsWKB (String geomField) {
        return geomField.toUpperCase().endsWith(stAsWKBSuffix);
    }
}
