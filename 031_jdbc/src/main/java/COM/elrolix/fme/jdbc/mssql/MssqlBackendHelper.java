/*
 * Adapts the generic JDBC backend helper to SQL Server for both reading and writing. It maps
 * driver column types to metafile type names, and maps those names back to CREATE TABLE types. It
 * labels FME geometries with SQL Server geometry type names, turns stored geometry or geography
 * bytes into FME geometries, and builds the T-SQL for column extents and envelope filters. On the
 * write side it switches plain INSERT feature types to a bulk-copy bundler when asked. Connection
 * strings and properties come from the builder given at construction.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.InvalidWriterSettingsException;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.TranslationFailureException;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEGeometryTools;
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

import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Backend helper for Microsoft SQL Server, including its geometry and
 * geography spatial types.
 */
class MssqlBackendHelper extends JdbcBackendHelper
{ 
    /**
     * Constructor that initializes a helper class to be used
     * with the JDBC translators.
     * 
     * @param logger message logging facility
     * @param direction direction of the translation (reading or writing)
     * @param session current FME session context
     * @param connSettingsBuilder builds connection strings and properties
     */
    MssqlBackendHelper(JdbcLogger logger,
                       Direction direction,
                       IFMESession session,
                       IConnectionSettingsBuilder connSettingsBuilder)
    {
        // The superclass receives SQL Server's own result-set reader and feature binder, so values
        // are read and bound the SQL Server way; the fourth argument is passed as null.
        super(logger,
              direction,
              session,
              null,
              new MssqlResultSetReader(logger),
              new MssqlFeatureBinder(logger));

        // Kept for connectionString and connectionProperties, which hand all their work to this
        // builder.
        connSettingsBuilder_ = connSettingsBuilder;
    }
    
    /**
     * Names the feature attribute that carries the values returned by geometryType, such as
     * mssql_point.
     */
    @Override
    public String geometryTypeAttr() { return "mssql_type"; }
    
    @Override
    public String geometryTypeNone() { return kGeometryTypeNone; }
    
    @Override
    public WriterFeatureType createWriterFeatureType()
    {
        return new MssqlWriterFeatureType();
    }

    @Override
    public void validateWriterSettings(WriterFeatureType wft)
    {
        // The cast assumes every writer feature type here came from createWriterFeatureType; any
        // other subclass throws ClassCastException.
        MssqlWriterFeatureType msft = (MssqlWriterFeatureType) wft;
        if (!msft.isUseBulkCopy_()) {
            // Do nothing
            return;
        }
        
        try {
            // Bulk copy is needed only when the feature type asks for it, so the check loads a
            // bulk-record class from the driver by name. If the driver lacks it, the setting is
            // rejected with the feature type's name before any writing starts.
            Class.forName("com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord");
        }
        catch (ClassNotFoundException cnfe) {
            // Bulk copy API not available; throw an exception
            throw new InvalidWriterSettingsException("Feature Type '" + 
                wft.name_ + "' was set to use Bulk Insert, " +
                "which is not available on Ubuntu 14.04");
        }
    }
    
    @Override
    public FeatureBundler createFeatureBundler(WriterFeatureType wft,
                                               SQLStatementCreator sqlStatementCreator)
        throws TranslationFailureException 
    {
        MssqlWriterFeatureType mssqlFeatureType = (MssqlWriterFeatureType) wft;        
        // Bulk copy replaces ordinary statements only when both hold: the feature type asks for it
        // and its operation is INSERT. Updates, deletes and non-bulk inserts all fall back to the
        // inherited JDBC bundler.
        if (!mssqlFeatureType.isUseBulkCopy_() || 
            mssqlFeatureType.featureOperation_ != WriterFeatureType.FeatureOperation.INSERT)
        {
            // Use default JDBC bundler
            return super.createFeatureBundler(wft, sqlStatementCreator);
        } else {
            // Use Bulk Copy bundler
            try {
                // Options are built from the feature type's flags before the copier exists, and
                // creating them may raise SQLServerException, which the catch below wraps.
                SQLServerBulkCopyOptions bulkOptions = getSqlServerBulkCopyOptions(mssqlFeatureType);
                // The destination name is quoted with this helper's bracket rules, so a table name
                // holding a closing bracket still resolves.
                String tableName = JdbcCommon.escapeAndQuoteTableName(
                                    mssqlFeatureType.name_, this);
                
                // The copier writes through the connection this helper already holds, so the
                // connection must be open before a bundler is created.
                SQLServerBulkCopy bulk = new SQLServerBulkCopy(this.jdbcConnection_);
                bulk.setBulkCopyOptions(bulkOptions);
                bulk.setDestinationTableName(tableName);
                
                // Only the second list is kept; it holds the columns the bundler will fill, in the
                // order populateColumnsToWrite decides.
                List<ColumnMetadata> columnsToWrite = new ArrayList<ColumnMetadata>();
                populateColumnsToWrite(mssqlFeatureType,
                                       new ArrayList<ColumnMetadata>(), // unused
                                       columnsToWrite);
                
                // Rows reach the copier through a bulk record built from the table schema, and
                // each feature's values are bound by the same feature binder used on the JDBC
                // path.
                return new BulkCopierFeatureBundler(bulk, this.featureBinder_, 
                                                    new SQLServerBulkRecord(mssqlFeatureType.getTableSchema_()),
                                                    this, columnsToWrite);
            }
            catch (SQLException e) {
                // Driver errors while setting up bulk copy surface as a translation failure, so
                // the caller handles them like any other write error.
                throw new TranslationFailureException(e);
            }
        }
    }
    
