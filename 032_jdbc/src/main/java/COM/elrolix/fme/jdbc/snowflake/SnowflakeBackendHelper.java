/*
 * Adapts the generic JDBC backend helper to Snowflake. It names the driver class, leaves the
 * connection URL and properties to a settings builder, maps column metadata to metafile type
 * strings, binds every written value as a string, and picks a bulk-loading bundler for inserts
 * when bulk loading is on. Several methods cast shared collaborators, so the feature binder must
 * be a SnowflakeFeatureBinder and writer feature types must be SnowflakeWriterFeatureType
 * instances, as createWriterFeatureType returns; otherwise a ClassCastException follows.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.TableSchema;
import COM.elrolix.fme.jdbc.TranslationFailureException;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class SnowflakeBackendHelper extends JdbcBackendHelper {

  /**
   * Supplies the connection string and properties. It is set once in the constructor.
   */
  private final IConnectionSettingsBuilder connectionSettingsBuilder_;

  SnowflakeBackendHelper(JdbcLogger logger_, Direction direction,
                         IFMESession session_,
                         CoordSysResolver coordSysResolver_,
                         ResultSetReader resultSetReader_,
                         FeatureBinder featureBinder_,
                         SnowflakeConnectionSettingsBuilder connectionSettingsBuilder_) {
    super(logger_, direction, session_, coordSysResolver_, resultSetReader_, featureBinder_);
    this.connectionSettingsBuilder_ = connectionSettingsBuilder_;
  }

  @Override
  public WriterFeatureType createWriterFeatureType() {
    return new SnowflakeWriterFeatureType();
  }

  @Override
  public String geometryTypeAttr() {
    return "snowflake_type";
  }

  @Override public String geometryTypeNone() {
    return "snowflake_none";
  }

  @Override
  public String connectionString(String geometryColumnName, IFMEMappingFile mappingFile, IFMESession session) {
    // The first argument is passed through unchanged, and the settings builder uses it as the
    // account name when it composes the URL.
    return connectionSettingsBuilder_.connectionString(geometryColumnName, mappingFile, session);
  }

  @Override
  public Properties connectionProperties(String geometryColumnName, IFMEMappingFile mappingFile, IFMESession session) {
    return connectionSettingsBuilder_.connectionProperties(geometryColumnName, mappingFile, session);
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    return "net.snowflake.client.jdbc.SnowflakeDriver";
  }

  @Override
  protected boolean columnIsWritable(ResultSetMetaData metaData, int columnNumber) {
    // Every column is reported writable, whatever its metadata says.
    return true;
  }

  @Override
  public String jdbcTypeToMetafile(ColumnMetadata metadata) throws FallbackMetafileTypeException {
    // Types with a direct mapping return a string, and the rest throw
    // FallbackMetafileTypeException carrying a substitute type. For example, DECIMAL with
    // precision 38 and scale 2 returns number(38,2), while INTEGER with the same values throws
    // with number(38,2) as the fallback.
    switch (metadata.getType_()) {
      case Types.BIGINT:
      case Types.DECIMAL:
        return "number(" + metadata.getPrecision_() + "," + metadata.getScale_() + ")";

      case Types.BINARY:
      case Types.VARBINARY:
        return "binary(" + metadata.getPrecision_() + ")";

      case Types.BOOLEAN:
        return "boolean";

      case Types.CHAR:
      case Types.VARCHAR:
        // Character columns named VARIANT, OBJECT or ARRAY fall back to varchar. Other character
        // columns use their display size, so 256 gives varchar(256).
        switch (metadata.getTypeName_()) {
          case "VARIANT":
          case "OBJECT":
          case "ARRAY":
            throw new FallbackMetafileTypeException("varchar");
          default:
            return "varchar(" + metadata.getDisplaySize_() + ")";
        }

      case Types.DATE:
        return "date";

      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return "float";

      case Types.NUMERIC:
      case Types.SMALLINT:
      case Types.INTEGER:
        throw new FallbackMetafileTypeException("number(" + metadata.getPrecision_() + "," + metadata.getScale_() + ")");

      case Types.TIME:
        return "time";
      case Types.TIMESTAMP:
        // Only the type name TIMESTAMPNTZ, in any case, maps directly; every other timestamp type
        // falls back to timestamp_ntz.
        if ("TIMESTAMPNTZ".equalsIgnoreCase(metadata.getTypeName_())) {
          return "timestamp_ntz";
        } else {
          throw new FallbackMetafileTypeException("timestamp_ntz");
        }
      default:
        throw new FallbackMetafileTypeException("varchar");
    }
  }

  @Override
  public void bindValues(List<String> columns, IFMEFeature feature, PreparedStatement preparedStatement, TableSchema schema) throws Exception {
    Iterator<String> iter = columns.iterator();

    ParameterMetaData paramMetaData;

    try {
      // A driver error while reading parameter metadata is rethrown as
      // TranslationFailureException.
      paramMetaData = preparedStatement.getParameterMetaData();
    } catch (SQLException e) {
      throw new TranslationFailureException(e);
    }

    // Parameter i is paired with the i-th name in columns, so columns must list at least as many
    // names as the statement has parameters, in the same order. Otherwise iter.next() throws
    // NoSuchElementException; surplus names are ignored.
    for (int i = 1; i <= paramMetaData.getParameterCount(); ++i) {
      String feature_col = iter.next();

      ColumnMetadata metadata = schema.getMetadata(feature_col);

      // The binder formats each value from the column's type, precision, scale, signedness and
      // type name. setString then binds every parameter as text, whatever its SQL type.
      String v = ((SnowflakeFeatureBinder) featureBinder_).fetchAttributeAsString(
          feature_col, feature, metadata.getType_(), metadata.getPrecision_(),
                                               metadata.getScale_(), metadata.isSigned_(), metadata.getTypeName_());
      preparedStatement.setString(i, v);
    }
  }

  @Override
  public int remapCustomColumnType(int jdbcType, String typeName) {
    // The name check ignores case. NUMERIC is one of the types jdbcTypeToMetafile answers only
    // with a fallback.
    if ("NUMBER".equalsIgnoreCase(typeName)) {
      // NUMBER columns are treated as NUMERIC
      return Types.NUMERIC;
    }

    return super.remapCustomColumnType(jdbcType, typeName);
  }

  @Override
  public FeatureBundler createFeatureBundler(WriterFeatureType writerFeatureType, SQLStatementCreator sqlStatementCreator) throws TranslationFailureException {
    // Bulk loading is used only for inserts with bulk loading enabled
    if ((((SnowflakeWriterFeatureType) writerFeatureType).isUseBulkLoading_()) && (writerFeatureType.featureOperation_ == WriterFeatureType.FeatureOperation.INSERT)) {
      // populateColumnsToWrite fills both lists, but only colsForBulkLoading reaches the bulk
      // bundler.
      List<ColumnMetadata> geomColsNotForBulkLoading = new ArrayList<>();
      List<ColumnMetadata> colsForBulkLoading = new ArrayList<>();

      populateColumnsToWrite(writerFeatureType, geomColsNotForBulkLoading, colsForBulkLoading);

      return new SnowflakeBulkFeatureBundler(jdbcConnection_, (SnowflakeWriterFeatureType) writerFeatureType, colsForBulkLoading, (SnowflakeFeatureBinder) featureBinder_, logger_, this);
    } else {
      // Any other operation, or an insert with bulk loading off, uses the parent's bundler and
      // statement creator.
      return super.createFeatureBundler(writerFeatureType, sqlStatementCreator);
    }
  }
}
