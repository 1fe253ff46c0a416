/*
 * Supplies the SAP ASE specifics that the shared JDBC back end asks for: the driver class, the
 * geometry type attribute names, connection settings and a two-way mapping of column types.
 * Connection strings and properties are not built here but passed to the settings builder given at
 * construction. jdbcTypeToMetafile turns column metadata into metafile type words, and
 * specializeCreateTableType turns the few words that are not SAP ASE syntax, such as unsigned_int,
 * back into SQL types.
 */
package COM.elrolix.fme.jdbc.sapase;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Types;
import java.util.Properties;

/**
 * Database specific behaviour for <i>SAP ASE</i> database.
 */
class SapSybaseAseBackendHelper extends JdbcBackendHelper
{
  //////////////////////////////////////////////////////////////////////////
  private final IConnectionSettingsBuilder connectionSettingsBuilder_;

  //////////////////////////////////////////////////////////////////////////
  SapSybaseAseBackendHelper
    (final JdbcLogger logger, final Direction direction
    ,final IFMESession session
    ,final IConnectionSettingsBuilder connectionSettingsBuilder)
  {
    // Each helper gets a new ResultSetReader and SapSybaseAseFeatureBinder, both sharing this
    // helper's logger.
    super(logger, direction, session, null, new ResultSetReader(logger),
      new SapSybaseAseFeatureBinder(logger));
    // Kept for the two connection overrides, which delegate to it on every call.
    connectionSettingsBuilder_ = connectionSettingsBuilder;
  }

  //////////////////////////////////////////////////////////////////////////
  // overrides for constants
  //////////////////////////////////////////////////////////////////////////
  @Override
  public String geometryTypeAttr()
  {
    // The sapase_ prefix on this attribute name and on the none value below keeps them apart from
    // other back ends' names.
    return "sapase_type";
  }

  @Override
  public String geometryTypeNone()
  {
    return "sapase_none";
  }

  //////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////
  @Override
  public String connectionString
    (final String mappingFileKeyword,
     final IFMEMappingFile mappingFile,
     final IFMESession session)
  {
    // The builder returns the override string when specified connection settings are on, else
    // assembles jdbc:sybase:Tds:server:port/database, with port 5000 when no _PORT directive is
    // set and an empty database name by default.
    return connectionSettingsBuilder_.connectionString
      (mappingFileKeyword, mappingFile, session);
  }

  //////////////////////////////////////////////////////////////////////////
  @Override
  public Properties connectionProperties
    (final String mappingFileKeyword,
     final IFMEMappingFile mappingFile,
     final IFMESession session)
  {
    // The builder fills user and password from the _USER_NAME and _PASSWORD directives, or in
    // override mode from the connection properties override instead.
    return connectionSettingsBuilder_.connectionProperties
      (mappingFileKeyword, mappingFile, session);
  }

  //////////////////////////////////////////////////////////////////////////
  @Override
  public String driverClassName
    (final IFMEMappingFile mappingFile, final IFMESession session)
  {
    // The same driver class is returned whatever the mapping file or session holds.
    return "com.sybase.jdbc4.jdbc.SybDriver";
  }