    @Override
    protected void filterUnwritableColumns(WriterFeatureType wft,
                                           List<ColumnMetadata> availableColumns,
                                           List<String> unwritableColumns)
    {
        MssqlWriterFeatureType mssqlFeatureType = (MssqlWriterFeatureType) wft;
        // When identity insert is off, the inherited filter applies and autoincrement columns are
        // dropped like other unwritable ones.
        if (!mssqlFeatureType.isInsertIdentity_()) {
            // Not inserting identity columns: use the default filtering.
            super.filterUnwritableColumns(wft, availableColumns, unwritableColumns);
        } else {
            // User wants to insert identity fields.
            //
            // Retain filtering of unwritable columns, except autoincrement
            // columns which we are inserting explicitly.
            Iterator<ColumnMetadata> itCol = availableColumns.iterator();
            // The loop removes through the iterator rather than the list, which avoids
            // ConcurrentModificationException while walking availableColumns.
            while (itCol.hasNext()) {
                ColumnMetadata colMetadata = itCol.next();
                // A column is dropped only if it is unwritable and also not autoincrement. An
                // unwritable identity column therefore stays, so its value can be inserted
                // explicitly.
                if (!colMetadata.isWritable_() && !colMetadata.isAutoIncrement_()) {
                    StringBuilder sb = new StringBuilder();
                    // Each dropped column is reported as name[type]; a column rv of type timestamp
                    // becomes "rv[timestamp]".
                    sb.append(colMetadata.getName_()).append("[").append(colMetadata.getTypeName_()).append("]");
                    unwritableColumns.add(sb.toString());
                    itCol.remove();
                }
            }            
        }            
    }    
    
    private SQLServerBulkCopyOptions getSqlServerBulkCopyOptions(MssqlWriterFeatureType featureType)
        throws SQLServerException {
        
        // Each call builds fresh options from the feature type, so the flags of one feature type
        // never leak into another's copier.
        SQLServerBulkCopyOptions options = new SQLServerBulkCopyOptions();
        // The bulk-copy timeout reuses the helper's query timeout, so bulk and statement writes
        // share one limit.
        options.setBulkCopyTimeout(this.queryTimeout_);
        // Rows are sent to the server in batches of 1000.
        options.setBatchSize(1000);
        // Keeping identity lets supplied values land in identity columns; it matches the identity
        // columns that filterUnwritableColumns keeps.
        options.setKeepIdentity(featureType.isInsertIdentity_());
        options.setCheckConstraints(featureType.isCheckConstraints_());
        options.setKeepNulls(featureType.isInsertNulls_());
        options.setFireTriggers(featureType.isFireTriggers_());
        return options;
    }
      
