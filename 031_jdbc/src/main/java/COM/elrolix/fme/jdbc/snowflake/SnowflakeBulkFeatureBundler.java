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
import java.util.List;

import net.snowflake.client.jdbc.SnowflakeConnection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;

/**
 * Buffers inserted features as CSV, uploads them to the table stage and loads them with COPY INTO.
 */
public class SnowflakeBulkFeatureBundler implements FeatureBundler {
  /**
   * Every non-null value is quoted and a null is left as an empty unquoted field. This lets the
   * load with FIELD_OPTIONALLY_ENCLOSED_BY tell null apart from an empty string "".
   */
  private final static CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL_NON_NULL);

  /**
   * The names are fixed, so every batch of this table reuses the same staged file. COPY INTO
   * purges the file after a successful load.
   */
  private static final String STAGE_PATH = "fme_snowflake_writer";
  private static final String CSV_STAGED_FILENAME = "fme_snowflake_writer.csv";

  private final Connection connection_;
  // all columns in the destination table
  private final ColumnMetadata[] allColumnsInDestination_;
  private final SnowflakeFeatureBinder featureBinder_;
  // the quoted name of the schema to use. If empty, then it's the user's default
  private final String schemaName_;
  // the quoted name of the table
  private final String tableName_;
  private final JdbcLogger logger_;
  // keeps track of which columns from allColumnsInDestination_ have FME data
  // that we should insert
  private final boolean[] destinationColumnMapped_;
  // string buffer for the CSV file being prepared during insert, it's null
  // between consecutive sendFeatures() calls.
  private StringBuilder csvBuilder_;

  public SnowflakeBulkFeatureBundler(Connection connection,
                                     SnowflakeWriterFeatureType writerFeatureType,
                                     List<ColumnMetadata> nonNullMetadata,
                                     SnowflakeFeatureBinder featureBinder,
                                     JdbcLogger jdbcLogger) {
    connection_ = connection;
    featureBinder_ = featureBinder;
    schemaName_ = getQuotedSchema(writerFeatureType.name_);
    tableName_ = getQuotedTableName(writerFeatureType.name_);
    logger_ = jdbcLogger;
    allColumnsInDestination_ = writerFeatureType.getTableSchema_().getColumns().toArray(new ColumnMetadata[0]);
    destinationColumnMapped_ = new boolean[allColumnsInDestination_.length];
    for (int i = 0; i < allColumnsInDestination_.length; ++i) {
      // Matching uses ColumnMetadata.equals. Destination columns missing from nonNullMetadata are
      // always written as null.
      destinationColumnMapped_[i] = nonNullMetadata.contains(allColumnsInDestination_[i]);
    }
  }

  /**
   * If the string uses the schema.table format, then return the schema with quotes
   * (i.e. "schema"), otherwise return an empty string
   */
  private String getQuotedSchema(String tableName) {
    // The split is at the first dot only: s.t.x gives schema s and table t.x, while .t gives no
    // schema.
    String[] tableParts = tableName.split("\\.", 2);
    if (tableParts.length == 2 && !tableParts[0].isEmpty())
      return "\"" + tableParts[0] + "\"";
    else
      return "";
  }

  private String getQuotedTableName(String tableName) {
    // This follows the same rule as getQuotedSchema, e.g. sales.orders gives "orders" and .t gives
    // ".t".
    String[] tableParts = tableName.split("\\.", 2);
    String unquotedTable;
    if (tableParts.length == 2 && !tableParts[0].isEmpty())
      unquotedTable = tableParts[1];
    else
      unquotedTable = tableName;

    return '"' + unquotedTable + '"';
  }

  @Override
  public void insert(IFMEFeature feature) throws Exception {
    if (csvBuilder_ == null)
      csvBuilder_ = new StringBuilder();

    // There is one field per destination column in table order, so the rows line up with COPY
    // INTO's positional column mapping.
    Object[] row = new Object[allColumnsInDestination_.length];
    for (int i = 0; i < row.length; i++) {
      if (destinationColumnMapped_[i]) {
        ColumnMetadata target = allColumnsInDestination_[i];
        row[i] = featureBinder_.fetchAttributeAsString(target.getName_(),
                feature, target.getType_(), target.getPrecision_(), target.getScale_(),
                target.isSigned_(), target.getTypeName_());
      }
      else {
        row[i] = null;
      }
    }
    CSV_FORMAT.printRecord(csvBuilder_, row);
  }

  @Override
  public void update(IFMEFeature feature) {
    throw new IllegalStateException("update operations are not supported");
  }

  @Override
  public void delete(IFMEFeature feature) {
    throw new IllegalStateException("delete operations are not supported");
  }

  private String formatStageName() {
    // Table stage syntax: "t" gives @%"t", and with a schema it gives @"s".%"t".
    return schemaName_.isEmpty()
            ? "@%" + tableName_
            : String.format("@%s.%%%s", schemaName_, tableName_);
  }

  /**
   * Formats the destination table name combining the schema name if any
   */
  private String formatTableName() {
    return schemaName_.isEmpty()
            ? tableName_
            : schemaName_ + '.' + tableName_;
  }

  @Override
  public void sendFeatures() throws TranslationFailureException {
    if (csvBuilder_ == null)
      return; // nothing to do

    // The whole batch is held in memory as one UTF-8 byte array.
    byte[] csvDataBytes = csvBuilder_.toString().getBytes(StandardCharsets.UTF_8);

    try {
      uploadData(csvDataBytes);
    } catch (SQLException e) {
      throw new TranslationFailureException(e);
    }

    try {
      copyStagedData();
    } catch (SQLException e) {
      // discard the staged data before bailing out
      removeStagedData();
      throw new TranslationFailureException(e);
    }
    // The buffer is cleared only after a successful load. After a failure, the buffered rows are
    // kept.
    csvBuilder_ = null;
  }

  /**
   * Sends the data to a staging location to prepare for loading into the
   * actual table.
   */
  private void uploadData(byte[] data) throws SQLException {
    SnowflakeConnection snowflakeConnection = connection_.unwrap(SnowflakeConnection.class);

    // Compression is on, so the staged file gets a .gz suffix, which COPY and REMOVE both name.
    snowflakeConnection.uploadStream(formatStageName(), STAGE_PATH, new ByteArrayInputStream(data),
            CSV_STAGED_FILENAME,
            // the staged file is gzip-compressed
            true);
  }

  /**
   * Copies the staged file into the table and purges the staged file
   * when done to prepare for a next chunk
   */
  private void copyStagedData() throws SQLException {
    connection_.createStatement().execute(
            String.format("COPY INTO %s from %s/%s/ files = ('%s.gz') " +
                            "FILE_FORMAT = (TYPE=CSV COMPRESSION = GZIP FIELD_OPTIONALLY_ENCLOSED_BY = '\"') purge = true",
                    formatTableName(), formatStageName(), STAGE_PATH, CSV_STAGED_FILENAME));
  }

  private void removeStagedData() {
    try {
      connection_.createStatement()
              .execute(
                      String.format("REMOVE %s/%s/%s.gz", formatStageName(), STAGE_PATH, CSV_STAGED_FILENAME));
    } catch (SQLException e) {
      // A failed REMOVE is only logged, so the COPY error is what reaches the caller.
      logger_.logMessage(932976, 1, formatStageName());
    }
  }

  @Override
  public void discardAll() {
    // This drops buffered rows and leaves the stage untouched.
    csvBuilder_ = null;
  }
}
