/*
 * Unloads a query's result through Snowflake's user stage and streams it back as CSV records. The
 * constructor starts an asynchronous COPY INTO that writes CSV files under a folder unique to this
 * instance. next() polls the query status and lists the produced files, then downloads one file at
 * a time. It parses each file with a CSV format matching the COPY options and deletes the file
 * once its records are used up. readIntoFeature hands the current record to the supplied
 * CSVRecordReader, and close() cancels the query and removes the whole folder unless next()
 * already reported the end of all data.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.IRecordProvider;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.snowflake.client.core.QueryStatus;
import net.snowflake.client.jdbc.SnowflakeConnection;
import net.snowflake.client.jdbc.SnowflakeResultSet;
import net.snowflake.client.jdbc.SnowflakeStatement;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

public class SnowflakeBulkRecordProvider implements IRecordProvider {

  /**
   * Limit passed to logLimitedMessage when logging the COPY and LIST statement texts.
   */
  private static final int LOG_LIMIT = 100;

  /**
   * Must mirror the FILE_FORMAT of the COPY statement (backslash escaping, double-quote enclosing,
   * \N for SQL NULL) so that unloaded values parse back unchanged and a NULL stays distinct from
   * an empty string.
   */
  private final CSVFormat csvFormat_ =
      CSVFormat.DEFAULT
          .withQuoteMode(QuoteMode.NON_NUMERIC)
          .withNullString("\\N")
          .withEscape('\\');
  private final JdbcLogger logger_;
  private final Connection jdbcConnection_;
  private final String queryString_;
  /**
   * Stage file names still waiting to be downloaded, in listing order; next() takes them from the
   * front.
   */
  private final List<String> filesToDownload_ = new ArrayList<>();
  private final int queryTimeoutSeconds_;
  private final CSVRecordReader recordReader_;
  /**
   * The random suffix gives each provider its own stage folder, so the listing, the per-file
   * removal and the final REMOVE of this path touch only this instance's output.
   */
  private final String tempPath_ = "@~/fme-bulk-reading/" + UUID.randomUUID().toString();

  private final String copyQueryId_;
  private SnowflakeResultSet copyResultSet_;
  private CSVRecord currentRecord_;
  private Iterator<CSVRecord> recordIterator_;
  private String currentFile_;
  private Reader currentStreamReader_;
  /**
   * Set when a listing was made in a round whose status check saw SUCCESS; after that no new files
   * can appear.
   */
  private boolean allFilesListed_ = false;
  /**
   * Set only when next() reaches the end of all files; close() then skips cancelling and bulk
   * cleanup.
   */
  private boolean readSuccess_ = false;
  /**
   * Lets close() do its work once even when it is called from an internal error path and again by
   * the caller.
   */
  private boolean isClosed_ = false;

  public SnowflakeBulkRecordProvider(
      Connection jdbcConnection,
      String queryString,
      JdbcLogger logger,
      int queryTimeoutSeconds,
      CSVRecordReader recordReader) {
    jdbcConnection_ = jdbcConnection;
    queryString_ = queryString;
    logger_ = logger;
    recordReader_ = recordReader;
    queryTimeoutSeconds_ = queryTimeoutSeconds;

    // The query keeps running in the background; its ID is used to filter the file listing and to
    // cancel the query.
    copyQueryId_ = startCopyQuery();
    logger_.logMessage(932989, 0, copyQueryId_);
  }

  private String startCopyQuery() {
    // Both fields are still null during construction, so this guard only stops a second start of
    // the copy.
    if (copyQueryId_ != null || copyResultSet_ != null) {
      final String msg = "Multiple attempts to run COPY INTO for query: " + queryString_;
      logger_.logMessageString(msg, 2);
      close();
      throw new IllegalStateException(msg);
    }
    try (Statement statement = jdbcConnection_.createStatement()) {
      final SnowflakeStatement snowflakeStatement = statement.unwrap(SnowflakeStatement.class);
      // The compact date, time and timestamp formats, BASE64 binaries and escaping set here decide
      // the text the CSVRecordReader receives; INCLUDE_QUERY_ID adds the query ID to the unloaded
      // file names, and the listing filters on data_ followed by that ID.
      String copyQuery =
          String.format(
              "COPY INTO %s FROM (%s) FILE_FORMAT = ( TYPE=CSV ESCAPE='\\\\' FIELD_OPTIONALLY_ENCLOSED_BY='\"' NULL_IF='\\\\N' BINARY_FORMAT=BASE64 DATE_FORMAT='YYYYMMDD' TIME_FORMAT='HH24MISS.FF' TIMESTAMP_FORMAT='YYYYMMDDHH24MISS.FF' ) INCLUDE_QUERY_ID=TRUE",
              tempPath_, queryString_);
      logger_.logLimitedMessage(930039, 0, LOG_LIMIT, copyQuery);
      logger_.logMessage(932988, 0, tempPath_);
      // executeAsyncQuery returns at once; progress is read later through getStatus() on this
      // result set.
      copyResultSet_ = snowflakeStatement.executeAsyncQuery(copyQuery).unwrap(SnowflakeResultSet.class);

      String queryId;
      try {
        queryId = copyResultSet_.getQueryID();
      } catch (SQLException sqlExc) {
        close();
        throw new IllegalStateException("Could not retrieve query ID", sqlExc);
      }
      return queryId;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Blocks until at least one file is listed or the query is known to have finished with none.
   * Each round reads the status before listing, so a round that saw SUCCESS lists the complete
   * output and may set allFilesListed_. Waits back off: 1, 2, 4 … 64 s, then 128 s for every
   * further wait, since doubling stops once the wait exceeds 64 000 ms.
   */
  private void pollForFilesToDownload() {
    long waitTimeMs = 1000;
    Date startDate = new Date();
    while (!allFilesListed_ && filesToDownload_.isEmpty()) {
      boolean copyIsDone;
      try {
        copyIsDone = isCopySuccess();
      } catch (SQLException e) {
        close();
        throw new RuntimeException(e);
      }

      try {
        filesToDownload_.addAll(listFiles());
      } catch (SQLException e) {
        String message = "Failed to list files to download for query ID " + copyQueryId_;
        logger_.logMessageString(message, 2);
        close();
        throw new RuntimeException(e);
      }

      allFilesListed_ = copyIsDone; // Next round (if no more files), we will be done

      // A zero or negative timeout disables the check, and the check runs only before a sleep:
      // with 10 s the loop sleeps 1, 2, 4 and 8 s and throws at about 15 s.
      if (filesToDownload_.isEmpty()) {
        if (queryTimeoutSeconds_ > 0
            && (new Date()).getTime() - startDate.getTime() > queryTimeoutSeconds_ * 1000) {
          final String msg = "Timeout waiting for query results to be posted";
          logger_.logMessageString(msg, 2);
          throw new RuntimeException(msg);
        }
        try {
          Thread.sleep(waitTimeMs);
        } catch (InterruptedException ignored) {
        }
        if (waitTimeMs <= (1000 * 64)) {
          waitTimeMs *= 2;
        }
      }
    }
  }

  /**
   * Returns true with currentRecord_ set to the next CSV row, or false once every listed file has
   * been read. When the open file runs out, it closes the reader and removes that file from the
   * stage. It then opens the next listed file, or, for an empty list or an empty file, calls
   * itself again so that polling and the end check run anew. Returning false sets readSuccess_,
   * which close() relies on to skip cancellation and bulk deletion.
   */
  @Override
  public boolean next() {

    // Wait for files produced by the COPY INTO query to become available
    if (!allFilesListed_ && filesToDownload_.isEmpty() && recordIterator_ == null) {
      pollForFilesToDownload();
    }

    if (allFilesListed_ && filesToDownload_.isEmpty() && recordIterator_ == null) {
      readSuccess_ = true;
      return false;
    }

    // Reached with no file open yet or with the open file exhausted.
    if (recordIterator_ == null || !recordIterator_.hasNext()) {
      recordIterator_ = null;
      if (currentStreamReader_ != null) {
        try {
          currentStreamReader_.close();
          currentStreamReader_ = null;
        } catch (IOException ignored) {
        }
      }
      if (currentFile_ != null) {
        removeFile(currentFile_);
      }
      // Recursing either polls for more files or, once the listing is final, reports the end.
      if (filesToDownload_.isEmpty()) {
        return next();
      } else {
        currentFile_ = filesToDownload_.remove(0);
        try {
          // Streams the file straight from the user stage (~), with decompression requested by the
          // third argument.
          InputStream inputStream =
              jdbcConnection_
                  .unwrap(SnowflakeConnection.class)
                  .downloadStream("~", currentFile_, true);
          currentStreamReader_ = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
          recordIterator_ = csvFormat_.parse(currentStreamReader_).iterator();
        } catch (IOException | SQLException e) {
          close();
          throw new RuntimeException(e);
        }
      }
    }

    // A file without rows yields an empty iterator, so move on to the next file.
    if (!recordIterator_.hasNext()) {
      return next();
    }
    currentRecord_ = recordIterator_.next();
    return true;
  }

  /**
   * Only valid after next() returned true; a call before that closes the provider and throws.
   */
  @Override
  public void readIntoFeature(IFMEFeature feature) throws Exception {
    if (currentRecord_ == null) {
      close();
      throw new IllegalStateException("Cursor is before first item");
    }
    recordReader_.readToFeature(currentRecord_, feature);
  }

  /**
   * A failed delete of a consumed file is only logged, so reading carries on.
   */
  private void removeFile(String fileName) {
    try (Statement statement = jdbcConnection_.createStatement()) {
      statement.setQueryTimeout(queryTimeoutSeconds_);
      statement.execute("REMOVE @~/" + fileName);
    } catch (SQLException ignored) {
      logger_.logMessage(932987, 1, fileName);
    }
  }

  /**
   * Returns false while the query is pending and true on SUCCESS. It throws for a reported failure
   * or any other status, such as aborted or disconnected, so polling stops at the first failure.
   */
  private boolean isCopySuccess() throws SQLException {
    QueryStatus status;
    try {
      status = copyResultSet_.getStatus();
    } catch (SQLException e) {
      logger_.logMessageString(
          "Failed to retrieve status for 'COPY INTO' query", 2);
      throw e;
    }
    switch (status) {
      case RUNNING:
      case RESUMING_WAREHOUSE:
      case QUEUED:
      case QUEUED_REPORTING_WAREHOUSE:
      case BLOCKED:
      // NO_DATA counts as pending, so polling continues instead of ending.
      case NO_DATA:
        return false;
      case SUCCESS:
        return true;
      case FAILED_WITH_ERROR:
        String errorMessage =
            String.format(
                "'COPY INTO' query failed with error code '%d' and error message: %s",
                status.getErrorCode(), status.getErrorMessage());
        logger_.logMessageString(errorMessage, 2);
        throw new SQLException(errorMessage);
      default:
        String message =
            String.format(
                "Unexpected status '%s' for 'COPY INTO' query. Query ID: %s",
                status, copyQueryId_);
        logger_.logMessageString(message, 2);
        throw new SQLException(message);
    }
  }

  /**
   * Unlike isCopySuccess, counts failed and aborted states as finished too; stopCopyQuery uses it
   * only to decide whether a cancel request is needed.
   */
  private boolean isCopyQueryDone() throws SQLException {
    QueryStatus status = copyResultSet_.getStatus();
    switch (status) {
      case SUCCESS:
      case FAILED_WITH_ERROR:
      case ABORTING:
      case ABORTED:
      case FAILED_WITH_INCIDENT:
        return true;
      case DISCONNECTED:
        throw new SQLException("Session is disconnected");
      default:
        return false;
    }
  }

  private List<String> listFiles() throws SQLException {
    try (Statement statement = jdbcConnection_.createStatement()) {
      statement.setQueryTimeout(queryTimeoutSeconds_);
      // Lists only files starting with data_ and this query's ID inside this instance's folder;
      // the returned names are used as given for download and per-file REMOVE.
      final String listQuery = String.format("LIST %s/data_%s", tempPath_, copyQueryId_);
      logger_.logLimitedMessage(930039, 0, LOG_LIMIT, listQuery);
      statement.execute(listQuery);
      ResultSet resultSet = statement.getResultSet();
      if (resultSet == null) {
        throw new SQLException("Query to list files returned null ResultSet");
      }
      final List<String> files = new ArrayList<>();
      while (resultSet.next()) {
        files.add(resultSet.getString("name"));
      }
      return files;
    }
  }

  /**
   * Also called from error paths inside this class before they throw. On an incomplete read it
   * first tries to cancel the query, so no new files appear, and then deletes the whole folder
   * with one REMOVE.
   */
  @Override
  public void close() {
    if (isClosed_) {
      return;
    }
    // Close output stream as we might not be done with the CSV records
    if (currentStreamReader_ != null) {
      try {
        currentStreamReader_.close();
      } catch (IOException e) {
        // Do nothing
      }
      currentStreamReader_ = null;
    }

    // Unless all results were read, stop the query and clean up temporary files
    if (!readSuccess_) {
      if (!stopCopyQuery()) {
        final String message =
            "Failed to cancel COPY INTO query. Temporary files are possibly still being generated under "
                + tempPath_;
        logger_.logMessageString(message, 1);
      }
      deleteAllTemporaryFiles();
    }

    if (copyResultSet_ != null) {
      try {
        ((ResultSet) copyResultSet_).close();
      } catch (SQLException ignored) {
      }
    }
    isClosed_ = true;
  }

  /**
   * Removes the whole per-instance folder, including files not yet downloaded; a failure is
   * logged, not thrown.
   */
  private void deleteAllTemporaryFiles() {
    if (currentStreamReader_ != null) {
      // Close output stream as we will be deleting the temporary files from under the stream
      try {
        currentStreamReader_.close();
      } catch (IOException e) {
        // Do nothing
      }
      currentStreamReader_ = null;
    }
    logger_.logMessageString("Cleaning up temporary files from " + tempPath_, 0);
    try (Statement statement = jdbcConnection_.createStatement()) {
      statement.setQueryTimeout(queryTimeoutSeconds_);
      statement.executeQuery("REMOVE " + tempPath_);
    } catch (SQLException e) {
      logger_.logMessage(932986, 1, tempPath_);
    }
  }

  /** Try to stop the "COPY INTO" query. @return true if the query is cancelled (or was already). */
  private boolean stopCopyQuery() {
    // allFilesListed_ is only set after a SUCCESS status, so nothing is left running.
    if (allFilesListed_) {
      return true;
    }

    // If the status cannot be read, the query is treated as still running and a cancel is
    // attempted.
    boolean isCopyDone = false;
    try {
      isCopyDone = isCopyQueryDone();
    } catch (SQLException ignored) {
      // Do nothing
    }

    if (isCopyDone) {
      return true;
    }

    // Still null when the constructor failed before the query ID was assigned.
    if (copyQueryId_ == null) {
      return false;
    }

    logger_.logMessageString(
        "Attempting to cancel COPY INTO query with ID: " + copyQueryId_, 0);

    try (Statement statement = jdbcConnection_.createStatement()) {
      statement.setQueryTimeout(queryTimeoutSeconds_);
      // system$cancel_query asks the server to cancel by query ID; if the call fails, this returns
      // false and close() logs that files may still be written.
      statement.executeQuery("SELECT system$cancel_query('" + copyQueryId_ + "')");
      logger_.logMessageString(
          "COPY INTO query with ID '" + copyQueryId_ + "' was successfully cancelled",
          0);
    } catch (SQLException e) {
      return false;
    }
    return true;
  }
}