    @Override
    public String geometryType(IFMEGeometry geometry)
    {
        // The first matching test wins, so for a geometry that implements more than one of these
        // interfaces the order of the tests decides the name. For example, an arc is tested before
        // a line.
        if (geometry instanceof IFMEPoint) {
            return kGeometryTypePoint;
        } else if (geometry instanceof IFMEMultiPoint) {
            return kGeometryTypeMultiPoint;
        } else if (geometry instanceof IFMEArc) {
            return kGeometryTypeCircularString;
        } else if (geometry instanceof IFMELine) {
            return kGeometryTypeLineString;
        } else if (geometry instanceof IFMEPath) {
            return kGeometryTypeCompoundCurve;
        } else if (geometry instanceof IFMEMultiCurve) {
            return kGeometryTypeMultiLineString;
        } else if (geometry instanceof IFMEMultiArea) {
            return kGeometryTypeMultiPolygon;
        } else if (geometry instanceof IFMEPolygon) {
            return kGeometryTypePolygon;
        } else if (geometry instanceof IFMEDonut) {
            return kGeometryTypePolygon;
        } else if (geometry instanceof IFMEEllipse) {
            return kGeometryTypeCurvePolygon;
        } else if (geometry instanceof IFMEAggregate) {
            return kGeometryTypeGeometryCollection;
        } else if (geometry instanceof IFMENull) {
            // A null geometry and any geometry not matched above both get the "no geometry" name,
            // so geometryType never returns null.
            return kGeometryTypeNone;
        } else {
            return kGeometryTypeNone;
        }
    }

    @Override
    public String connectionString(String user, IFMEMappingFile mapFile,
                                   IFMESession fmeSession)
    {
        // Connection details come entirely from the builder; this class adds nothing to them.
        return connSettingsBuilder_.connectionString(user, mapFile, fmeSession);
    }

    @Override
    public Properties connectionProperties(String user, IFMEMappingFile mapFile,
            IFMESession fmeSession) throws Exception
    {
        return connSettingsBuilder_.connectionProperties(user, mapFile, fmeSession);
    }

