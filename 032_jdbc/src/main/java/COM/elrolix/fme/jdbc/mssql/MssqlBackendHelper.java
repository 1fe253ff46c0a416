/*
 * Adapts the generic JDBC backend to SQL Server. It maps FME geometry classes to mssql_* type
 * attribute values, and maps JDBC column types to schema type names that later become CREATE TABLE
 * types. It builds extent and envelope-intersection SQL for geometry and geography columns, and it
 * imports spatial bytes through the session's geometry tools. Connection string and properties
 * come from the injected settings builder. For writers, validateWriterSettings checks that bulk
 * copy is available, and createFeatureBundler then chooses either the superclass bundler or a
 * bulk-copy bundler. Insert-identity mode affects both the column filtering and the bulk copy's
 * keep-identity option.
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
import COM.elrolix.fme.jdbc.ResultSetReader;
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

/** Backend helper. Contains implementations of functions specific to MS SQL Server. */
class MssqlBackendHelper extends JdbcBackendHelper {
  /**
   * The two spatial column type names. remapCustomColumnType matches them ignoring case, while
   * columnIsSpatial, getExtentsQuery and createGeometryFromBytes compare them exactly.
   */
  public static final String kTypeGeography = "geography";
  public static final String kTypeGeometry = "geometry";
  /**
   * Values for the geometry type attribute: geometryType picks one value per geometry, and
   * getSchemaGeometryTypes lists all eleven.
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
  /**
   * Supplies the connection string and properties; it is assigned in the constructor and only read
   * afterwards.
   */
  private IConnectionSettingsBuilder connSettingsBuilder_;

  MssqlBackendHelper(JdbcLogger logger, Direction dir, IFMESession session, IConnectionSettingsBuilder connSettingsBuilder) {
    // Reading goes through the generic ResultSetReader and binding through the SQL Server feature
    // binder, and both share this logger.
    super(logger, dir, session, null, new ResultSetReader(logger), new MssqlFeatureBinder(logger));
    connSettingsBuilder_ = connSettingsBuilder;
  }

  @Override public String geometryTypeAttr() {
    return "mssql_type";
  }

  @Override
  public String geometryTypeNone() {
    return kGeometryTypeNone;
  }

  @Override
  public WriterFeatureType createWriterFeatureType() {
    return new MssqlWriterFeatureType();
  }

  @Override
  public void validateWriterSettings(WriterFeatureType writerFeatureType) {

    // The cast assumes the feature type came from createWriterFeatureType; any other
    // WriterFeatureType subclass throws ClassCastException here.
    MssqlWriterFeatureType mssqlWriterFeatureType = (MssqlWriterFeatureType) writerFeatureType;
    // With bulk copy off there is nothing to check.
    if (!mssqlWriterFeatureType.isUseBulkCopy_()) {
      return;
    }
    // Loads the driver's bulk-record interface by name to test whether the driver supports bulk
    // copy. If the class cannot be loaded, the settings are rejected with an
    // InvalidWriterSettingsException that names the feature type.
    try {
      Class.forName("com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord");
    } catch (ClassNotFoundException e) {
      throw new InvalidWriterSettingsException("Feature Type \'" + writerFeatureType.name_ + "\' was set to use Bulk Insert, " +
          "which is not available on Ubuntu 14.04");
    }
  }

