package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.TranslationFailureException;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import net.snowflake.client.jdbc.SnowflakeConnection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;

/**
 * Bulk inserts features into a Snowflake table.
 * All features are buffered in memory as CSV. When sendFeatures is called:
 *  - The in memory CSV is uploaded into the table stage using the SnowflakeConnection.uploadStream API.
 *  - A COPY INTO <table> from <staged_file> statement copies the staged data into the table.
 * Because this class shares the same connection object as the one used by the writer, the connection cannot be shared across multiple threads.
 */
public class SnowflakeBulkFeatureBundler implements FeatureBundler {
  /**
   * ALL_NON_NULL quotes every non-null value. A null becomes an empty unquoted field, while an
   * empty string becomes "". The COPY statement's FIELD_OPTIONALLY_ENCLOSED_BY = '"' matches this
   * quoting.
   */
  private static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL_NON_NULL);
  private final Connection connection_;
  private final ColumnMetadata[] allColumnsInDestination_;
  private final SnowflakeFeatureBinder featureBinder_;
  /**
   * This array runs parallel to allColumnsInDestination_, with the same length and order. Columns
   * not mapped are written as null.
   */
  private final boolean[] destinationColumnMapped_;
  private final String schemaName_;
  private final String tableName_;
  private final JdbcLogger logger_;
  private final SnowflakeBackendHelper backendHelper_;
  private StringBuilder csvBuilder_;

  public SnowflakeBulkFeatureBundler(Connection connection, SnowflakeWriterFeatureType snowflakeType,
      List<ColumnMetadata> columnsToWrite, SnowflakeFeatureBinder featureBinder, JdbcLogger logger,
      SnowflakeBackendHelper backendHelper) {
    connection_ = connection;
    featureBinder_ = featureBinder;
    schemaName_ = getQuotedSchema(snowflakeType.name_);
    tableName_ = getQuotedTableName(snowflakeType.name_);
    logger_ = logger;
    backendHelper_ = backendHelper;
    // Rows follow the table's own column order, because COPY INTO is issued without a column list.
    allColumnsInDestination_ = snowflakeType.getTableSchema_().getColumns().toArray(new ColumnMetadata[0]);

    // Create a boolean array to track which columns in the table are written.
    destinationColumnMapped_ = new boolean[allColumnsInDestination_.length];
    for (int i = 0; i < allColumnsInDestination_.length; i++) {
      // contains relies on ColumnMetadata equality.
      destinationColumnMapped_[i] = columnsToWrite.contains(allColumnsInDestination_[i]);
    }
  }

  private String getQuotedSchema(String name) {
    // The name is split at the first dot only. "S.T" gives "S" quoted, and "a.b.c" gives schema
    // "a". "T" and ".T" give an empty schema. Embedded double quotes are doubled.
    String[] split = name.split("\\.", 2);
    if (split.length == 2 && !split[0].isEmpty()) {
      return '\"' + split[0].replace("\"", "\"\"") + '\"';
    }
    return "";
  }

  private String getQuotedTableName(String name) {
    String[] split = name.split("\\.", 2);
    String tableName = name;
    // When the part before the dot is empty, the whole name is kept. Example: ".T" becomes the
    // quoted table ".T".
    if (split.length == 2 && !split[0].isEmpty()) {
      tableName = split[1];
    }
    return '\"' + tableName.replace("\"", "\"\"") + '\"';
  }

  @Override
  public void insert(IFMEFeature feature) throws Exception {
    // The buffer is created lazily. A null buffer means nothing is buffered since the last send or
    // discard.
    if (csvBuilder_ == null) {
      csvBuilder_ = new StringBuilder();
    }
    Object[] row = new Object[allColumnsInDestination_.length];
    for (int i = 0; i < row.length; i++) {
      if (destinationColumnMapped_[i]) {
        ColumnMetadata columnMetadata = allColumnsInDestination_[i];
        if (backendHelper_.isSpatialWritingSupported() && columnMetadata.isSpatial_()) {
          backendHelper_.createSpatialAttribute(feature, columnMetadata.getName_(), columnMetadata.getTypeName_());
        }
        row[i] = featureBinder_.fetchAttributeAsString(columnMetadata.getName_(), feature,
            columnMetadata.getType_(),
            columnMetadata.getPrecision_(),
            columnMetadata.getScale_(),
            columnMetadata.isSigned_(),
            columnMetadata.getTypeName_());
      } else {
        row[i] = null;
      }
    }
    // printRecord appends the record separator, which is CRLF for the DEFAULT format.
    CSV_FORMAT.printRecord(csvBuilder_, row);
  }

  @Override
  public void update(IFMEFeature feature) {
    // createFeatureBundler only picks this class for INSERT, so this is never reached there.
    throw new IllegalStateException("update operations are not supported");
  }

  @Override
  public void delete(IFMEFeature feature) {
    throw new IllegalStateException("delete operations are not supported");
  }

  private String formatStageName() {
    // In the format string below, %% emits a literal percent. Example: schema "S" and table "T"
    // give @"S".%"T".
    if (schemaName_.isEmpty()) {
      // Table stage of a table without a schema.
      // Example: @%MY_TABLE_NAME
      return "@%" + tableName_;
    }
    // Example: @MY_SCHEMA.%MY_TABLE_NAME
    return String.format("@%s.%%%s", schemaName_, tableName_);
  }

  private String formatTableName() {
    if (schemaName_.isEmpty()) {
      return tableName_;
    }
    return schemaName_ + "." + tableName_;
  }

  @Override
  public void sendFeatures() throws TranslationFailureException {
    if (csvBuilder_ == null) {
      // No CSV to upload, quietly return.
      return;
    }
    // Get the byte stream from the in memory csv.
    byte[] csvData = csvBuilder_.toString().getBytes(StandardCharsets.UTF_8);
    // The name used in the stage.
    String stagedFileName = generateFileName();

    // If upload or copy throws, csvBuilder_ is left as is, so the rows stay buffered.
    try {
      uploadData(csvData, stagedFileName);
    } catch (SQLException e) {
      throw new TranslationFailureException(e);
    }
    try {
      copyStagedData(stagedFileName);
    } catch (SQLException e) {
      // Still attempt to clean up.
      removeStagedData(stagedFileName);
      throw new TranslationFailureException(e);
    }
    // The buffer is cleared only after a successful copy.
    csvBuilder_ = null;
  }

  /**
   * Returns a unique CSV filename to stage the features to.
   * @return a unique file name.
   */
  private String generateFileName() {
    // A random UUID gives each send its own staged file, so repeated sends never overwrite each
    // other in the stage.
    return "fme-" + java.util.UUID.randomUUID().toString();
  }

  /**
   * Upload a supplied byte array as a CSV file to the staging area.
   */
  private void uploadData(byte[] csvData, String stagedFileName) throws SQLException {
    SnowflakeConnection jdbcConnection = connection_.unwrap(SnowflakeConnection.class);
    logger_.logMessage(932978, 0, formatStageName(), stagedFileName);
    // The last argument compresses the upload, so the staged file gets a .gz suffix. COPY and
    // REMOVE refer to that name. The stage name is single-quoted because it contains quoted
    // identifiers.
    jdbcConnection.uploadStream("'" + formatStageName() + "'", null, new ByteArrayInputStream(csvData),
        stagedFileName, true);
  }

  /**
   * Copies CSV from a staged file into a table, and also purges the staged file.
   */
  private void copyStagedData(String stagedFileName) throws SQLException {
    // The file name plus .gz must match what uploadStream staged.
    Statement copyIntoStatement = connection_.createStatement();
    // The statement includes PURGE to ensure we do not leak 'orphaned' files in stage.
    String copyIntoSQL = String.format(
        "COPY INTO %s from '%s' files = ('%s.gz')"  +
        " FILE_FORMAT = (TYPE=CSV COMPRESSION = GZIP FIELD_OPTIONALLY_ENCLOSED_BY = '\"') purge = true",
        formatTableName(), formatStageName(), stagedFileName);
    logger_.logMessage(932979, 0, copyIntoSQL);
    copyIntoStatement.execute(copyIntoSQL);
  }

  /**
   * Removes a staged file from the staging area.
   * The file is automatically purged from the stage if the copy was successful, but in case of failure we
   * explicitly try to remove the file.
   */
  private void removeStagedData(String stagedFileName) {
    try {
      Statement stageRemoveStatement = connection_.createStatement();
      // The path is stage, then "/", then the staged name with .gz, matching the uploaded file.
      String removeSQL = "REMOVE '" + formatStageName() + "/" + stagedFileName + ".gz'";
      logger_.logMessage(932980, 0, removeSQL);
      stageRemoveStatement.execute(removeSQL);
    } catch (SQLException ex) {
      // Wasn't able to clean up, but no need to error out since everything else is done.
      logger_.logMessage(932976, 1, formatStageName());
    }
  }

  @Override
  public void discardAll() {
    // Rows are dropped before anything is staged, so there is nothing to remove from the stage.
    csvBuilder_ = null;
  }

}
