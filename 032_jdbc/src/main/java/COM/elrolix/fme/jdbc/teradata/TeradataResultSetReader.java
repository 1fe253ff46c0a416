/*
 * Reads JDBC result columns for Teradata and changes only CLOB handling. A CLOB is read fully into
 * a String attribute, and a SQL NULL becomes a typed null attribute.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TeradataResultSetReader
  extends ResultSetReader
{
  public TeradataResultSetReader(JdbcLogger log)
  {
    super(log);
  }

  @Override
  protected final ResultSetReader.Attribute readClob(ResultSet resultSet, int columnIndex, String name)
    throws SQLException, IOException
  {
    Clob clob = resultSet.getClob(columnIndex);

    if (clob == null) {
      return new ResultSetReader.Attribute.NullWithType(name, 12);
    }
    try
    {
      // Try-with-resources closes the reader before the finally block frees the Clob. The free
      // runs even when reading throws.
      try (Reader clobContent = clob.getCharacterStream()) {
        return new ResultSetReader.Attribute(name, CharStreams.toString(clobContent));
      }
    } finally {
      clob.free();
    }
  }
}