  @Override
  public FeatureBundler createFeatureBundler
      (WriterFeatureType writerFeatureType, SQLStatementCreator sqlStatementCreator) throws TranslationFailureException {

    // Same cast assumption as in validateWriterSettings.
    MssqlWriterFeatureType mssqlWriterFeatureType = (MssqlWriterFeatureType) writerFeatureType;
    // The bulk-copy path is taken only when bulk copy is on and the operation is INSERT. With any
    // other operation the superclass bundler is used even if the bulk-copy flag is set.
    if (!mssqlWriterFeatureType.isUseBulkCopy_() || mssqlWriterFeatureType.featureOperation_ != WriterFeatureType.FeatureOperation.INSERT) {
      return super.createFeatureBundler(writerFeatureType, sqlStatementCreator);
    }

    try {
      // getSqlServerBulkCopyOptions throws SQLServerException, which the catch below must be able
      // to take as an SQLException. That is why option failures are wrapped just like the other
      // setup failures.
      final SQLServerBulkCopyOptions sqlServerBulkCopyOptions = getSqlServerBulkCopyOptions(mssqlWriterFeatureType);
      final String tableName = JdbcCommon.escapeAndQuoteTableName(mssqlWriterFeatureType.name_, this);
      // The copier works on the helper's existing JDBC connection and does not open another one.
      final SQLServerBulkCopy sqlServerBulkCopy = new SQLServerBulkCopy(this.jdbcConnection_);
      sqlServerBulkCopy.setBulkCopyOptions(sqlServerBulkCopyOptions);
      sqlServerBulkCopy.setDestinationTableName(tableName);
      // populateColumnsToWrite fills both lists, and only the list of columns to insert is handed
      // to the bundler.
      final List<String> unusedColumnsToInsert = new ArrayList<String>();
      final List<ColumnMetadata> columnsToInsert = new ArrayList<ColumnMetadata>();
      populateColumnsToWrite(mssqlWriterFeatureType, unusedColumnsToInsert, columnsToInsert);
      // The record that describes rows to the copier is built from the feature type's table
      // schema, separately from the filtered column list.
      return new BulkCopierFeatureBundler(sqlServerBulkCopy,
          this.featureBinder_,
          new SQLServerBulkRecord(mssqlWriterFeatureType.getTableSchema_()),
          this,
          columnsToInsert);
    } catch (SQLException e) {
      // Every SQL failure during setup reaches callers as a TranslationFailureException.
      throw new TranslationFailureException(e);
    }
  }

  @Override
  protected void filterUnwritableColumns(WriterFeatureType writerFeatureType, List<ColumnMetadata> columnsToInsert,
      List<String> columnsNotToInsert) {

    // Same cast assumption as above.
    MssqlWriterFeatureType mssqlWriterFeatureType = (MssqlWriterFeatureType) writerFeatureType;
    // Outside insert-identity mode the superclass rules decide which columns stay.
    if (!mssqlWriterFeatureType.isInsertIdentity_()) {
      super.filterUnwritableColumns(writerFeatureType, columnsToInsert, columnsNotToInsert);
      return;
    }

    // In insert-identity mode an unwritable column is still kept if it is auto-increment, so
    // identity values from the features can be written. Any other unwritable column is removed in
    // place and recorded as name[type]; for example, an unwritable column total of type int is
    // recorded as total[int]. Removing through the iterator keeps the traversal valid while the
    // list shrinks.
    Iterator<ColumnMetadata> iter = columnsToInsert.iterator();
    while (iter.hasNext()) {
      ColumnMetadata columnMetadata = iter.next();
      if (!columnMetadata.isWritable_() && !columnMetadata.isAutoIncrement_()) {
        columnsNotToInsert.add(columnMetadata.getName_() + "[" + columnMetadata.getTypeName_() + "]");
        iter.remove();
      }
    }
  }

  /**
   * The helper's query timeout also serves as the bulk copy timeout. Rows go in batches of 1000,
   * so 2500 features are sent as 1000, 1000 and 500. The identity, constraint, null and trigger
   * options copy the feature type's flags one to one.
   */
  private SQLServerBulkCopyOptions getSqlServerBulkCopyOptions(MssqlWriterFeatureType mssqlWriterFeatureType) throws SQLServerException {
    SQLServerBulkCopyOptions sqlServerBulkCopyOptions = new SQLServerBulkCopyOptions();
    sqlServerBulkCopyOptions.setBulkCopyTimeout(this.queryTimeout_);
    final int DEFAULT_BATCH_SIZE = 1000;
    sqlServerBulkCopyOptions.setBatchSize(DEFAULT_BATCH_SIZE);
    sqlServerBulkCopyOptions.setKeepIdentity(mssqlWriterFeatureType.isInsertIdentity_());
    sqlServerBulkCopyOptions.setCheckConstraints(mssqlWriterFeatureType.isCheckConstraints_());
    sqlServerBulkCopyOptions.setKeepNulls(mssqlWriterFeatureType.isInsertNulls_());
    sqlServerBulkCopyOptions.setFireTriggers(mssqlWriterFeatureType.isFireTriggers_());
    return sqlServerBulkCopyOptions;
  }

