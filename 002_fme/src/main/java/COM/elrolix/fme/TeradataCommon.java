/*
 * Shared Teradata helpers that read settings from a mapping file, open and check a JDBC
 * connection, and build a table definition from a live table or query. getConnectionInfo produces
 * the host, port, user and password list that openTeradataConnection reads by position, and the
 * connection it returns has autocommit off and has passed a server version check. introspect then
 * uses that connection to read column metadata through a one-row select, turns each column into a
 * TeradataColumnDefinition, and fills in spatial reference details for the geometry column from
 * the system spatial tables. The escaping helpers quote identifiers and string literals for SQL
 * built by concatenation.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMELogFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class TeradataCommon
{
	/**
	 * Returns the keyword's value, or defaultValue when the lookup throws for any reason; the
	 * exception is discarded.
	 */
	public static String getKeywordString(IFMEMappingFile mappingFile, String keyword, String defaultValue) 
	{
		String ret = defaultValue;
		try {
			ret = mappingFile.fetchString(keyword);
		}
		catch (Exception e)  {	    	
		}
		return ret;
	}

	public static Integer getKeywordInt(IFMEMappingFile mappingFile, String keyword, Integer defaultValue) 
			throws NumberFormatException
	{
		// The default is turned into text and passed through the same lookup, so a missing keyword
		// parses back to the default, while a present but non-numeric value throws
		// NumberFormatException to the caller.
		return Integer.parseInt(getKeywordString(mappingFile, keyword, defaultValue.toString()));
	}

	public static ArrayList<String> getConnectionInfo(IFMEMappingFile mappingFile) throws Exception
	{
		// The order host, port, user, password matches positions 0 to 3 read by
		// openTeradataConnection; if any fetch throws, the whole call fails.
		ArrayList<String> connStrings = new ArrayList<String>();

		connStrings.add(mappingFile.fetchString("_HOST"));
		connStrings.add(mappingFile.fetchString("_PORT"));
		connStrings.add(mappingFile.fetchString("_USER_NAME"));
		connStrings.add(mappingFile.fetchString("_PASSWORD"));
		return connStrings;
	}

	/**
	 * Open a Teradata connection. 
	 * 
	 * @param connInfo
	 *
	 *            The Teradata server connection information in the order
	 *            { host, port, user, password }
	 * @param database - the database to connect to
	 * @param fastLoad - open the connection with the JDBC driver's FastLoad type
	 * @param queryTimeout - time for queries to complete before they are aborted
	 * @param logFile
	 * 
	*/
	public static Connection openTeradataConnection(ArrayList<String> connInfo, 
	        String database, boolean fastLoad, int queryTimeout, IFMELogFile logFile) throws Exception
	{
		Driver driver = null;
		// First see if we can instantiate the driver.
		try
		{
		    // The driver class is loaded by name; if that fails the problem is logged and the
		    // connection falls back to DriverManager below.
		    driver = (Driver) Class.forName("com.teradata.jdbc.TeraDriver").getConstructor().newInstance();
		}
		catch (Exception e)
		{
		    logFile.logMessageString("Teradata (JDBC): The Teradata JDBC driver is not installed. " +
		    		"Please download it from http://downloads.teradata.com/download/connectivity/jdbc-driver " +
		    		"and copy the jar files into <FME Install>\\plugins *or* <JRE install>\\lib\\ext.  " +
		    		"Provider error: " + e.getMessage(), 1);
		}
		// The URL puts the host after the scheme, followed by comma-separated DATABASE, DBS_PORT
		// and CHARSET settings; FastLoad mode appends TYPE=FASTLOAD.
		String connectionURL = "jdbc:teradata://" + connInfo.get(0) + "/" + "DATABASE=" + database 
		        + ",DBS_PORT=" + connInfo.get(1) + ",CHARSET=UTF8";
		
	    if (fastLoad)
	    {
	        connectionURL += ",TYPE=FASTLOAD";
	    }
	    
	    Connection conn = null;
		// Credentials are passed as connection properties rather than in the URL.
		Properties connectionProperties = new Properties();
		connectionProperties.setProperty("user", connInfo.get(2));
		connectionProperties.setProperty("password", connInfo.get(3));
		try
		{
	        if (driver != null)
	        {
	            conn = driver.connect(connectionURL, connectionProperties);
	        }
	        else
	        {
	            conn = DriverManager.getConnection(connectionURL, connectionProperties);
	        }
		}
		catch(Exception e)
		{
		    // An unresolvable host gets its own message naming the host; any other failure is
		    // wrapped with the provider message and the original cause.
		    if (e.getCause() instanceof UnknownHostException)
		    {
		        throw new Exception("Teradata (JDBC): Failed to look up host '" + connInfo.get(0) + "'");
		    }
		    else
		    {
		        throw new Exception("Teradata (JDBC): Error opening connection.  Provider error: " + e.getMessage(), e);
		    }
		}
		// set autocommit to false and check the server version
		try { 
			// Autocommit is off, so callers must commit their own work.
			conn.setAutoCommit(false);
			// getVersion returns null on any error, and in that case the version check is skipped
			// and the connection is accepted.
			String versionString = getVersion(conn, queryTimeout);
			if (versionString != null)
			{
			    String[] versionPieces = versionString.split("\\.");
			    // Trailing letters on the minor part are dropped, so 13.10a gives major 13 and
			    // minor 10 and passes, while 13.00 or 12.0 is rejected.
			    versionPieces[1] = versionPieces[1].replaceFirst("[a-zA-Z]*$", "");
			    int major = Integer.parseInt(versionPieces[0]);
			    int minor = Integer.parseInt(versionPieces[1]);
			    if (major < 13 || 
			        major == 13 && minor < 10)
			    {
			        throw new Exception("Teradata (JDBC): Version '" + versionString
			                + "' not supported, upgrade to at least 13.10");
			    }
			}
		}
		// clean up the connection on any exception
		catch (Exception e) {
		    // On a rejected version or a failed setup step, the connection is closed and the same
		    // exception is rethrown.
		    conn.close();
		    throw e;
		}
        
		return conn;
	}
	
	public static String getVersion(Connection conn, int timeout)
	{
	    String toReturn = null;
	    try (Statement stmt = conn.createStatement()) 
	    {
	        // Reads the version row from the system info table under an access lock; any error,
	        // including a timeout, is swallowed and null is returned.
	        stmt.setQueryTimeout(timeout);
	        String versionQuery = "LOCKING TABLE dbc.dbcinfo FOR ACCESS " +
                    "SELECT InfoData FROM dbc.dbcinfo WHERE InfoKey = 'VERSION'";
	        try (ResultSet rs = stmt.executeQuery(versionQuery)) 
	        {
	            if (rs.next())
	            {
	                toReturn = rs.getString(1);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        // do nothing, attempt for record only
	    }
        return toReturn;
	}
	
	/**
	 * Builds a table definition by running a one-row select and reading its result metadata, so
	 * only column shapes are fetched. When isQuery is true, tableName holds a SQL select rather
	 * than a table name. A column that fails to convert is logged and skipped instead of aborting
	 * the whole table.
	 */
	public static TeradataTableDefinition introspect(String tableName, String schemaName, IFMELogFile logFile, 
			Connection conn, boolean firstGeometryOnly, boolean isQuery, int queryTimeout) throws Exception
	{
		TeradataTableDefinition tableDef = new TeradataTableDefinition(tableName);
		tableDef.setDatasetName(schemaName);
		boolean foundGeometry = false;
		ResultSetMetaData metaData = null;
		String columnName = null;

		// For a query, the whole text is lowercased and trimmed and a leading select becomes
		// select top 1, so SELECT a FROM t runs as select top 1 a from t; otherwise the quoted
		// qualified table is read under an access lock.
		String query = isQuery ? tableName.toLowerCase().trim().replaceAll("^select", "select top 1") :
		        "LOCKING " + tableDef.escapedQuotedQualifiedTablename() + " FOR ACCESS " +
		        "SELECT TOP 1 * FROM " + tableDef.escapedQuotedQualifiedTablename();
		try (Statement stmt = conn.createStatement()) 
		{
			stmt.setQueryTimeout(queryTimeout);
			try (ResultSet rs = stmt.executeQuery(query)) 
			{
				metaData = rs.getMetaData();
				    for (int curCol = 1; curCol <= metaData.getColumnCount(); curCol++)
				    {
				    	columnName = null;
				        try {
				    		// The label is used instead of the base name, so aliases in a query
				    		// become column names.
				    		columnName = metaData.getColumnLabel(curCol);
					        TeradataColumnDefinition column = new TeradataColumnDefinition();
					        column.setName(columnName);
					        String teradataColumnType = metaData.getColumnTypeName(curCol);
					        // DECIMAL takes its precision and scale, CLOB twice its display size,
					        // and every other type its display size; these values must be in place
					        // before setType, which formats them into the DDL type.
					        if (teradataColumnType.equals("DECIMAL"))
					        {
					            column.setLength(metaData.getPrecision(curCol));
					            column.setScale(metaData.getScale(curCol));
					        }
					        else if (teradataColumnType.equals("CLOB"))
					        {
					            column.setLength(metaData.getColumnDisplaySize(curCol) * 2);
					        }
					        else
					        {
					            column.setLength(metaData.getColumnDisplaySize(curCol));
					        }

					        // set type info
    				        if (teradataColumnType.equalsIgnoreCase("SYSUDTLIB.ST_GEOMETRY"))
    				        { 
    				            // Only the first geometry column is kept; any later one is logged
    				            // and skipped entirely.
    				            if (foundGeometry == true)
    					        {
    				                logFile.logMessageString("Teradata (JDBC): Multiple geometries found, ignoring geometry " + column.getName(),
    				                        1);
    					            continue;
    					        }
    				            foundGeometry = true;
    				            column.setGeometry(true);
                                // Geometry type names arrive schema-qualified, and the part after
                                // the dot, ST_GEOMETRY, becomes the type code.
                                column.setType(teradataColumnType.split("\\.")[1].toUpperCase());
    				        }
    				        else
    				        {
                                // Non-geometry type names are lowercased to match typeMap; an
                                // unmapped type throws into the per-column catch below.
                                column.setType(TeradataColumnDefinition.columnToTeradataType(teradataColumnType.toLowerCase()));
    				        }
    				        
    						// With firstGeometryOnly set, geometry columns are left out of the
    						// definition; otherwise every converted column is added and the table
    						// is marked as persisted.
    						if (!firstGeometryOnly || !column.isGeometry())
    					    {
    							tableDef.addColumn(column);
    							tableDef.setPersisted(true);
    						}
    					}
    					catch (Exception e) {
    						logFile.logMessageString("Teradata (JDBC) Reader: Failed to read schema for '%0.%1'.  Skipping column and continuing"
    								.replace("%0", tableName)
    								.replace("%1", columnName), 1);
    						StringWriter out = new StringWriter();
    						e.printStackTrace(new PrintWriter(out));
    						logFile.logMessageString(out.toString(), 1);
    						// don't throw, continue with next column
    					}
    				    
				    }
				}
		}

		// get the SRID
        TeradataColumnDefinition geomCol = tableDef.getGeometryColumn();
        // The SRID lookup runs only when a geometry column was added to the definition.
        if (geomCol != null)
        {
            if (isQuery)
            {
                // A query has no registered geometry column, so its SRID is 0.
                geomCol.setSrid(0);
            }
            else
            {
                // Looks up the column's SRID by schema, table and column name; no matching row and
                // a SQL NULL both give 0.
                try (PreparedStatement sridStatement = conn.prepareStatement(
                        "LOCKING TABLE SYSSPATIAL.GEOMETRY_COLUMNS FOR ACCESS "
                        + "SELECT SRID FROM SYSSPATIAL.GEOMETRY_COLUMNS WHERE F_TABLE_SCHEMA = ? AND F_TABLE_NAME = ? AND F_GEOMETRY_COLUMN = ?"))
                {
                    sridStatement.setQueryTimeout(queryTimeout);
                    sridStatement.setString(1, schemaName);
                    sridStatement.setString(2, tableDef.getTableName());
                    sridStatement.setString(3, geomCol.getName());
                    try (ResultSet rs2 = sridStatement.executeQuery())
                    {
                        if (rs2.next())
                        {
                            int srid = rs2.getInt(1);
                            if (rs2.wasNull())
                            {
                                geomCol.setSrid(0);
                            }
                            else 
                            {
                                geomCol.setSrid(srid);
                            }
                        }
                        else
                        {
                            geomCol.setSrid(0);
                        }
                    }
                }
            }
            
            // get the proj info if we have one
            if (geomCol.getSrid() != 0)
            {
                // A nonzero SRID is resolved to its authority name, authority code and WKT. The
                // SRID is an int and is concatenated directly into the query, and if no row
                // matches, those three fields keep their previous values.
                try (Statement stmt = conn.createStatement()) 
                {
                    stmt.setQueryTimeout(queryTimeout);
                    String srsQuery = "LOCKING TABLE SYSSPATIAL.spatial_ref_sys FOR ACCESS "
                            + "SELECT auth_name, auth_srid, srtext FROM SYSSPATIAL.spatial_ref_sys WHERE srid = " 
                            + geomCol.getSrid() ;
                    try (ResultSet rs2 = stmt.executeQuery(srsQuery))
                    {
                        if (rs2.next())
                        {
                            geomCol.setAuthName(rs2.getString(1));
                            geomCol.setAuthSrid(rs2.getInt(2));
                            geomCol.setSrsWKT(rs2.getString(3));
                        }
                    }
                }
            }
        }

        return tableDef;
	}
	
	public static String escapeAndQuoteIdentifier(String str)
    {
        // Wraps the text in double quotes and doubles any embedded double quote, in the same way
        // as TeradataColumnDefinition.escapeName.
        return "\"" + str.replace("\"", "\"\"") + "\"";
    }

	public static String escapeStringLiteral(String str)
    {
        // Doubles single quotes, so it's becomes it''s; the caller adds the surrounding quotes.
        return str.replace("'", "''");
    }

}