    @Override
    public String driverClassName(IFMEMappingFile mapFile,
                                  IFMESession fmeSession)
    {
        // The driver class is the same whatever the mapping file or session holds.
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
    
    @Override 
    public int remapCustomColumnType(int jdbcType, String columnTypeName) {
        // The driver's datetimeoffset type code is reported as TIMESTAMP, so generic code reads
        // these columns as timestamps, while jdbcTypeToMetafile still names them datetimeoffset.
        if (jdbcType == kTimeoffsetJdbcType) {
            // Make datetimeoffset appear as timestamp
            return Types.TIMESTAMP;
        }
        // The type name is matched ignoring case, so "GEOMETRY" and "geometry" both map to
        // VARBINARY and their raw serialized bytes are read for createGeometryFromBytes.
        if (kTypeGeometry.equalsIgnoreCase(columnTypeName)              || 
            kTypeGeography.equalsIgnoreCase(columnTypeName)) {
            // Map geometry/geography custom types to varbinary so the raw
            // geometry bytes are read.
            return Types.VARBINARY;
        } else {
            return jdbcType;
        }        
    }
    
    @Override
    public String jdbcTypeToMetafile(ColumnMetadata meta)
        throws FallbackMetafileTypeException
    {
        // Maps a column's JDBC type, plus its type name, size, precision and scale, to the
        // attribute type written into the metafile. Several JDBC types cover more than one SQL
        // Server type, so the type name chooses between them.
        switch (meta.getType_()) {
            case Types.BIT:
                return "bit";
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
                return "float";
            case Types.NUMERIC:
                // Precision and scale are copied in; a NUMERIC column with precision 10 and scale
                // 2 yields "numeric(10,2)".
                return "numeric("+meta.getPrecision_()+","+meta.getScale_()+")";
            case Types.DECIMAL:
                if (meta.getTypeName_().equals("money") ||
                    meta.getTypeName_().equals("smallmoney")) {
                    return meta.getTypeName_();
                } else {
                    return "numeric("+meta.getPrecision_()+","+meta.getScale_()+")";
                }    
            case Types.BINARY:
                // timestamp and rowversion both arrive as BINARY and keep their own names. Any
                // other binary column is sized by precision, so precision 16 gives "binary(16)".
                if (kTimestampType.equals(meta.getTypeName_())) {
                    return kTimestampType;
                } else if (kRowVersionType.equals(meta.getTypeName_())) {
                    return kRowVersionType;
                }
                return kBinaryPrefix+meta.getPrecision_()+")";
            
            case Types.CHAR:
                if (meta.getTypeName_().equals("uniqueidentifier")) {
                    return meta.getTypeName_();
                }
                
                return kCharPrefix+meta.getDisplaySize_()+")";
            case Types.VARCHAR:
                // A display size of Integer.MAX_VALUE marks an unbounded column and yields
                // varchar_max; otherwise a size of 50 gives "varchar(50)".
                if (Integer.MAX_VALUE == meta.getDisplaySize_()) {
                    return kTypeVarcharMax;
                }
                return kVarcharPrefix+meta.getDisplaySize_()+")";
                
            case Types.LONGVARCHAR:
                return kTypeText; // older variant of VARCHAR(MAX)
            case Types.LONGNVARCHAR:
                // handle xml
                if (meta.getTypeName_().equals(kTypeXml)) {
                    return meta.getTypeName_();
                }
                return kTypeNText;
            case Types.NCHAR:
                return kNCharPrefix+meta.getDisplaySize_()+")";
            case Types.NVARCHAR:
                // The unbounded case for nvarchar is marked by the NVARCHAR_MAX display size
                // rather than Integer.MAX_VALUE.
                if(NVARCHAR_MAX == meta.getDisplaySize_()) {
                    return kTypeNVarcharMax;
                }
                return kNVarcharPrefix+meta.getDisplaySize_()+")";
                
            case Types.LONGVARBINARY:
                return kTypeImage; // older variant of VARBINARY(MAX)
            case Types.VARBINARY:
                // Varbinary is sized by precision, not display size, and Integer.MAX_VALUE
                // precision marks the unbounded case.
                if (Integer.MAX_VALUE == meta.getPrecision_()) {
                    return kTypeVarbinaryMax;
                }
                return kVarbinaryPrefix+meta.getPrecision_()+")";
            
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                // Only datetime and smalldatetime keep their own names; every other TIMESTAMP
                // column, including remapped datetimeoffset columns that report TIMESTAMP, becomes
                // datetime2.
                if (meta.getTypeName_().equals("datetime") ||
                    meta.getTypeName_().equals("smalldatetime")) {
                    return meta.getTypeName_();    
                } else {
                    // This is default
                    return kDatetime2Type;
                }    
            case kTimeoffsetJdbcType:
                return kTimeoffsetType;
            // Any type not listed is not rejected; it is reported through
            // FallbackMetafileTypeException carrying varchar_max as the type to use instead.
            default:
                // Use fall-back definition which only support translation
                throw new FallbackMetafileTypeException(kTypeVarcharMax);
        }
    }
    
    @Override
    public String specializeCreateTableType(String translationKey,
                                            String metafileType,
                                            IFMEFeature feature)
    {
        // The "_max" metafile names are placeholders that turn into real DDL here: "varchar_max"
        // becomes "varchar(max)", and likewise for varbinary and nvarchar. Other types pass
        // through unchanged.
        if(metafileType.equals(kTypeVarcharMax)) {
            return kVarcharMaxPrefix+")";                
        } else if (metafileType.equals(kTypeVarbinaryMax)) {
            return kVarbinaryMaxPrefix+")";
        } else if (metafileType.equals(kTypeNVarcharMax)) {
            return kNVarcharMaxPrefix+")";
        
        } else {
            return metafileType;
        }
    }
   
    @Override
    public boolean columnIsSpatial(String typeName) {
        // The match is case-sensitive, unlike the test in remapCustomColumnType.
        return (typeName.equals(kTypeGeometry) ||
                typeName.equals(kTypeGeography));
    }
    
    /**
     * @return true because column extents can be queried through an envelope aggregate
     */
    @Override
    public boolean isExtentMetadataSupported() { return true; }
    
    @Override 
    public String getExtentsQuery(String tableName, String columnName, String columnTypeName,
                                  Connection conn) throws Exception 
    {        
        // Both names are quoted before they are spliced into the SQL text, so only bracket-escaped
        // identifiers reach the query.
        String tab = JdbcCommon.escapeAndQuoteTableName(tableName, this);
        String col = escapeAndQuoteIdentifier(columnName);
        
        if (columnTypeName.equals(kTypeGeography)) {
            // The batch declares a geography variable, fills it with the envelope aggregate of the
            // whole column, then selects six values. These are longitude and latitude of the
            // envelope's third point, then of its first point, then the Z of points three and one.
            return "DECLARE @envelope GEOGRAPHY; " +
                   "SET @envelope = (" + 
                       "SELECT GEOGRAPHY::EnvelopeAggregate(" +
                       col + ")" +
                   " FROM " + tab + "); " +                   
                   "SELECT @envelope.STPointN(3).Long, @envelope.STPointN(3).Lat, " +
                   "@envelope.STPointN(1).Long, @envelope.STPointN(1).Lat, " +
                   "@envelope.STPointN(3).Z, @envelope.STPointN(1).Z"; 
        } 
        else {        
            // Retrieve an envelope aggregation of the column and query
            // its extreme points.
            return "DECLARE @envelope GEOMETRY; " +
                   "SET @envelope = (" + 
                        "SELECT GEOMETRY::EnvelopeAggregate(" +
                        col + ")" +
                   " FROM " + tab + "); " + 
                   "SELECT @envelope.STPointN(1).STX, @envelope.STPointN(1).STY, " +
                   "@envelope.STPointN(3).STX, @envelope.STPointN(3).STY, " +
                   "@envelope.STPointN(1).Z, @envelope.STPointN(3).Z"; 
        }
    }
    
    @Override
    public String escapeAndQuoteIdentifier(String identifier) {
        // A closing bracket inside a bracketed identifier is doubled
        String escaped = identifier == null ? null : identifier.replace("]", "]]");
        // Brackets quote the name and an inner closing bracket is doubled, so "a]b" becomes
        // "[a]]b]".
        return "[" + escaped + "]";
    }
    
    /**
     * Passed to the geometry importer on each call, and its text afterwards is paired with the
     * returned geometry as its coordinate system name.
     */
    private final StringBuffer coordSysName = new StringBuffer();
    @Override 
    public GeometryWithCoordSys createGeometryFromBytes(IFMESession session,
                                                        byte[] geometryBytes,
                                                        String columnTypeName,
                                                        String geometryName) 
        throws Exception 
    {
        // The importer needs to know whether the bytes come from a geography or a geometry column,
        // because the two are decoded differently.
        boolean geographyColumn = columnTypeName.equals(kTypeGeography);
        
        // The session's geometry tools are cast to FMEGeometryTools to reach the SQL Server
        // importer. The geometry comes back as the return value and the coordinate system name is
        // written into the buffer.
        IFMEGeometry geom = ((FMEGeometryTools) session
                            .getGeometryTools()).importGeometryFromMSSQL(geometryBytes,
                                                                         geometryName, 
                                                                         geographyColumn, 
                                                                         this.coordSysName);  
        
        // The buffer is read only after the import, so the returned name reflects what the
        // importer put into it.
        return new GeometryWithCoordSys(geom, this.coordSysName.toString());
    }
    
    public static final String kTypeGeography = "geography";
    public static final String kTypeGeometry = "geometry";    
 
    private static final String kTypeXml = "xml"; // not JDBC-supported

    /**
     * The driver's type code for datetimeoffset columns, used both in remapCustomColumnType and as
     * a switch case in jdbcTypeToMetafile.
     */
    private static final int kTimeoffsetJdbcType    = -155;
    private static final String kTimeoffsetType     = "datetimeoffset";
    private static final String kDatetime2Type      = "datetime2";
    
    private static final String kTypeImage             = "image";
    private static final String kTypeText              = "text";
    private static final String kTypeNText             = "ntext";
    /**
     * The three "_max" names below are metafile placeholders, never DDL; specializeCreateTableType
     * rewrites them to the "(max" prefixes further down plus a closing parenthesis.
     */
    private static final String kTypeVarcharMax        = "varchar_max";
    private static final String kTypeNVarcharMax       = "nvarchar_max";
    private static final String kTypeVarbinaryMax      = "varbinary_max";
   
    private static final String kTimestampType         = "timestamp";
    private static final String kRowVersionType        = "rowversion";

    private static final String kCharPrefix         = "char(";
    private static final String kNCharPrefix        = "nchar(";
    private static final String kVarcharPrefix      = "varchar(";
    private static final String kVarcharMaxPrefix   = "varchar(max";
    private static final String kNVarcharPrefix     = "nvarchar(";           
    private static final String kNVarcharMaxPrefix  = "nvarchar(max";
    private static final String kBinaryPrefix       = "binary(";
    private static final String kVarbinaryPrefix    = "varbinary(";
    private static final String kVarbinaryMaxPrefix = "varbinary(max";
    /**
     * The display size the driver reports for an unbounded nvarchar column, checked in
     * jdbcTypeToMetafile.
     */
    private static final int NVARCHAR_MAX           = 1073741823;
    
    public static final String kGeometryTypeNone               = "mssql_none";
    public static final String kGeometryTypePoint              = "mssql_point";
    public static final String kGeometryTypeMultiPoint         = "mssql_multipoint";
    public static final String kGeometryTypeLineString         = "mssql_linestring";
    public static final String kGeometryTypeCircularString     = "mssql_circularstring";
    public static final String kGeometryTypeMultiLineString    = "mssql_multilinestring";
    public static final String kGeometryTypeCompoundCurve      = "mssql_compoundcurve";
    public static final String kGeometryTypePolygon            = "mssql_polygon";
    public static final String kGeometryTypeCurvePolygon       = "mssql_curvepolygon";
    public static final String kGeometryTypeMultiPolygon       = "mssql_multipolygon";
    public static final String kGeometryTypeGeometryCollection = "mssql_geometrycollection";
    
    /**
     * Set once in the constructor; it supplies the connection string and properties.
     */
    private IConnectionSettingsBuilder connSettingsBuilder_;

    @Override
    protected String[] getSchemaGeometryTypes() {
        // Lists all eleven names that geometryType can return, with the "no geometry" name first.
        return new String[] {kGeometryTypeNone,
            kGeometryTypePoint,
            kGeometryTypeMultiPoint,
            kGeometryTypeLineString,
            kGeometryTypeCircularString,
            kGeometryTypeMultiLineString,
            kGeometryTypeCompoundCurve,
            kGeometryTypePolygon,
            kGeometryTypeCurvePolygon,
            kGeometryTypeMultiPolygon,
            kGeometryTypeGeometryCollection};
    }
    
    @Override
    protected String[] getMetadataGeometryTypes() {
        // Generic FME geometry categories offered in metadata, separate from the SQL
        // Server-specific names above.
        return new String[] {"fme_no_geom",
            "fme_point",
            "fme_line",
            "fme_area",
            "fme_collection"};
    }

    @Override
    public boolean isEnvelopeIntersectsSupported() {
        return true;
    }

    @Override
    public String buildSpatialEnvelopeClause(String tableName, String columnName, String typeName, int id,
                                             JdbcReader.Envelope env, ArrayList<String> preparedStatements) throws Exception {
        // The id keeps each envelope variable distinct; id 3 gives @fmeEnvelope3, so several
        // filters can share one batch.
        String envelopeName = String.format("fmeEnvelope%d", id);
        // The declaration is added before the SET below, and the caller's list keeps that order;
        // the variable gets the column's own type, geometry or geography.
        preparedStatements.add(String.format("DECLARE @%s %s", envelopeName, typeName));
        columnName = escapeAndQuoteIdentifier(columnName);
        // The SRID is taken from the first row with a non-null SRID, so the envelope polygon lands
        // in the same spatial reference as the stored shapes.
        String srs = String.format("(SELECT TOP 1 %s.STSrid FROM %s WHERE %s.STSrid IS NOT NULL)",
                                   columnName, JdbcCommon.escapeAndQuoteTableName(tableName, this), columnName);
        // Locale.ROOT keeps a period as the decimal mark whatever the default locale is. The ring
        // lists the four corners and repeats the first to close the polygon; with minx 0, miny 0,
        // maxx 10, maxy 5 it starts "POLYGON((0.000000 0.000000, 10.000000 0.000000, ...".
        preparedStatements.add(String.format(Locale.ROOT, "SET @%s = %s::STGeomFromText('POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))', %s)",
                envelopeName, typeName,
                env.getMinx_(), env.getMiny_(), env.getMaxx_(), env.getMiny_(),
                env.getMaxx_(), env.getMaxy_(), env.getMinx_(), env.getMaxy_(),
                env.getMinx_(), env.getMiny_(), srs));
        // The returned fragment is only the WHERE condition, for example
        // "[shape].STIntersects(@fmeEnvelope3) = 1". It depends on the DECLARE and SET statements
        // added to preparedStatements running first.
        return String.format("%s.STIntersects(@%s) = 1", columnName, envelopeName);
    }

    @Override
    public void logConnectionError(Throwable throwable, IFMEMappingFile mappingFile, String connectionString) {
        // Only driver exceptions whose message mentions SSL get the fixed message number; a null
        // message or any other error goes to the inherited logging.
        if (throwable instanceof SQLServerException && throwable.getMessage() != null &&
                throwable.getMessage().contains("SSL")) {
            // SSL connection failures get a dedicated message
            logger_.logMessage(932974, 2);
        } else {
            super.logConnectionError(throwable, mappingFile, connectionString);
            
        }
    }
}