  //////////////////////////////////////////////////////////////////////////
  /**
   * Default support for metafile types for SAP ASE.
   */
  @Override
  public String jdbcTypeToMetafile
    (final ColumnMetadata colMeta) throws FallbackMetafileTypeException
  {
    // The JDBC type code picks the branch, and within several branches the vendor type name picks
    // a SAP ASE specific word; each branch returns, so no case falls through.
    switch (colMeta.getType_())
    {
    // Sized character and binary types append the column's display size, e.g. display size 30 on
    // NVARCHAR gives nvarchar(30).
    case Types.NCHAR:
      return "nchar(" + colMeta.getDisplaySize_() + ")";
    case Types.NVARCHAR:
      return "nvarchar(" + colMeta.getDisplaySize_() + ")";
    case Types.BIT:
      return "bit";
    case Types.TINYINT:
      return "tinyint";
    case Types.BIGINT:
      // Unsigned types become underscore words such as unsigned_bigint, which
      // specializeCreateTableType maps back to unsigned bigint, so a column keeps its type across
      // the round trip.
      if (colMeta.getTypeName_().equals("unsigned bigint"))
      {
        return "unsigned_bigint";
      }
      return "bigint";
    case Types.LONGVARBINARY:
      return "image";
    case Types.VARBINARY:
      return "varbinary(" + colMeta.getDisplaySize_() + ")";
    case Types.BINARY:
      return "binary(" + colMeta.getDisplaySize_() + ")";
    case Types.LONGVARCHAR:
      if (colMeta.getTypeName_().equals("unitext"))
      {
        return colMeta.getTypeName_();
      }
      return "text";
    case Types.CHAR:
      if (colMeta.getTypeName_().equals("unichar"))
      {
        return "unichar(" + colMeta.getDisplaySize_() + ")";
      }
      return "char(" + colMeta.getDisplaySize_() + ")";
    case Types.NUMERIC:
      // Precision and scale both go into the word, e.g. precision 10 and scale 2 give
      // numeric(10,2).
      return "numeric("
        + colMeta.getPrecision_()
        + "," + colMeta.getScale_() + ")";
    // Vendor types sharing a JDBC code, such as money and smallmoney under DECIMAL, keep their own
    // type name rather than becoming the generic decimal(p,s).
    case Types.DECIMAL:
      // "money" and "smallmoney"
      if (colMeta.getTypeName_().equals("money")
        || colMeta.getTypeName_().equals("smallmoney"))
      {
        return colMeta.getTypeName_();
      }
      return "decimal("
        + colMeta.getPrecision_()
        + "," + colMeta.getScale_() + ")";
    case Types.INTEGER:
      if (colMeta.getTypeName_().equals("unsigned int"))
      {
        return "unsigned_int";
      }
      return "int";
    case Types.SMALLINT:
      if (colMeta.getTypeName_().equals("unsigned smallint"))
      {
        return "unsigned_smallint";
      }
      return "smallint";
    case Types.REAL:
      return "real";
    case Types.DOUBLE:
      return "double";
    case Types.VARCHAR:
      if (colMeta.getTypeName_().equals("univarchar"))
      {
        return "univarchar(" + colMeta.getDisplaySize_() + ")";
      }
      return "varchar(" + colMeta.getDisplaySize_() + ")";
    case Types.DATE:
      return "date";
    case Types.TIME:
      if (colMeta.getTypeName_().equals("bigtime"))
      {
        return colMeta.getTypeName_();
      }
      return "time";
    case Types.TIMESTAMP:
      // smalldatetime and bigdatetime keep their names; any other TIMESTAMP column becomes
      // datetime.
      if (colMeta.getTypeName_().equals("smalldatetime")
        || colMeta.getTypeName_().equals("bigdatetime"))
      {
        return colMeta.getTypeName_();
      }
      return "datetime";
    default:
      // Type codes with no branch, e.g. CLOB or OTHER, raise FallbackMetafileTypeException
      // carrying text as the fallback word.
      throw new FallbackMetafileTypeException("text");
    }
  }

  //////////////////////////////////////////////////////////////////////////
  /**
   * Specializes the Java Metafile type to translate to SQL Types.
   * @param columnName column
   * @param metafileType word from metafile e.g. double
   * @param schemaFeature containing schema feature attributes
   * @return raw SQL type string
   */
  @Override
  public String specializeCreateTableType
    (final String columnName, final String metafileType,
     final IFMEFeature schemaFeature)
  {
    // Only four metafile words differ from SAP ASE syntax: double becomes double precision and the
    // three unsigned_ words lose their underscore; anything else, e.g. varchar(30), is returned
    // unchanged.
    if (metafileType.equals("double"))
    {
      return "double precision";
    }
    if (metafileType.equals("unsigned_bigint"))
    {
      return "unsigned bigint";
    }
    if (metafileType.equals("unsigned_int"))
    {
      return "unsigned int";
    }
    if (metafileType.equals("unsigned_smallint"))
    {
      return "unsigned smallint";
    }
    return metafileType;
  }
}
