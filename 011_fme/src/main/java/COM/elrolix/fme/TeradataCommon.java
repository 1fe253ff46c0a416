/*
 * Opens and checks Teradata JDBC connections and reads table schemas into TeradataTableDefinition
 * objects. Connection settings come from the mapping file as a four-item list, which
 * openTeradataConnection reads by position to build the URL. After connecting, it reads the server
 * version through getVersion and rejects servers older than 13.10. introspect runs a one-row
 * query, builds a TeradataColumnDefinition for each result column, and for a table's geometry
 * column reads the SRID and spatial reference details from the SYSSPATIAL catalog. The escaping
 * helpers quote identifiers and string literals that are spliced into SQL text.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMELogFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class TeradataCommon {

	public static String getKeywordString(IFMEMappingFile mappingFile, String key, String defaultValue) {

		String result;

		try {
			// Any exception from the lookup, not only a missing key, falls back to the default.
			result = mappingFile.fetchString(key);
		} catch (Exception e) {
			// If it's not in the mapping file -- use default value.
			result = defaultValue;
		}

		return result;
	}

	/**
	 * defaultValue must not be null because its toString is used as the fallback; a non-numeric
	 * keyword value propagates NumberFormatException.
	 */
	public static Integer getKeywordInt(IFMEMappingFile mappingFile, String key, Integer defaultValue) throws NumberFormatException {

		Integer result;

		String keywordString = getKeywordString(mappingFile, key, defaultValue.toString());
		result = Integer.parseInt(keywordString);

		return result;
	}

	public static ArrayList<String> getConnectionInfo(IFMEMappingFile mappingFile) throws Exception {

		ArrayList<String> connectionInfo = new ArrayList<String>();

		// The order host, port, user name, password is relied on by index in
		// openTeradataConnection.
		connectionInfo.add(mappingFile.fetchString("_HOST"));
		connectionInfo.add(mappingFile.fetchString("_PORT"));
		connectionInfo.add(mappingFile.fetchString("_USER_NAME"));
		connectionInfo.add(mappingFile.fetchString("_PASSWORD"));

		return connectionInfo;
	}

	public static Connection openTeradataConnection(ArrayList<String> connectionInfo, String database, boolean fastLoad, int queryTimeout, IFMELogFile logFile) throws Exception {

		// Load the teradata driver. The driver will automatically register itself with the manager.
		try {
			// A load failure is only logged; the getConnection call below then fails and reports
			// the error.
			Class.forName("com.teradata.jdbc.TeraDriver").newInstance();
		} catch (Exception cnfe) {
			logFile.logMessageString("Teradata (JDBC): The Teradata JDBC driver is not installed. Please download it from http://downloads.teradata.com/download/connectivity/jdbc-driver and copy the jar files into <FME Install>\\plugins *or* <JRE install>\\lib\\ext.  Provider error: " + cnfe.getMessage(),
					1);
		}

		String conParms = null;
		// Settings are appended as comma-separated KEY=value pairs after the host; with fastLoad,
		// ",TYPE=FASTLOAD" is added last.
		conParms = "jdbc:teradata://" + connectionInfo.get(0) + "/" + "DATABASE=" + database + "," + "DBS_PORT=" + connectionInfo.get(1) + "," + "USER=" + connectionInfo.get(2) + "," + "PASSWORD="
				+ connectionInfo.get(3) + "," + "CHARSET=UTF8";

		if (fastLoad) {
			conParms += ",TYPE=FASTLOAD";
		}

		//set and open the connection
		Properties props = new Properties();
		props.setProperty("user", connectionInfo.get(2));
		props.setProperty("password", connectionInfo.get(3));
		Connection conn;
		try {
			conn = DriverManager.getConnection(conParms, props);
		} catch (Exception e) {
			// A host lookup failure gets its own message; any other failure keeps the provider
			// message and the original cause.
			if (e.getCause() instanceof UnknownHostException)
				throw new Exception("Teradata (JDBC): Failed to look up host '" + connectionInfo.get(0) + "'");
			else
				throw new Exception("Teradata (JDBC): Error opening connection.  Provider error: " + e.getMessage(), e);
		}

		try {

			// With auto-commit off, nothing written over this connection is kept until the caller
			// commits.
			conn.setAutoCommit(false);

			String strVersion = getVersion(conn, queryTimeout);
			// getVersion returns null on any failure, and in that case the version check is
			// skipped.
			if (strVersion != null) {
				// We only support 13.10 and above.
				String[] splitVersion = strVersion.split("\\.");

				// The minor version may carry a letter suffix; strip it before parsing.
				splitVersion[ 1 ] = splitVersion[ 1 ].replaceFirst("[a-zA-Z]*$", "");

				int majorVersion = Integer.parseInt(splitVersion[0]);
				int minorVersion = Integer.parseInt(splitVersion[1]);

				if (majorVersion < 13 || (majorVersion == 13 && minorVersion < 10)) {
					throw new Exception("Teradata (JDBC): Version \'" + strVersion + "\' not supported, upgrade to at least 13.10");
				}
			}
			return conn;

		} catch (Exception e) {
			// The connection is closed on any failure after opening, so callers never receive an
			// unchecked connection.
			conn.close();
			throw e;
		}

	}

	public static String getVersion(Connection connection, int queryTimeout) {

		String retVal = null;
		try {
			// The statement and result set are closed by try-with-resources, and every exception
			// is swallowed so that a null result means the version is unknown.
			try (Statement statement = connection.createStatement();) {
				statement.setQueryTimeout(queryTimeout);
				try (ResultSet result = statement.executeQuery(
						"LOCKING TABLE dbc.dbcinfo FOR ACCESS " +
								"SELECT InfoData FROM dbc.dbcinfo " +
								"WHERE InfoKey = 'VERSION'")) {
					if (result.next())
						retVal = result.getString(1);
				}
			}
		} catch (Exception e) {
			// eat it, return null
		}
		return retVal;
	}

	public static TeradataTableDefinition introspect(String tablename, String datasetname, IFMELogFile logFile, Connection conn, boolean forSource, boolean isSelect, int queryTimeout) throws Exception {

		TeradataTableDefinition tableDef = new TeradataTableDefinition(tablename);
		tableDef.setDatasetName(datasetname);
		boolean haveGeometry = false;

		// Select one record from the table
		String strSelect = null;
		// For a query the whole text is lowercased and trimmed, and a leading "select" becomes
		// "select top 1"; for a table, one row is read under an access lock. Only the result
		// metadata is used.
		if (isSelect) {
			strSelect = tablename.toLowerCase().trim().replaceAll("^select", "select top 1");
		} else {
			strSelect = "LOCKING " + tableDef.escapedQuotedQualifiedTablename() + " FOR ACCESS " + "SELECT TOP 1 * FROM " + tableDef.escapedQuotedQualifiedTablename();
		}

		// Loop through all columns in the record
		try (Statement stmtIntrospect = conn.createStatement()) {
			stmtIntrospect.setQueryTimeout(queryTimeout);

			try (ResultSet rsetIntrospect = stmtIntrospect.executeQuery(strSelect)) {

				ResultSetMetaData rsmd = rsetIntrospect.getMetaData();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {

					String strColumn = null;
					try {

						strColumn = rsmd.getColumnLabel(i);
						TeradataColumnDefinition columnDef = new TeradataColumnDefinition();

						columnDef.setName(strColumn);

						// Length is set before setType so that the formatted column type can
						// include it.
						String strColType = rsmd.getColumnTypeName(i);
						if (strColType.equals("DECIMAL")) {
							columnDef.setLength(rsmd.getPrecision(i));
							columnDef.setScale(rsmd.getScale(i));
						} else if (strColType.equals("CLOB")) {
							// getColumnDisplaySize for a clob tells us how many characters. Double this to get bytes.
							columnDef.setLength(rsmd.getColumnDisplaySize(i) * 2);

						} else {
							columnDef.setLength(rsmd.getColumnDisplaySize(i));
						}

						// Only the first ST_GEOMETRY column becomes the geometry; later ones are
						// logged and skipped with continue. Its code is the part after the dot,
						// upper-cased.
						if (strColType.equalsIgnoreCase("SYSUDTLIB.ST_GEOMETRY")) {
							if (haveGeometry) {
								logFile.logMessageString("Teradata (JDBC): Multiple geometries found, ignoring geometry " + columnDef.getName(), 1);
								continue;
							} else {
								haveGeometry = true;
								columnDef.setGeometry(true);
								columnDef.setType(strColType.split("\\.")[1].toUpperCase());
							}
						} else {
							// Type names are lowercased for the typeMap lookup; an unknown type
							// throws, and the catch below logs it and skips the column.
							columnDef.setType(TeradataColumnDefinition.columnToTeradataType(strColType.toLowerCase()));
						}

						// Add the column to the list
						if (!(forSource && columnDef.isGeometry())) {
							tableDef.addColumn(columnDef);
							tableDef.setPersisted(true);
						}
					} catch (Exception e) {
						logFile.logMessageString("Teradata (JDBC) Reader: Failed to read schema for '%0.%1'.  Skipping column and continuing".replace("%0", tablename).replace("%1", strColumn), 1);
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						logFile.logMessageString(sw.toString(), 1);

					}
				}
			}
		}

		// If the table has a geometry column, try to pull the SRID off of it
		TeradataColumnDefinition geomColumnDef = tableDef.getGeometryColumn();
		if (geomColumnDef != null) {

			int srid = 0;

			// A query has no catalog entry, so its SRID is 0 and no spatial reference details are
			// read.
			if (isSelect) {
				// A query has no geometry column entry to look the SRID up in
				geomColumnDef.setSrid(0);
			} else {

				try (PreparedStatement stmtSrid = conn.prepareStatement("LOCKING TABLE SYSSPATIAL.GEOMETRY_COLUMNS FOR ACCESS " + "SELECT SRID FROM SYSSPATIAL.GEOMETRY_COLUMNS WHERE F_TABLE_SCHEMA = ? AND "
						+ "F_TABLE_NAME = ? AND F_GEOMETRY_COLUMN = ?")) {
					stmtSrid.setQueryTimeout(queryTimeout);

					// The catalog row is matched on schema, table and column name; a missing row
					// or a NULL SRID both leave the SRID at 0.
					stmtSrid.setString(1, datasetname);
					stmtSrid.setString(2, tableDef.getTableName());
					stmtSrid.setString(3, geomColumnDef.getName());

					try (ResultSet rsetSrid = stmtSrid.executeQuery()) {
						if (rsetSrid.next()) {
							srid = rsetSrid.getInt(1);
							if (rsetSrid.wasNull()) {
								// No SRID recorded for this column
								geomColumnDef.setSrid(0);
							} else {
								geomColumnDef.setSrid(srid);
							}
						} else {
							geomColumnDef.setSrid(0);
						}
					}
				}
			}

			if (geomColumnDef.getSrid() != 0) {
				try (Statement getSrsInfo = conn.createStatement()) {
					getSrsInfo.setQueryTimeout(queryTimeout);
					// The SRID is an int, so appending it to the SQL text needs no quoting. If no
					// row matches, the authority and WKT fields stay unset.
					try (ResultSet srsInfo = getSrsInfo.executeQuery("LOCKING TABLE SYSSPATIAL.spatial_ref_sys FOR ACCESS " + "SELECT auth_name, auth_srid, srtext FROM SYSSPATIAL.spatial_ref_sys WHERE srid = "
							+ geomColumnDef.getSrid())) {
						if (srsInfo.next()) {
							geomColumnDef.setAuthName(srsInfo.getString(1));
							geomColumnDef.setAuthSrid(srsInfo.getInt(2));
							geomColumnDef.setSrsWKT(srsInfo.getString(3));
						}
					}
				}
			}
		}

		return tableDef;

	}

	public static String escapeAndQuoteIdentifier(String identifier) {

		// The identifier is wrapped in double quotes, with any double quote in it doubled.
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	public static String escapeStringLiteral(String value) {

		// The best we can easily do here is double up any quotes.
		return value.replace("'", "''");
	}

}
