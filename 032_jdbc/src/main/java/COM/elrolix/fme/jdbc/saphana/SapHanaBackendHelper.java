/*
 * Adapts the shared JDBC reader and writer code to HANA. It maps JDBC column metadata to schema
 * type strings, sorts geometries into saphana_* type names, and builds the SQL fragments for
 * spatial selects, extents and envelope filters. Spatial columns are read through ST_AsEWKB().
 * createGeometryFromBytes turns the returned bytes into geometries, converting EWKB first and
 * resolving any embedded SRID through the coordinate-system resolver. The connection URL and
 * properties come from the injected settings builder, so one helper class serves both cloud and
 * other connection styles. getFormattedGeometryName and readerColumnIsSpatial recognise names
 * ending in the ST_AsEWKB()/ST_AsWKB() calls, matching the expression spatialColumnSelect emits.
 */
package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEArc;
import COM.elrolix.fmeobjects.IFMEDonut;
import COM.elrolix.fmeobjects.IFMEEllipse;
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
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class SapHanaBackendHelper extends JdbcBackendHelper {

    public static final int DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM = 0;

    public static final String kTypePoint = "ST_POINT";
    public static final String kTypeGeometry = "ST_GEOMETRY";

    public final static String kGeometryTypeNone = "saphana_none";
    public final static String kGeometryTypePoint = "saphana_point";
    public final static String kGeometryTypeMultiPoint = "saphana_multipoint";
    public final static String kGeometryTypeLineString = "saphana_linestring";
    public final static String kGeometryTypeCircularString = "saphana_circularstring";
    public final static String kGeometryTypeMultiLineString = "saphana_multilinestring";
    public final static String kGeometryTypePolygon = "saphana_polygon";
    public final static String kGeometryTypeMultiPolygon = "saphana_multipolygon";
    public final static String kGeometryTypeGeometryCollection = "saphana_geometrycollection";

    private static final String stAsEWKBSuffix = ".ST_ASEWKB()";
    private static final String stAsWKBSuffix = ".ST_ASWKB()";

    /**
     * Decides whether fetched bytes are EWKB and rewrites them into the layout
     * importGeometryFromOGCWKB reads; createGeometryFromBytes relies on it.
     */
    protected final SapHanaConverter ewkbConverter;
    /**
     * Supplies the JDBC URL and Properties. connectionString and connectionProperties forward to
     * it unchanged, so the builder the creator passes in decides the encryption defaults.
     */
    private final IConnectionSettingsBuilder connSettingsBuilder_;

    SapHanaBackendHelper(JdbcLogger jdbcLogger, Direction direction, IFMESession session, SapHanaConverter ewkbConverter, CoordSysResolver coordSysResolver, IConnectionSettingsBuilder connSettingsBuilder_) {
        // Each helper instance hands the base class a fresh ResultSetReader and FeatureBinder that
        // share this logger.
        super(jdbcLogger, direction, session, coordSysResolver, new ResultSetReader(jdbcLogger), new FeatureBinder(jdbcLogger));
        this.ewkbConverter = ewkbConverter;
        this.connSettingsBuilder_ = connSettingsBuilder_;
    }

    @Override
    public String geometryTypeAttr() {
        return "saphana_type";
    }

    @Override
    public String geometryTypeNone() {
        return kGeometryTypeNone;
    }

    @Override
    public String connectionString(String database, IFMEMappingFile map, IFMESession session) {
        return connSettingsBuilder_.connectionString(database, map, session);
    }

    @Override
    public Properties connectionProperties(String database, IFMEMappingFile map, IFMESession session) {
        return connSettingsBuilder_.connectionProperties(database, map, session);
    }

    @Override
    public String driverClassName(IFMEMappingFile map, IFMESession session) {
        return "com.sap.db.jdbc.Driver";
    }

    @Override
    public WriterFeatureType createWriterFeatureType() {
        return new SapHanaWriterFeatureType();
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata col) throws FallbackMetafileTypeException {
        // Maps by java.sql.Types code. Several branches also check the driver's type name,
        // precision or display size, because one JDBC code covers more than one HANA column type.
        switch (col.getType_()) {
            case Types.TINYINT:
                return "tinyint";

            case Types.SMALLINT:
                return "smallint";

            case Types.INTEGER:
                return "integer";

            case Types.BIGINT:
                return "bigint";

            case Types.REAL:
                return "real";

            case Types.DOUBLE:
                return "double";

            case Types.DECIMAL:
                // Example: precision 34, scale 0 and display size 37 yield plain "decimal", while
                // precision 10 and scale 2 yield "decimal(10,2)". All three values must match for
                // the bare form.
                if (col.getPrecision_() == 34 && col.getScale_() == 0 && col.getDisplaySize_() == 37)
                    return "decimal";
                else
                    return "decimal(" + col.getPrecision_() + ","
                            + col.getScale_() + ")";

            case Types.CLOB:
                return "clob";

            case Types.NCLOB:
                // Type names are compared ignoring case, so TEXT and text both map to text; any
                // other NCLOB type name becomes nclob.
                if (col.getTypeName_().equalsIgnoreCase("text")) {
                    return "text";
                }
                else if (col.getTypeName_().equalsIgnoreCase("bintext")) {
                    return "bintext";
                }
                else {
                    return "nclob";
                }

            case Types.VARCHAR:
                return "varchar(" + col.getDisplaySize_() + ")";

            case Types.NVARCHAR:
                // ALPHANUM is matched case-sensitively while shorttext ignores case; a display
                // size of 20 gives "alphanum(20)".
                if (col.getTypeName_().equals("ALPHANUM")) {
                    return "alphanum(" + col.getDisplaySize_() + ")";
                } else if (col.getTypeName_().equalsIgnoreCase("shorttext")) {
                    return "shorttext(" + col.getDisplaySize_() + ")";
                } else {
                    return "nvarchar(" + col.getDisplaySize_() + ")";
                }

            case Types.BLOB:
                return "blob";

            case Types.VARBINARY:
                // Binary length is taken from precision, not from display size as in the character
                // branches.
                return "varbinary(" + col.getPrecision_() + ")";

            case Types.DATE:
                return "date";

            case Types.TIME:
                return "time";

            case Types.TIMESTAMP:
                //A timestamp with a precision of 19 is treated as a seconddate.
                if (col.getPrecision_() == 19)
                    return "seconddate";
                else
                    return "timestamp";

            default:
                // Any JDBC code not listed raises FallbackMetafileTypeException carrying "clob" as
                // the suggested type, so the switch never returns null.
                throw new FallbackMetafileTypeException("clob");
        }
    }

    /**
     * Builds the CREATE TABLE prefix using the storage type of the feature type.
     */
    @Override
    public String createTablePrefix(WriterFeatureType schema) {
        // The cast requires a SapHanaWriterFeatureType, which createWriterFeatureType produces;
        // any other subtype throws ClassCastException. The enum constant's name goes verbatim
        // between CREATE and TABLE.
        return String.format("CREATE %s TABLE", ((SapHanaWriterFeatureType) schema).storageType_.name());
    }

    /**
     * Returns the type of the geometry.
     */

    @Override
    public String geometryType(IFMEGeometry fmeGeom) {
        String type;
        // This is checked first. An aggregate that is not a multipoint, multicurve or multiarea
        // becomes a geometry collection, and those homogeneous multi types fall through to their
        // own branches below.
        if (fmeGeom instanceof IFMEAggregate && !(fmeGeom instanceof IFMEMultiPoint
                || fmeGeom instanceof IFMEMultiCurve || fmeGeom instanceof IFMEMultiArea)) {
            type = kGeometryTypeGeometryCollection;
        } else if (fmeGeom instanceof IFMEPoint) {
            type = kGeometryTypePoint;
        } else if (fmeGeom instanceof IFMEMultiPoint) {
            type = kGeometryTypeMultiPoint;
        } else if (fmeGeom instanceof IFMEArc) {
            type = kGeometryTypeCircularString;
        } else if (fmeGeom instanceof IFMELine) {
            type = kGeometryTypeLineString;
        } else if (fmeGeom instanceof IFMEPath) {
            IFMEPath path = (IFMEPath) fmeGeom;
            // A path is typed by its first segment alone. A path that starts with an arc is a
            // circularstring even if later segments are lines, and an empty path defaults to
            // linestring.
            if (path.numSegments() == 0) {
                // default type
                type = kGeometryTypeLineString;
            } else {
                IFMESegment seg = path.getSegmentAt(0);
                if (seg instanceof IFMEArc) {
                    type = kGeometryTypeCircularString;
                } else if (seg instanceof IFMELine) {
                    type = kGeometryTypeLineString;
                } else {
                    type = kGeometryTypeNone;
                }
            }
        } else if (fmeGeom instanceof IFMEMultiCurve) {
            type = kGeometryTypeMultiLineString;
        } else if (fmeGeom instanceof IFMEMultiArea) {
            type = kGeometryTypeMultiPolygon;
        } else if (fmeGeom instanceof IFMEPolygon) {
            type = kGeometryTypePolygon;
        } else if (fmeGeom instanceof IFMEDonut) {
            // Donuts share the polygon type.
            type = kGeometryTypePolygon;
        } else if (fmeGeom instanceof IFMEEllipse) {
            // Ellipses are classed as circular strings.
            type = kGeometryTypeCircularString;
        } else if (fmeGeom instanceof IFMENull) {
            type = kGeometryTypeNone;
        } else {
            // Any geometry class not matched above is reported as saphana_none, the same as
            // IFMENull.
            type = kGeometryTypeNone;
        }
        return type;
    }

    @Override
    public String spatialColumnSelect(String attrName) throws java.sql.SQLException {
        // The quoted column is wrapped in ST_AsEWKB(), so the driver returns EWKB bytes that
        // createGeometryFromBytes decodes.
        String quotedCol = escapeAndQuoteIdentifier(attrName);
        String selectStr = String.format("%s.ST_AsEWKB()", quotedCol);
        return selectStr;
    }

    @Override
    public boolean columnIsSpatial(String sapHanaTypeName) {
        // Matches ST_GEOMETRY and ST_POINT in any letter case; every other type name counts as
        // non-spatial.
        return sapHanaTypeName.equalsIgnoreCase(kTypeGeometry)
                || sapHanaTypeName.equalsIgnoreCase(kTypePoint);
    }

    /**
     * All columns are treated as writable.
     */
    @Override
    protected boolean columnIsWritable(ResultSetMetaData metaData, int offset) {
        return true;
    }

    @Override
    public boolean readerColumnIsSpatial(String sapHanaTypeName, String name) {
        // Lowercasing lets the ST_AsWKB()/ST_AsEWKB() suffixes match in any case. Such computed
        // columns count as spatial whatever type name the driver reports.
        String lowerCaseName = name.toLowerCase();
        if (lowerCaseName.endsWith(".st_aswkb()")) {
            return true;
        } else if (lowerCaseName.endsWith(".st_asewkb()")) {
            return true;
        } else {
            //Otherwise treat it as potentially spatial
            return columnIsSpatial(sapHanaTypeName);
        }
    }

    @Override
    public boolean isExtentMetadataSupported() {
        return true;
    }

    @Override
    public String getExtentsQuery(String schema, String attr, String envelopeName, Connection conn)throws Exception {
        String escapedTableNameWithSchema = JdbcCommon.escapeAndQuoteTableName(schema, this);
        String quotedCol = escapeAndQuoteIdentifier(attr);
        // The inner query computes per-row X, Y and Z bounds of the geometry column. The outer
        // query aggregates them into one row of six values: min X, min Y, max X, max Y, min Z, max
        // Z.
        String selectStr = String.format(
                "SELECT %s.ST_XMin() AS minX, %s.ST_YMin() AS minY, %s.ST_XMax() AS maxX, %s.ST_YMax() AS maxY, %s.ST_ZMin() AS minZ, %s.ST_ZMax() AS maxZ FROM %s",
                quotedCol, quotedCol, quotedCol, quotedCol, quotedCol, quotedCol, escapedTableNameWithSchema);
        String queryStr = String.format("SELECT MIN(minX), MIN(minY), MAX(maxX), MAX(maxY), MIN(minZ), MAX(maxZ) FROM (%s)",
                selectStr);
        return queryStr;
    }

    @Override
    public GeometryWithCoordSys createGeometryFromBytes(IFMESession session, byte[] bytes, String attr, String geomName) throws Exception  {

        // EWKB input is first rewritten into the form importGeometryFromOGCWKB reads; plain WKB
        // passes through unchanged.
        if (ewkbConverter.bytesAreEWKB(bytes)) {
            bytes = ewkbConverter.convertSapHanaToPostGIS(bytes);
        }

        // Out parameter filled by the import. The code treats slot 0 equal to 1 as an SRID being
        // present, and slot 1 as that SRID.
        int[] gcsParam = new int[2];
        IFMEGeometry fmeGeom = ((FMEGeometryTools) session.getGeometryTools()).importGeometryFromOGCWKB(bytes, true, gcsParam);
        fmeGeom.setName(geomName);

        boolean hasSrid = gcsParam[0] == 1;
        int srid = gcsParam[1];

        // With an SRID, the resolver maps it to a coordinate system name using the open connection
        // and query timeout. Without one, the geometry gets an empty coordinate system string.
        if (hasSrid) {
            return new GeometryWithCoordSys(fmeGeom, coordSysResolver.getCoordSysForSrid(session.coordSysManager(), srid, this.jdbcConnection_, queryTimeout_));
        } else {
            return new GeometryWithCoordSys(fmeGeom, "");
        }
    }

    @Override
    protected String[] getSchemaGeometryTypes() {
        // Returns a new array on each call; these nine names are exactly the values geometryType
        // can produce.
        return new String[] {
                kGeometryTypeNone,
                kGeometryTypePoint,
                kGeometryTypeMultiPoint,
                kGeometryTypeLineString,
                kGeometryTypeCircularString,
                kGeometryTypeMultiLineString,
                kGeometryTypePolygon,
                kGeometryTypeMultiPolygon,
                kGeometryTypeGeometryCollection,
        };
    }

    @Override
    protected String[] getMetadataGeometryTypes()
    {
        // Five coarser type names, kept separate from the saphana_* schema list.
        return new String[] {
                "fme_no_geom",
                "fme_point",
                "fme_line",
                "fme_area",
                "fme_collection"
        };
    }

    @Override
    public boolean isEnvelopeIntersectsSupported() {
        return true;
    }

    @Override
    public String buildSpatialEnvelopeClause(String tableName, String attribute, String linkTableName,
                                             int srid, JdbcReader.Envelope envelope, ArrayList<String> params) throws Exception {

        String quotedCol = escapeAndQuoteIdentifier(attribute);
        // A closed ring of five corners that starts and ends at (minx, miny). Locale.ROOT keeps
        // the decimal point a period, and %f prints six decimals. For example, an envelope from
        // 0,0 to 10,5 yields POLYGON((0.000000 0.000000, 10.000000 0.000000, 10.000000 5.000000,
        // 0.000000 5.000000, 0.000000 0.000000)).
        String polygonWKT = String.format(Locale.ROOT, "POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))",
                envelope.getMinx_(), envelope.getMiny_(),
                envelope.getMaxx_(), envelope.getMiny_(),
                envelope.getMaxx_(), envelope.getMaxy_(),
                envelope.getMinx_(), envelope.getMaxy_(),
                envelope.getMinx_(), envelope.getMiny_());

        // The polygon is built in the given SRID, and the clause keeps rows where ST_Intersects
        // returns 1.
        String clause = String.format(Locale.ROOT, "%s.ST_Intersects(NEW ST_Polygon('%s', %d)) = 1", quotedCol, polygonWKT, srid);
        return clause;
    }

    @Override
    protected String getFormattedGeometryName(String attrName) {
        // EWKB is checked first. The suffix test runs on the uppercased name, but the substring
        // cuts the original and keeps its case: shape.st_asewkb() loses its last 12 characters and
        // becomes shape. Names without either suffix come back unchanged.
        if (attributeIsEWKB(attrName)) {
            attrName = attrName.substring(0, attrName.length() - stAsEWKBSuffix.length());
        } else if (attributeIsWKB(attrName)) {
            attrName = attrName.substring(0, attrName.length() - stAsWKBSuffix.length());
        }
        return attrName;
    }

    /** Bintext columns are reported as nclob but are handled as byte arrays.
     * */
    @Override
    public int remapCustomColumnType(int jdbcType, String customTypeName) {
        // Calling equalsIgnoreCase on the literal means a null custom type name simply fails to
        // match; every other type passes through unchanged.
        if (jdbcType == Types.NCLOB && "bintext".equalsIgnoreCase(customTypeName)) {
            return Types.BINARY;
        }
        return jdbcType;
    }

    private boolean attributeIsEWKB(String attrName) {
        // The uppercased name is compared against the constant's uppercase spelling, so the suffix
        // matches in any case.
        return attrName.toUpperCase().endsWith(stAsEWKBSuffix);
    }

    private boolean attributeIsWKB(String attrName) {
        return attrName.toUpperCase().endsWith(stAsWKBSuffix);
    }

    @Override
    protected void limitedLogUsingDefaultSrid(int srid, String reason, int maxLogCount) {
        super.limitedLogUsingDefaultSrid(srid, reason, maxLogCount);
        // The SAP HANA message is logged after the base message, limited to maxLogCount, and
        // carries the SRID.
        logger_.logLimitedMessage(932955, 1, maxLogCount, srid);
    }
}
