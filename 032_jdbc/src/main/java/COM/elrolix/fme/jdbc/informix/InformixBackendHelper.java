/*
 * Adapts the shared JDBC backend to Informix. The injected settings builder supplies connection
 * strings and properties, and the driver class is fixed. The type name and JDBC code that the
 * driver reports for a column are translated into a schema type for the metafile, and a generic
 * type is turned back into an Informix type when a table is created. The base class gets a plain
 * ResultSetReader, an InformixFeatureBinder and no coordinate-system resolver, so this helper
 * covers non-spatial use.
 */
package COM.elrolix.fme.jdbc.informix;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

class InformixBackendHelper extends JdbcBackendHelper {
  /**
   * Set once in the constructor and used only by the two connection overrides below.
   */
  private final IConnectionSettingsBuilder connectionSettingsBuilder_;

  InformixBackendHelper(final JdbcLogger logger,
                        final Direction direction,
                        final IFMESession session,
                        final IConnectionSettingsBuilder connectionSettingsBuilder) {
    // The coordinate-system resolver argument is null here; the result-set reader and the Informix
    // feature binder share the logger given to this constructor.
    super(logger, direction, session, null, new ResultSetReader(logger), new InformixFeatureBinder(logger));
    connectionSettingsBuilder_ = connectionSettingsBuilder;
  }

  @Override
  public String geometryTypeAttr() {
    // Name of the feature attribute that holds the geometry type, paired with the none value
    // returned below.
    return "infx_type";
  }

  @Override
  public String geometryTypeNone() {
    return "infx_none";
  }

  @Override
  public String connectionString(final String host,
                                 final IFMEMappingFile file,
                                 final IFMESession session) {
    return connectionSettingsBuilder_.connectionString(host, file, session);
  }

  @Override
  public Properties connectionProperties(final String host,
                                         final IFMEMappingFile file,
                                         final IFMESession session) {
    return connectionSettingsBuilder_.connectionProperties(host, file, session);
  }

  @Override
  public String driverClassName(final IFMEMappingFile file,
                                final IFMESession session) {
    return "com.informix.jdbc.IfxDriver";
  }

  /**
   * Only the exact lowercase type name json is remapped; every other column keeps the code the
   * driver reported.
   */
  @Override
  public int remapCustomColumnType(final int columnType,
                                   final String columnTypeName) {
    // report json columns as LONGVARCHAR (-1)
    if (columnTypeName.equals("json")) {
      return -1;
    }

    return columnType;
  }

  /**
   * Type names are checked before the JDBC code. A name equal to bson or containing st_ (such as
   * st_point) falls back to byte, and a name containing interval (such as interval day to second)
   * falls back to text. Only then does the switch pick a type, with sizes taken from display size,
   * precision and scale. The containment checks are case-sensitive.
   */
  @Override
  public String jdbcTypeToMetafile(final ColumnMetadata columnMetadata) throws FallbackMetafileTypeException {
    if (columnMetadata.getTypeName_().equals("bson") ||
        columnMetadata.getTypeName_().contains("st_")) {
      throw new FallbackMetafileTypeException("byte");
    }

    if (columnMetadata.getTypeName_().contains("interval")) {
      throw new FallbackMetafileTypeException("text");
    }

    switch (columnMetadata.getType_()) {
      case 1: // char
        if (columnMetadata.getTypeName_().equals("nchar")) {
          return "nchar(" + columnMetadata.getDisplaySize_() + ")";
        } else {
          return "char(" + columnMetadata.getDisplaySize_() + ")";
        }
      case 3: // numeric/decimal
        if (columnMetadata.getTypeName_().equals("money")) {
          return "money(" + columnMetadata.getPrecision_() + "," + columnMetadata.getScale_() + ")";
        } else if (columnMetadata.getScale_() == 255) {
          // a scale of 255 has no decimal mapping; use the fallback
          throw new FallbackMetafileTypeException("decimal(64,32)");
        } else {
          // Example: a decimal column with precision 10 and scale 2 gives decimal(10,2); money
          // carries its precision and scale in the same way.
          return "decimal(" + columnMetadata.getPrecision_() + "," + columnMetadata.getScale_() + ")";
        }
      case 5: // smallint
        return "smallint";
      case 4: // int and serial
        if (columnMetadata.getTypeName_().equals("serial")) {
          return "serial";
        } else {
          return "integer";
        }
      case -5: // bigint and bigserial/serial8
        if (columnMetadata.getTypeName_().equals("bigserial") ||
            columnMetadata.getTypeName_().equals("serial8")) {
          return "bigserial";
        } else {
          return "bigint";
        }
      case 7: // real
        return "smallfloat";
      case 8: // float
        return "float";
      case 12: // varchar
        if (columnMetadata.getTypeName_().equals("nvarchar")) {
          return "nvarchar(" + columnMetadata.getDisplaySize_() + ")";
        } else {
          return "varchar(" + columnMetadata.getDisplaySize_() + ")";
        }
      case -1: // lvarchar and text
        if (columnMetadata.getTypeName_().equals("lvarchar")) {
          return "lvarchar(" + columnMetadata.getDisplaySize_() + ")";
        } else {
          return "text";
        }
      case -4: // byte
        return "byte";
      case 91: // date
        return "date";
      case 92: // time
      // Time and timestamp codes both become datetime, which specializeCreateTableType turns into
      // a qualified datetime when a table is created.
      case 93: // datetime
        return "datetime";
      case 16: // boolean
        return "boolean";

      // 2000 is the JDBC JAVA_OBJECT code; binary18 and json keep their own name, and any other
      // opaque type is reported as binaryvar.
      case 2000: // binary18, json and other opaque types
        if (columnMetadata.getTypeName_().equals("binary18") ||
            columnMetadata.getTypeName_().equals("json")) {
          return columnMetadata.getTypeName_();
        }
        return "binaryvar";

      // large objects
      case 2004: // blob
        return "blob";
      case 2005: // clob
        return "clob";

      // Any JDBC code not listed above falls back to text.
      default:
        throw new FallbackMetafileTypeException("text");
    }
  }

  /**
   * Only the exact generic type datetime is changed; the reported type and the feature are not
   * consulted.
   */
  @Override
  public String specializeCreateTableType(String reportedType,
                                          String genericType,
                                          IFMEFeature feature) {
    // datetime columns are created with the YEAR to FRACTION qualifier
    if (genericType.equals("datetime")) {
      return "datetime YEAR to FRACTION";
    } else {
      return genericType;
    }
  }
}