  /**
   * Returns the SQL Server geometry type attribute value corresponding to geometry.
   */
  @Override
  public String geometryType(IFMEGeometry geometry) {
    // The checks run in order and the first matching interface wins, so a geometry that implements
    // several of these interfaces gets the earliest type. Donuts map to polygon and ellipses to
    // curve polygon. Null geometries and unmatched classes both yield mssql_none.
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
      return kGeometryTypeNone;
    }
    return kGeometryTypeNone;
  }

  @Override
  public String connectionString(String connectionName, IFMEMappingFile mappingFile, IFMESession session) {
    // The settings builder chosen by the creator decides how the server, port and explicit
    // connection settings are read.
    return connSettingsBuilder_.connectionString(connectionName, mappingFile, session);
  }

  @Override
  public Properties connectionProperties
      (String connectionName, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    return connSettingsBuilder_.connectionProperties(connectionName, mappingFile, session);
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    // The driver class is fixed and does not depend on the mapping file or the session.
    return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  }

  @Override
  public int remapCustomColumnType(int type, String typeName) {
    // datetimeoffset (-155) is handled as a timestamp
    if (type == -155) {
      return Types.TIMESTAMP;
    } else if (typeName.equalsIgnoreCase(kTypeGeometry) || typeName.equalsIgnoreCase(kTypeGeography)) {
      return Types.VARBINARY;
    } else {
      return type;
    }
  }

  @Override
  public String jdbcTypeToMetafile(ColumnMetadata columnDtdInfo)
      throws FallbackMetafileTypeException {
    // For some JDBC types the type name refines the result: money and smallmoney keep their names
    // under DECIMAL, uniqueidentifier under CHAR, datetime and smalldatetime under TIMESTAMP, and
    // xml under LONGNVARCHAR. Otherwise lengths come from precision for binary types and from
    // display size for character types; for example, VARCHAR with display size 50 gives
    // varchar(50).
    int type = columnDtdInfo.getType_();
    switch (type) {
      case Types.BIGINT: return "bigint";
      case Types.BINARY: {
        // rowversion and timestamp columns report BINARY but keep their own names. Other binary
        // columns use precision as the length, so precision 16 gives binary(16).
        if ("rowversion".equals(columnDtdInfo.getTypeName_()))
          return "rowversion";
        else if ("timestamp".equals(columnDtdInfo.getTypeName_()))
          return "timestamp";
        return "binary(" + columnDtdInfo.getPrecision_() + ")";
      }
      case Types.BIT: return "bit";
      case Types.CHAR: {
        if (columnDtdInfo.getTypeName_().equals("uniqueidentifier"))
          return columnDtdInfo.getTypeName_();
        return "char(" + columnDtdInfo.getDisplaySize_() + ")";
      }
      case Types.DATE: return "date";
      case Types.DECIMAL: {
        if (columnDtdInfo.getTypeName_().equals("money") || columnDtdInfo.getTypeName_().equals("smallmoney"))
          return columnDtdInfo.getTypeName_();
        // DECIMAL and NUMERIC both become numeric(precision,scale); precision 10 and scale 2 give
        // numeric(10,2).
        return "numeric(" + columnDtdInfo.getPrecision_() + "," + columnDtdInfo.getScale_() + ")";
      }
      case Types.NUMERIC:
        return "numeric(" + columnDtdInfo.getPrecision_() + "," + columnDtdInfo.getScale_() + ")";
      case Types.DOUBLE: return "float";
      case Types.INTEGER: return "integer";
      case Types.LONGVARBINARY: return "image";
      case Types.LONGVARCHAR: return "text";
      case Types.NCHAR: return "nchar(" + columnDtdInfo.getDisplaySize_() + ")";
      case Types.NVARCHAR: {
        // A display size equal to this constant marks the unbounded form. It is written as
        // nvarchar_max, which specializeCreateTableType turns into nvarchar(max).
        if (1073741823 == columnDtdInfo.getDisplaySize_())
          return "nvarchar_max";
        return "nvarchar(" + columnDtdInfo.getDisplaySize_() + ")";
      }
      case Types.REAL:     return "real";
      case Types.SMALLINT: return "smallint";
      case Types.TIME:     return "time";
      case Types.TIMESTAMP: {
        if (columnDtdInfo.getTypeName_().equals("datetime") || columnDtdInfo.getTypeName_().equals("smalldatetime"))
          return columnDtdInfo.getTypeName_();
        return "datetime2";
      }
      case Types.TINYINT: return "tinyint";
      case Types.VARBINARY: {
        // A precision of Integer.MAX_VALUE marks unbounded varbinary; the VARCHAR case below tests
        // display size against the same value.
        if (Integer.MAX_VALUE == columnDtdInfo.getPrecision_())
          return "varbinary_max";
        return "varbinary(" + columnDtdInfo.getPrecision_() + ")";
      }
      case Types.VARCHAR: {
        if (Integer.MAX_VALUE == columnDtdInfo.getDisplaySize_())
          return "varchar_max";
        return "varchar(" + columnDtdInfo.getDisplaySize_() + ")";
      }
      case Types.LONGNVARCHAR: {
        if (columnDtdInfo.getTypeName_().equals("xml"))
          return columnDtdInfo.getTypeName_();
        return "ntext";
      }
      case -155: /* MS SQL Server datetimeoffset */ {
        return "datetimeoffset";
      }
    }
    // Unlisted JDBC types such as Types.CLOB fall back to varchar_max, and that fallback is
    // carried by the exception rather than by a return value.
    throw new FallbackMetafileTypeException("varchar_max");
  }

  @Override
  public String specializeCreateTableType(String name, String typeName, IFMEFeature feature) {
    // Turns the _max schema names into their parenthesised SQL spelling, e.g. varchar_max into
    // varchar(max). Every other name passes through unchanged.
    if (typeName.equals("varbinary_max")) {
      return "varbinary(max)";
    } else if (typeName.equals("varchar_max")) {
      return "varchar(max)";
    } else if (typeName.equals("nvarchar_max")) {
      return "nvarchar(max)";
    }
    return typeName;
  }

  @Override
  public boolean columnIsSpatial(String typeName) {
    // An exact, case-sensitive match, unlike the check in remapCustomColumnType.
    return typeName.equals(kTypeGeometry) || typeName.equals(kTypeGeography);
  }

  @Override
  public boolean isExtentMetadataSupported() { return true; }

  @Override
  public String getExtentsQuery(String tableName, String columnName, String typeName,
      Connection jdbcConnection) throws Exception {
    // Table and column are quoted before being spliced into the script. The script declares a
    // variable, fills it with the aggregate envelope of the column, and then selects corner
    // coordinates and Z values as a single row.
    String finalTableName = JdbcCommon.escapeAndQuoteTableName(tableName, this);
    String finalColumnName = escapeAndQuoteIdentifier(columnName);
    // Geography corners are read through Long/Lat and the select list starts from point 3.
    // Geometry uses STX/STY and starts from point 1.
    if (typeName.equals(kTypeGeography)) {
      // points 1 and 3 of the aggregate envelope are its opposite corners
      return "DECLARE @envelope GEOGRAPHY; "
          + "SET @envelope = (SELECT GEOGRAPHY::EnvelopeAggregate(" + finalColumnName + ") FROM " + finalTableName + "); "
          + "SELECT @envelope.STPointN(3).Long, @envelope.STPointN(3).Lat, @envelope.STPointN(1).Long, @envelope.STPointN(1).Lat, "
          + "@envelope.STPointN(3).Z, @envelope.STPointN(1).Z";
    }
    // points 1 and 3 of the aggregate envelope are its opposite corners
    return "DECLARE @envelope GEOMETRY; "
        + "SET @envelope = (SELECT GEOMETRY::EnvelopeAggregate(" + finalColumnName + ") FROM " + finalTableName + "); " 
        + "SELECT @envelope.STPointN(1).STX, @envelope.STPointN(1).STY, @envelope.STPointN(3).STX, @envelope.STPointN(3).STY, "
        + "@envelope.STPointN(1).Z, @envelope.STPointN(3).Z"; 
  }
  
  @Override
  public String escapeAndQuoteIdentifier(String identifier) {
    // Wraps the identifier in SQL Server square brackets.
    return "[" + identifier + "]";
  }
  
  /**
   * importGeometryFromMSSQL writes the coordinate-system name into this buffer, and it is read
   * right after the import.
   */
  private final StringBuffer coordSysName = new StringBuffer();
  @Override
  public GeometryWithCoordSys createGeometryFromBytes(IFMESession session, byte[] bytes, String typeName, String defaultCoordSys) throws Exception{
    FMEGeometryTools geomTools = (FMEGeometryTools)session.getGeometryTools();
    // The geography flag is true only for the exact lowercase type name.
    IFMEGeometry geometry = geomTools.importGeometryFromMSSQL(bytes, defaultCoordSys, typeName.equals(kTypeGeography), coordSysName);

    return new GeometryWithCoordSys(geometry, coordSysName.toString());
  }
  
  @Override
  protected String[] getSchemaGeometryTypes() {
    // All eleven mssql_* values, with the none type first.
    String[] geomTypes = new String[] { kGeometryTypeNone, kGeometryTypePoint, kGeometryTypeMultiPoint,
      kGeometryTypeLineString, kGeometryTypeCircularString, kGeometryTypeMultiLineString, 
      kGeometryTypeCompoundCurve, kGeometryTypePolygon, kGeometryTypeCurvePolygon, 
      kGeometryTypeMultiPolygon, kGeometryTypeGeometryCollection };
    return geomTypes;
  }

  @Override
  protected String[] getMetadataGeometryTypes() {
     // Coarse FME geometry categories, separate from the SQL Server specific list above.
     return new String [] { "fme_no_geom", "fme_point", "fme_line", 
         "fme_area", "fme_collection" };
  }
  
  @Override
  public boolean isEnvelopeIntersectsSupported() { return true; }

  @Override
  public String buildSpatialEnvelopeClause(String tableName, String columnName, String typeName,
      int generateUniqueNumber, JdbcReader.Envelope envelope, java.util.ArrayList<String> generatedSrids) throws Exception {

    // The number keeps variable names distinct between clauses; for example, 3 yields
    // @fmeEnvelope3.
    String declareEnvelopeVariable = String.format("fmeEnvelope%d", generateUniqueNumber);
    // generatedSrids collects the DECLARE and SET statements that must run before the returned
    // predicate, which only references the variable.
    generatedSrids.add(String.format("DECLARE @%s %s", declareEnvelopeVariable, typeName));

    String columnNameEscapedAndQuoted = escapeAndQuoteIdentifier(columnName);
    // The subquery reads STSrid from a single row where it is not null, so the envelope polygon is
    // built in that SRID.
    String sridSelectClause = String.format("(SELECT TOP 1 %s.STSrid FROM %s WHERE %s.STSrid IS NOT NULL)", columnNameEscapedAndQuoted,
        JdbcCommon.escapeAndQuoteTableName(tableName, this), columnNameEscapedAndQuoted);

    // The envelope polygon takes the first non-null SRID found in the column.
    String spatialGeomFromTextTemplate = "SET @%s = %s::STGeomFromText('POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))', %s)";
    // Locale.ROOT forces a dot in %f, so 1.5 becomes 1.500000 even in locales that use commas. The
    // ring closes by repeating the first corner: minx 0, miny 0, maxx 10, maxy 5 gives 0 0, 10 0,
    // 10 5, 0 5, 0 0.
    generatedSrids.add(String.format(Locale.ROOT, spatialGeomFromTextTemplate, declareEnvelopeVariable, typeName,
        envelope.getMinx_(), envelope.getMiny_(),
        envelope.getMaxx_(), envelope.getMiny_(),
        envelope.getMaxx_(), envelope.getMaxy_(),
        envelope.getMinx_(), envelope.getMaxy_(),
        envelope.getMinx_(), envelope.getMiny_(), sridSelectClause));

    // STIntersects returns 1 for intersecting values, so this fragment keeps only rows whose
    // spatial value meets the envelope.
    return String.format("%s.STIntersects(@%s) = 1", columnNameEscapedAndQuoted, declareEnvelopeVariable);
    
  }

  /**
   * Logs a user friendly message for SSL connection errors.
   */
  @Override
  public void logConnectionError(Exception e, IFMEMappingFile mappingFile, String connectionName) {
    // The null check keeps contains from throwing. Any SQLServerException whose message mentions
    // SSL gets the fixed log message, and every other error goes to the superclass handler.
    if (e instanceof SQLServerException
        && (e.getMessage() != null)
        && (e.getMessage().contains("SSL"))) {
      logger_.logMessage(932974, 2);
    } else {
      super.logConnectionError(e, mappingFile, connectionName);
    }
  }
  
}
