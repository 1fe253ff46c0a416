/*
 * Adapts the generic JDBC reader and writer to SQL Server and Azure SQL. It maps JDBC type codes
 * plus server type names to metafile names, and rewrites the *_max names into valid CREATE TABLE
 * types. It also classifies geometries into mssql_* names and quotes identifiers in square
 * brackets. The URL comes from the _SERVER directive, and properties come from connPropsBuilder_,
 * the only field. For spatial columns it decodes column bytes into geometries and emits T-SQL for
 * extents and envelope filters; statements added to preClauses must run before the returned
 * predicate.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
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
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class MssqlBackendHelper extends JdbcBackendHelper {
    /**
     * Server type names of spatial columns. columnIsSpatial matches them exactly, and
     * getExtentsQuery and createGeometry treat any column type other than geography as geometry.
     */
    public static final String kTypeGeography = "geography";
    public static final String kTypeGeometry = "geometry";

    /**
     * Values for the attribute named by geometryTypeAttr. geometryType returns one of them, and
     * getSchemaGeometryTypes lists all eleven in declaration order.
     */
    public static final String kGeometryTypeNone = "mssql_none";
    public static final String kGeometryTypePoint = "mssql_point";
    public static final String kGeometryTypeMultiPoint = "mssql_multipoint";
    public static final String kGeometryTypeLineString = "mssql_linestring";
    public static final String kGeometryTypeCircularString = "mssql_circularstring";
    public static final String kGeometryTypeMultiLineString = "mssql_multilinestring";
    public static final String kGeometryTypeCompoundCurve = "mssql_compoundcurve";
    public static final String kGeometryTypePolygon = "mssql_polygon";
    public static final String kGeometryTypeCurvePolygon = "mssql_curvepolygon";
    public static final String kGeometryTypeMultiPolygon = "mssql_multipolygon";
    public static final String kGeometryTypeGeometryCollection = "mssql_geometrycollection";

    private static final char ADO_PORT_SEPARATOR = ',';
    private static final char JDBC_PORT_SEPARATOR = ':';

    /**
     * Set once by the constructor. The plugin factories pass either MssqlConnectionPropsBuilder or
     * MssqlAzureConnectionPropsBuilder, and connectionProperties returns the builder's result
     * unchanged.
     */
    private MssqlConnectionPropsBuilder connPropsBuilder_; // Common logic for building connect properties

    MssqlBackendHelper(JdbcLogger logger, Direction direction, MssqlConnectionPropsBuilder connPropsBuilder) {
        super(logger, direction);
        connPropsBuilder_ = connPropsBuilder;
    }

    /* Base class functions specific to the MS SQL Backend */

    public String geometryTypeAttr() {
        return "mssql_type";
    }

    public String geometryTypeNone() {
        return kGeometryTypeNone;
    }

    /**
     * Tests run in order and the first match wins. An aggregate that is not a multi point, multi
     * curve or multi area becomes a geometry collection before any other check. IFMEArc is tested
     * before IFMELine, and IFMEPath before IFMEMultiCurve. Polygons and donuts both map to
     * mssql_polygon and ellipses to the curve polygon. Anything unmatched, null geometry included,
     * maps to mssql_none.
     */
    public String geometryType(IFMEGeometry geom) {
        if (geom instanceof IFMEAggregate && !(geom instanceof IFMEMultiPoint
                || geom instanceof IFMEMultiCurve || geom instanceof IFMEMultiArea)) {
            return kGeometryTypeGeometryCollection;
        }
        if (geom instanceof IFMEPoint) {
            return kGeometryTypePoint;
        }
        if (geom instanceof IFMEMultiPoint) {
            return kGeometryTypeMultiPoint;
        }
        if (geom instanceof IFMEArc) {
            return kGeometryTypeCircularString;
        } else if (geom instanceof IFMELine) {
            return kGeometryTypeLineString;
        }
        if (geom instanceof IFMEPath) {
            return kGeometryTypeCompoundCurve;
        } else if (geom instanceof IFMEMultiCurve) {
            return kGeometryTypeMultiLineString;
        }
        if (geom instanceof IFMEMultiArea) {
            return kGeometryTypeMultiPolygon;
        }
        if (geom instanceof IFMEPolygon) {
            return kGeometryTypePolygon;
        } else if (geom instanceof IFMEDonut) {
            return kGeometryTypePolygon;
        } else if (geom instanceof IFMEEllipse) {
            return kGeometryTypeCurvePolygon;
        }
        if (geom instanceof IFMENull) {
            return kGeometryTypeNone;
        }
        return kGeometryTypeNone;
    }

    /* Base class functions specific to the JDBC connection */

    public String connectionString(String datasetName, IFMEMappingFile mappingFile, IFMESession session) {
        // Convert an ADO style port separator to the JDBC style
        String server = JdbcCommon.getStringDirective(mappingFile, "_SERVER", "").replace(ADO_PORT_SEPARATOR, JDBC_PORT_SEPARATOR);

        // The URL carries only the server and port. MssqlConnectionPropsBuilder supplies the
        // dataset name as the database property.
        return "jdbc:sqlserver://" + server;
    }

    public Properties connectionProperties(String datasetName, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
        return connPropsBuilder_.connectionProperties(datasetName, mappingFile, session);
    }

    public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    /* Base class functions specific to the JDBC reader or writer */

    public int remapCustomColumnType(int jdbcType, String serverTypeName) {
        // datetimeoffset columns are reported as plain TIMESTAMP; every other type code is
        // returned as given.
        if (jdbcType == microsoft.sql.Types.DATETIMEOFFSET)
            return java.sql.Types.TIMESTAMP;
        return jdbcType;
    }

    /**
     * The JDBC type code selects the case. serverTypeName only refines DECIMAL, CHAR, LONGNVARCHAR
     * and TIMESTAMP, where money, smallmoney, uniqueidentifier, xml, datetime and smalldatetime
     * keep their server names. Character types take their size from displaySize, and numeric and
     * binary types take theirs from columnSize.
     */
    public String jdbcTypeToMetafile(int jdbcType, String serverTypeName, int displaySize, int columnSize, int decimalDigits)
            throws FallbackMetafileTypeException {
        // See http://docs.oracle.com/javase/7/docs/api/constant-values.html#java.sql.Types for a list of jdbcType values

        switch (jdbcType) {
            case java.sql.Types.BIT:
                return "bit";
            case java.sql.Types.TINYINT: // 1 byte integer
                return "tinyint";
            case java.sql.Types.SMALLINT: // 2 byte integer
                return "smallint";
            case java.sql.Types.INTEGER: // 4 byte integer
                return "integer";
            case java.sql.Types.BIGINT: // 8 byte integer
                return "bigint";
            case java.sql.Types.REAL: // 4 byte floating point
                return "real";
            case java.sql.Types.DECIMAL: // fixed point -- promote as money if it looks like money
                if (serverTypeName.equals("money")) {
                    return serverTypeName;
                } else if (serverTypeName.equals("smallmoney")) {
                    return serverTypeName;
                } else {
                    // For example, a decimal with columnSize 10 and decimalDigits 2 that is not
                    // money or smallmoney becomes numeric(10,2).
                    return "numeric(" + columnSize + "," + decimalDigits + ")";
                }
            case java.sql.Types.NUMERIC:
                return "numeric(" + columnSize + "," + decimalDigits + ")";
            case java.sql.Types.DOUBLE: // double precision floating point
                return "float";
            case java.sql.Types.CHAR: // string
                if (serverTypeName.equals("uniqueidentifier")) {
                    return serverTypeName;
                }
                return "char(" + displaySize + ")";
            case java.sql.Types.NCHAR:
                return "nchar(" + displaySize + ")";
            // Only a display size of exactly Integer.MAX_VALUE selects varchar_max; a column
            // reporting 50 becomes varchar(50).
            case java.sql.Types.VARCHAR: // string
                // varchar(max) reports the largest possible size
                if (Integer.MAX_VALUE == displaySize) {
                    return "varchar_max";
                } else {
                    return "varchar(" + displaySize + ")";
                }
            case java.sql.Types.NVARCHAR:
                // Only a display size of exactly 1073741823 selects nvarchar_max; any other size,
                // such as 100, gives nvarchar(100).
                if (1073741823 == displaySize) {
                    return "nvarchar_max";
                } else {
                    return "nvarchar(" + displaySize + ")";
                }
            case java.sql.Types.LONGVARCHAR:
                return "text";
            case java.sql.Types.LONGNVARCHAR:
                if (serverTypeName.equals("xml")) {
                    return serverTypeName;
                }
                return "ntext";
            case java.sql.Types.DATE: // no fractional seconds
                return "date";
            case java.sql.Types.TIME: // no date value
                return "time";
            // datetime and smalldatetime keep their names, and any other timestamp server type,
            // such as datetime2, maps to datetime2.
            case java.sql.Types.TIMESTAMP: // date and time with fractional seconds
                if (serverTypeName.equals("datetime")) {
                    return serverTypeName;
                } else if (serverTypeName.equals("smalldatetime")) {
                    return serverTypeName;
                } else {
                    return "datetime2";
                }
            case microsoft.sql.Types.DATETIMEOFFSET:
                return "datetimeoffset";
            case java.sql.Types.BINARY: // blob
                return "binary(" + columnSize + ")";
            case java.sql.Types.LONGVARBINARY:
                return "image";
            case java.sql.Types.VARBINARY:
                if (Integer.MAX_VALUE == columnSize) {
                    return "varbinary_max";
                } else {
                    return "varbinary(" + columnSize + ")";
                }
            // These listed codes share the default branch. No metafile type is returned, and the
            // thrown exception carries varchar_max as the fallback type name.
            case java.sql.Types.NCLOB:
            case java.sql.Types.NULL:
            case java.sql.Types.STRUCT:
            case java.sql.Types.JAVA_OBJECT:
            case java.sql.Types.DISTINCT:
            case java.sql.Types.REF:
            case java.sql.Types.DATALINK:
            case java.sql.Types.OTHER:
            default: {
                // Use varchar_max as a fallback for any other type.
                throw new FallbackMetafileTypeException("varchar_max");
            }
        }
    }

    /**
     * Only the three *_max names that jdbcTypeToMetafile produces are rewritten into the (max)
     * form used in CREATE TABLE. Every other metafile type is returned unchanged.
     */
    public String specializeCreateTableType(String columnName, String metafileType, IFMEFeature feature) {
        // For CREATE TABLE the max size must be explicitly specified.
        if (metafileType.equals("varbinary_max")) {
            return "varbinary(max)";
        }
        if (metafileType.equals("varchar_max")) {
            return "varchar(max)";
        }
        if (metafileType.equals("nvarchar_max")) {
            return "nvarchar(max)";
        }
        return metafileType;
    }

    public boolean columnIsSpatial(String typeName) {
        // Exact, case-sensitive comparison, so a type name written as GEOMETRY would not count as
        // spatial.
        return typeName.equals(kTypeGeometry) || typeName.equals(kTypeGeography);
    }

    public boolean isExtentMetadataSupported() {
        return true;
    }

    public String getExtentsQuery(String tableName, String geometryColumnName, String columnType, Connection connection)
            throws Exception {
        String fmeTable = JdbcCommon.escapeAndQuoteTableName(tableName, connection, this);
        String geometryColumn = escapeAndQuoteIdentifier(geometryColumnName, connection);
        if (columnType.equals(kTypeGeography)) {
            return "DECLARE @envelope GEOGRAPHY; SET @envelope = (SELECT GEOGRAPHY::EnvelopeAggregate(" + geometryColumn + ") "
                    + "FROM " + fmeTable + "); "
                    + "SELECT " + "@envelope.STPointN(3).Long, @envelope.STPointN(3).Lat, "
                    + "@envelope.STPointN(1).Long, @envelope.STPointN(1).Lat, "
                    + "@envelope.STPointN(3).Z, @envelope.STPointN(1).Z";
        } else {
            return "DECLARE @envelope GEOMETRY; SET @envelope = (SELECT GEOMETRY::EnvelopeAggregate(" + geometryColumn + ") "
                    + "FROM " + fmeTable + "); "
                    + "SELECT " + "@envelope.STPointN(1).STX, @envelope.STPointN(1).STY, "
                    + "@envelope.STPointN(3).STX, @envelope.STPointN(3).STY, "
                    + "@envelope.STPointN(1).Z, @envelope.STPointN(3).Z";
        }
    }

    /**
     * For example, the identifier a]b is returned as [a]]b].
     */
    public String escapeAndQuoteIdentifier(String identifier, Connection connection) throws Exception {
        // Microsoft SQL Server uses the square bracket notation for delimited identifiers:
        // http://msdn.microsoft.com/en-ca/library/ms175874(v=sql.120).aspx
        // A closing bracket inside the identifier is escaped by doubling it.
        return "[" + identifier.replace("]", "]]") + "]";
    }

    public IFMEGeometry createGeometry(IFMESession session, byte[] geomBytes, String columnType)
            throws Exception {
        // The scratch feature exists only to run the WKB import. Both marker attributes must be
        // set before importGeometryFromOGCWKB so the import sees them, and the axis flip marker is
        // added only for geography columns.
        IFMEFeature tFeature = session.createFeature();
        IFMEGeometry tGeometry;
        try {
            tFeature.setAttribute("_ogc_really_mssql_binary_");
            if (columnType.equals(kTypeGeography)) {
                // Geography values need their axes flipped
                tFeature.setAttribute("_ogc_flip_mssql_axis_");
            }
            tFeature.importGeometryFromOGCWKB(geomBytes);

            // Take the imported geometry off the feature
            tGeometry = tFeature.removeGeometry();
            // The coordinate system is copied from the scratch feature onto the geometry while the
            // feature still exists.
            tGeometry.setAttributeString("Coordsys", tFeature.getCoordSys());
        } finally {
            // Runs on success and on failure. The geometry was already removed from the feature,
            // and that removed object is what gets returned.
            tFeature.dispose();
        }
        return tGeometry;
    }

    public String[] getSchemaGeometryTypes() {
        return new String[]{kGeometryTypeNone, kGeometryTypePoint, kGeometryTypeMultiPoint, kGeometryTypeLineString,
                            kGeometryTypeCircularString, kGeometryTypeMultiLineString, kGeometryTypeCompoundCurve, kGeometryTypePolygon,
                            kGeometryTypeCurvePolygon, kGeometryTypeMultiPolygon, kGeometryTypeGeometryCollection};
    }

    public String[] getMetadataGeometryTypes() {
        return new String[]{"fme_no_geom", "fme_point", "fme_line", "fme_area",
                "fme_collection"};
    }

    public boolean isEnvelopeIntersectsSupported() {
        return true;
    }

    public String buildSpatialEnvelopeClause(String tableName, String geometryColumnName, String columnType,
            int clauseIndex, JdbcReader.Envelope aroundEnv, Connection jdbcConnection,
            ArrayList<String> preClauses) throws Exception {
        // Add a geometry variable for the envelope
        String envelopeVariableName = String.format("fmeEnvelope%d", clauseIndex);
        preClauses.add(String.format("DECLARE @%s %s", envelopeVariableName, columnType));
        String geomColumn = escapeAndQuoteIdentifier(geometryColumnName, jdbcConnection);

        // The SRID comes from the first row with a non-null STSrid. With TOP 1 and no ORDER BY,
        // that is whichever such row the server returns first.
        String sridClause = String.format("(SELECT TOP 1 %s.STSrid FROM %s WHERE %s.STSrid IS NOT NULL)",
            geomColumn,
            JdbcCommon.escapeAndQuoteTableName(tableName, jdbcConnection, this /* backendHelper */),
            geomColumn);

        // Set the new geometry variable with a geometry created from WKT of the selection envelope
        String geomCreateWkt = String.format(Locale.ROOT, "SET @%s = %s::STGeomFromText('POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))', %s)",
                                             envelopeVariableName, columnType, aroundEnv.minx_, aroundEnv.miny_,
                                             aroundEnv.maxx_, aroundEnv.miny_,
                                             aroundEnv.maxx_, aroundEnv.maxy_,
                                             aroundEnv.minx_, aroundEnv.maxy_,
                                             aroundEnv.minx_, aroundEnv.miny_,
                                             sridClause);
        // The SET was formatted with Locale.ROOT, so decimals always use '.'. %f prints six
        // decimals, so a minx of 1.5 becomes 1.500000. The ring runs from minx miny to maxx miny,
        // maxx maxy, minx maxy and back to minx miny, which closes the polygon.
        preClauses.add(geomCreateWkt);

        // Return a STIntersects query using the envelope variable
        return String.format("%s.STIntersects(@%s) = 1", geomColumn, envelopeVariableName);
    }
}
