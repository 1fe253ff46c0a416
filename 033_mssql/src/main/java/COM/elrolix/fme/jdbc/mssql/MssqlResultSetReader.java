/*
 * Reads SQL Server datetimeoffset columns through the driver's own accessor and returns them as
 * strings in the shared FME offset-with-colon format, while other timestamp types go to the parent
 * reader.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;

import com.microsoft.sqlserver.jdbc.SQLServerResultSet;

import java.sql.ResultSet;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import microsoft.sql.DateTimeOffset;

public class MssqlResultSetReader extends ResultSetReader {

  public MssqlResultSetReader(JdbcLogger logger) {
    super(logger);
  }

  @Override
  protected Attribute readTimestamp(ResultSet resultSet, int jdbcColumn, String columnName,
      String typeName) throws Exception {
    if (!typeName.equalsIgnoreCase("datetimeoffset")) {
      return super.readTimestamp(resultSet, jdbcColumn, columnName, typeName);
    }

    // The cast only works on the SQL Server driver's result set; any other implementation throws
    // ClassCastException.
    SQLServerResultSet sqlResultSet = (SQLServerResultSet) resultSet;
    DateTimeOffset dateTimeOffset = sqlResultSet.getDateTimeOffset(jdbcColumn);
    if (dateTimeOffset == null) {
      // Typed as VARCHAR because a non-null value is also returned as a string.
      return new Attribute.NullWithType(columnName, Types.VARCHAR);
    }
    String formattedDate = formatToFMEDateTime(dateTimeOffset);
    return new Attribute(columnName, formattedDate);
  }

  private String formatToFMEDateTime(DateTimeOffset dateTimeOffset) {
    // The driver gives the offset in minutes, so -300 becomes -18000 seconds (-05:00); placing the
    // instant at that offset restores the stored local time.
    ZoneOffset offset = ZoneOffset.ofTotalSeconds(dateTimeOffset.getMinutesOffset() * 60);
    final OffsetDateTime offsetDateTime = dateTimeOffset.getTimestamp().toInstant().atOffset(offset);
    return JdbcCommon.FME_DATETIME_FORMAT_OFFSET_COLON.format(offsetDateTime);
  }

}
