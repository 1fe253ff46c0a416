/*
 * Generic JDBC helper for Teradata that asks for a commit after DDL and quotes identifiers itself.
 */
package COM.elrolix.fme;

import java.sql.Connection;

class TeradataBackendHelper
    extends GenericJdbcBackendHelper
{

    TeradataBackendHelper(JdbcLogger logger, Direction direction)
    {
        super(logger, direction);
    }

    public boolean
    requiresCommitAfterDdl()
    {
        return true;
    }

    public String
    escapeAndQuoteIdentifier(String identifier, Connection connection)
        throws Exception
    {
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

}
