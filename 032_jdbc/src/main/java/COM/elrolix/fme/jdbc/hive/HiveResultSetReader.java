/*
 * Adapts the shared result-set reader to Hive: every column counts as signed, and binary columns
 * are read whole into a byte-array attribute.
 */
package COM.elrolix.fme.jdbc.hive;

import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class HiveResultSetReader extends ResultSetReader
{
    public HiveResultSetReader(JdbcLogger l)
    {
        super(l);
    }

    @Override
    protected final boolean isSigned(int columnNumber, ResultSetMetaData metaData) throws SQLException
    {
        // Hive columns are always treated as signed
        return true;
    }

    @Override
    protected final Attribute readBinary(ResultSet rset, int columnNumber, String columnName)
            throws IOException, SQLException
    {
        InputStream is = rset.getBinaryStream(columnNumber);

        // JDBC returns a null stream for SQL NULL; the resulting null attribute is typed VARCHAR,
        // not a binary type.
        if (is == null) {
            return new Attribute.NullWithType(columnName, Types.VARCHAR);
        } else {
            // Reads to end of stream, holding the whole value in memory.
            byte[] data = ByteStreams.toByteArray(is);
            return new Attribute(columnName, data);
        }
    }
}
