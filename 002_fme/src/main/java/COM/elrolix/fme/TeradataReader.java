/*
 * Reads rows of Teradata tables, views or SQL results over a JDBC connection and turns each into
 * an FME feature; it also reports table schemas, metadata summaries and the search properties the
 * reader supports. open() connects and collects table names and an optional search envelope, and
 * setConstraints() may later replace the table list and filters with one query mode. read()
 * returns one row per call, or one table summary in metadata mode, from a result set kept open
 * across calls, and moves to the next table in tableList_ once a table is exhausted. readSchema()
 * takes names from that same shared list, one table per call. close() and abort() commit any
 * pending manual transaction before releasing the connection.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class TeradataReader implements IFMEReader {

	private final String readerTypeName_;
	private String dataset_ = "";
	private Connection teradataConnection_ = null;
	/**
	 * Queue of table names, or one SQL statement, still to be read; the head entry is the table
	 * currently being read, and read() and readSchema() both remove entries from the front.
	 */
	private List<String> tableList_ = new ArrayList<String>();
	private TeradataTableDefinition currentTable_ = null;
	/**
	 * Cursor kept open between read() calls so that each call returns the next row; its Statement
	 * is closed once the rows run out.
	 */
	private ResultSet readResult_ = null;
	private String whereClause_ = null;
	/**
	 * WKT polygon of the search rectangle, used in an ST_Intersects filter; null means no spatial
	 * filter.
	 */
	private String intersectEnvelope_ = null;
	private ArrayList<String> metadataList_ = null;
	private boolean setConstraintsSet_ = false;
	private boolean spatialReader_ = false;
	private boolean retrieveAllTableNames_ = false;
	/**
	 * One-shot flag: the next readSchema() call fills tableList_ from database metadata and then
	 * clears the flag.
	 */
	private boolean getFullTableListOnNextReadSchema_ = false;
	private String executeSQL_ = null;
	private boolean hasExecuteSQL_ = false;
	private boolean hasData_ = false;
	/**
	 * Timeout in seconds passed to every Statement via setQueryTimeout.
	 */
	private int queryTimeout_ = 30;
	private boolean useAutoCommit_ = true;
	private final IFMELogFile logFile_;
	private final IFMEMappingFile mappingFile_;
	private final IFMESession session_;
	private final IFMECoordSysManager coordSysMan_;
	
	public TeradataReader(final String readerTypeName, final IFMEMappingFile mappingFile, final IFMELogFile logFile, final IFMECoordSysManager coordSysMan, final IFMESession session) {
		super();
		readerTypeName_ = readerTypeName;
		session_ = session;
		mappingFile_ = mappingFile;
		logFile_ = logFile;
		coordSysMan_ = coordSysMan;
	}
	
	public void open(final ArrayList<String> datasetToks) throws Exception {
		dataset_ = datasetToks.get(0);
		// Spatial mode is chosen only by a case-insensitive match on the reader type name; in
		// table-listing mode it makes readSchema() skip tables that have no geometry column.
		spatialReader_ = readerTypeName_.toLowerCase().equals("com.elrolix.fme.teradata_spatial");
		queryTimeout_ = TeradataCommon.getKeywordInt(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);
		teradataConnection_ = TeradataCommon.openTeradataConnection(
			TeradataCommon.getConnectionInfo(mappingFile_), 
			dataset_, 
			false, 
			queryTimeout_, 
			logFile_);
		// A fresh connection uses auto-commit; setConstraints() switches it off only for the
		// SQL-execution mode.
		teradataConnection_.setAutoCommit(useAutoCommit_);
		logFile_.logMessageString("Teradata (JDBC): connection opened successfully", 0);
		ArrayList<String> envelopeStrings = null;
		
		try {
			// A missing keyword makes the fetch throw, which is treated the same as having no
			// envelope.
			envelopeStrings = mappingFile_.fetchStringArray("_SEARCH_ENVELOPE");
		} catch (final Exception exc) {
			envelopeStrings = null;
		}
		
		if (envelopeStrings != null) {
			try {
				// Tokens 1 to 4 are read as xmin, ymin, xmax, ymax. A list that is too short or
				// holds a non-number lands in the catch below and becomes an invalid-envelope
				// error.
				double xmin = Double.parseDouble(envelopeStrings.get(1));
				double ymin = Double.parseDouble(envelopeStrings.get(2));
				double xmax = Double.parseDouble(envelopeStrings.get(3));
				double ymax = Double.parseDouble(envelopeStrings.get(4));
				
				// An all-zero rectangle means no spatial filter, so intersectEnvelope_ stays null.
				if (xmin != 0.0 || ymin != 0.0 || xmax != 0.0 || ymax != 0.0) {
					double t;
					
					// Reversed corners are swapped so that min is not greater than max; for
					// example xmin 10 and xmax 2 become 2 and 10.
					if (xmin > xmax) {
						t = xmin;
						xmin = xmax;
						xmax = t;
					}
					
					if (ymin > ymax) {
						t = ymin;
						ymin = ymax;
						ymax = t;
					}

					// Format arguments are xmin, ymin, ymax, xmax, so the ring runs (xmin ymin,
					// xmin ymax, xmax ymax, xmax ymin) and closes at its start. Locale.ROOT keeps
					// a '.' decimal separator whatever the default locale is.
					intersectEnvelope_ = String.format(Locale.ROOT, "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))", xmin, ymin, ymax, xmax);
				}
			} catch (final Exception exc) {
				throw new Exception("Teradata (JDBC) Reader: Invalid search envelope provided (" + envelopeStrings.toString() + ")");
			}
		}
		
		// Table names come from the dataset tokens or the mapping file only when setConstraints()
		// has not already supplied them.
		if (setConstraintsSet_ == false) {
			if (datasetToks.size() > 1) {
				// Each token from index 1 is tested as a keyword whose value is the following
				// token, so the last token is never tested as a keyword.
				for (int i = 1; i + 1 < datasetToks.size(); i++) {
					// Once RETRIEVE_ALL_TABLE_NAMES YES has been seen, later +ID or IDs tokens are
					// ignored, because the full table list is fetched later in readSchemaHelper().
					if (retrieveAllTableNames_ == false && (datasetToks.get(i).equals("+ID") || datasetToks.get(i).equals("IDs"))) {
						tableList_.add(datasetToks.get(i + 1));
					}
					
					if (datasetToks.get(i).equals("RETRIEVE_ALL_TABLE_NAMES") && datasetToks.get(i + 1).equalsIgnoreCase("YES")) {
						retrieveAllTableNames_ = true;
						getFullTableListOnNextReadSchema_ = true;
						tableList_.clear();
					}
				}
			} else {
				// With no extra dataset tokens, the second token of each definition line is taken
				// as a table name.
				final Iterator<ArrayList<String>> lines = mappingFile_.fetchDefLines();
				
				while (lines.hasNext()) {
					final ArrayList<String> nextLine = lines.next();
					tableList_.add(nextLine.get(1));
				}
			}
		}
	}
	
	public void abort() throws Exception {
		if (readResult_ != null) {
			try {
				// By JDBC rules, closing the Statement also closes its result set, so the result
				// set is closed on its own only when it has no Statement.
				if (readResult_.getStatement() != null) {
					readResult_.getStatement().close();
				} else {
					readResult_.close();
				}
			} catch (final Exception e) {
				logFile_.logMessageString("Teradata (JDBC): abort failed. Provider error: " + e.getMessage(), 1);
			}
			readResult_ = null;
		}
		
		// abort() always ends by closing the connection, even when closing the cursor fails and is
		// only logged.
		close();
	}
	
	public void close() throws Exception {
		if (teradataConnection_ == null) return;
		
		try {
			try {
				// In manual-commit mode, pending work is committed before closing. The finally
				// block closes the connection and clears the field even if that commit throws.
				if (teradataConnection_.getAutoCommit() == false) {
					teradataConnection_.commit();
				}
			} finally {
				teradataConnection_.close();
				teradataConnection_ = null;
			}
		} catch (final Exception e) {
			throw new Exception("Teradata (JDBC): close connection failed. Provider error: " + e.getMessage(), e);
		}
	}
	
	public int id() {
        return 0;
    }
	
	/**
	 * Any feature the helper does not hand back, whether it returns null or throws, is disposed
	 * here, so the caller owns only a feature that is returned.
	 */
	public IFMEFeature read(final IFMEFeature feature) throws Exception {
		IFMEFeature retFeature = null;
		
		try {
			retFeature = readHelper(feature);
		} finally {
			if (retFeature != feature) {
				feature.dispose();
			}
		}
		
		return retFeature;
	}
	
	public IFMEFeature readHelper(final IFMEFeature feature) throws Exception {
		final String tableName;
		
		// A pending SQL statement from setConstraints() replaces the table list as its only entry
		// and is used up once.
		if (executeSQL_ != null) {
			tableList_.clear();
			tableList_.add(executeSQL_);
			executeSQL_ = null;
		}
		
		// Returning null tells the caller there are no more features.
		if (tableList_.size() == 0 && hasData_ == false) return null;
		
		// Metadata mode: each call describes the head table in a single feature, removes that
		// table, and never opens a cursor.
		if (metadataList_ != null) {
			final TeradataTableDefinition table = TeradataCommon.introspect(tableList_.get(0), dataset_, logFile_, teradataConnection_, false, hasExecuteSQL_, queryTimeout_);
			
			for (int mdi = 0; mdi < metadataList_.size(); mdi++) {
				final String attribute = metadataList_.get(mdi);
				
				if (attribute.equals("fme_contains_spatial_column")) {
					feature.setStringAttribute(attribute, table.getGeometryColumn() == null ? "no" : "yes");
				} else if (attribute.equals("fme_coordinate_system")) {
					final TeradataColumnDefinition column = table.getGeometryColumn();
					
					// An SRID of 0 means no coordinate system is reported. An EPSG authority gives
					// "EPSG:<code>", and any other authority has its WKT converted through the
					// coordinate system manager; a failure there is only logged.
					if (column != null && column.getSrid() != 0) {
						try {
							if (column.getAuthName() != null && column.getAuthName().equals("EPSG")) {
								feature.setStringAttribute(attribute, "EPSG:" + column.getAuthSrid());
							} else {
								feature.setStringAttribute(attribute, coordSysMan_.defineCoordSysFromOGCDef(column.getSrsWKT(), ""));
							}
						} catch (final Exception e) {
							logFile_.logMessageString("Teradata (JDBC): failed to set Spatial Reference System "+e.getMessage(), 1);
						}
					}
				} else if (attribute.equals("fme_num_entries")) {
					feature.setIntAttribute(attribute, getRowCount(table));
				} else if (attribute.equals("fme_extents")) {
					getExtentMetadata(table, feature);
				} else if (attribute.equals("fme_feature_identifier")) {
					getFeatureIdentifier(table, feature);
				} else if (attribute.equals("fme_geometry")) {
					// Index 0 is always fme_no_geom; the four geometry types are added only when
					// the table has a geometry column.
					feature.setStringAttribute("fme_geometry{0}", "fme_no_geom");
					
					if (table.getGeometryColumn() != null) {
						feature.setStringAttribute("fme_geometry{1}", "fme_point");
						feature.setStringAttribute("fme_geometry{2}", "fme_line");
						feature.setStringAttribute("fme_geometry{3}", "fme_area");
						feature.setStringAttribute("fme_geometry{4}", "fme_collection");
					}
				} else {
					throw new Exception("Teradata (JDBC): metadata error, invalid attribute name: " + attribute);
				}
			}
			
			feature.setFeatureType(table.getTableName());
			tableList_.remove(0);
			return feature;
		}
		
		if (readResult_ == null) {
			tableName = tableList_.get(0);
			
			// In SQL mode, a statement that does not start with SELECT is only executed and yields
			// no feature. Two specific SQL error codes are also treated as no result, and any
			// other SQL error is rethrown.
			if (hasExecuteSQL_ && !tableName.trim().toLowerCase().startsWith("select")) {
				try {
					try (Statement stmt = teradataConnection_.createStatement()) {
						stmt.setQueryTimeout(queryTimeout_);
						stmt.execute(tableName);
					} // End "try with resources" block
				} catch (final SQLException e) {
					final int errorCode = e.getErrorCode();
					if (errorCode == 3513 || errorCode == 3514) return null;
					throw new Exception("Teradata (JDBC): failed to execute query " + tableList_.get(0), e);
				} // End "try" block
				return null;
			}
			
			currentTable_ = TeradataCommon.introspect(tableName, dataset_, logFile_, teradataConnection_, false, hasExecuteSQL_, queryTimeout_);
			String sqlStatement;
			String geomColumnName = "";
			
			// In SQL mode, the introspected table name holds the SQL text itself, so it is run as
			// given.
			if (hasExecuteSQL_) {
				sqlStatement = currentTable_.getTableName();
			} else {
				sqlStatement = "SELECT ";
				
				// Both branches append the escaped name; the geometry column's name is also kept
				// for the spatial predicate below.
				for (final Iterator<TeradataColumnDefinition> iCol = currentTable_.getColumns().iterator(); iCol.hasNext();) {
					final TeradataColumnDefinition column = iCol.next();
					
					if (column.isGeometry()) {
						geomColumnName = column.escapeName();
						sqlStatement += geomColumnName;
					} else {
						sqlStatement += column.escapeName();
					}
					
					if (iCol.hasNext()) {
						sqlStatement += ", ";
					}
				}
				
				sqlStatement += " FROM " + currentTable_.escapeTableName();
				
				if (whereClause_ != null) {
					// The user's WHERE text is wrapped in parentheses so that an OR inside it
					// cannot escape the AND appended for the spatial filter.
					sqlStatement += " WHERE (" + whereClause_ + ")";
				}
				
				if (intersectEnvelope_ != null) {
					if (currentTable_.getGeometryColumn() == null) {
						throw new Exception("Teradata (JDBC): Spatial filtering is not valid on non-spatial object '%0'".replace("%0", currentTable_.getTableName()));
					}
					
					if (whereClause_ == null) {
						sqlStatement += " WHERE ";
					} else {
						sqlStatement += " AND ";
					}
					
					// Produces, for example, "<geom>.ST_Intersects(NEW
					// SYSUDTLIB.ST_Geometry('POLYGON(...)', <srid>)) = 1"; the SRID argument is
					// left out when it is 0.
					sqlStatement += geomColumnName + 
						".ST_Intersects(NEW SYSUDTLIB.ST_Geometry('" + intersectEnvelope_ + "'";
					
					final int srid = currentTable_.getGeometryColumn().getSrid();
					
					if (srid != 0) {
						sqlStatement += ", " + srid;
					}
					
					sqlStatement += ")) = 1";
				}
			}
			
			// This Statement stays open with readResult_ and is closed when the rows run out or in
			// abort(); only a failed executeQuery closes it here.
			final Statement statement = teradataConnection_.createStatement();
			try {
				statement.setQueryTimeout(queryTimeout_);
				readResult_ = statement.executeQuery(sqlStatement);
			} catch (final Exception e) {
				statement.close();
				throw e;
			}
		}
		
		if (readResult_.next()) {
			// Each column's two-letter type code selects how its value is fetched and typed on the
			// feature. SQL NULLs become typed null attributes, except for geometry, which is
			// simply not set.
			for (final TeradataColumnDefinition column : currentTable_.getColumns()) {
				final String columnName = column.getName();
				final String dataType = column.getType();
				
				if (dataType.equals("CO")) {
					final Clob data = readResult_.getClob(columnName);
					
					if (data == null) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_ENCODED_STRING);
					} else {
						try {
							String value = null;
							
							try (final Reader reader = data.getCharacterStream()) {
								// The buffer is sized from the CLOB's length in characters;
								// reading loops because one read may return fewer characters than
								// were asked for.
								final char[] cbuf = new char[(int)data.length()];
								int off = 0;
								int n;
								while (off < cbuf.length && (n = reader.read(cbuf, off, cbuf.length - off)) > 0) off += n;
								value = new String(cbuf, 0, off);
							}
							
							feature.setStringAttribute(columnName, value);
						} finally {
							// free() runs even if reading fails, releasing the CLOB's resources on
							// the driver side.
							data.free();
						}
					}
				} else if (dataType.equals("CF") || dataType.equals("CV")) {
					String stringData = readResult_.getString(columnName);
					
					if (readResult_.wasNull()) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_ENCODED_STRING);
					} else {
						if (dataType.equals("CF")) {
							// Fixed-width CHAR values lose their trailing blank padding, so "AB
							// " becomes "AB"; VARCHAR values are kept as they are.
							stringData = stringData.replaceAll(" +$", "");
						}
						
						feature.setStringAttribute(columnName, stringData);
					}
				} else if (dataType.equals("BF") || dataType.equals("BV") || dataType.equals("BO")) {
					final byte[] data = readResult_.getBytes(columnName);
					
					if (readResult_.wasNull()) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_ENCODED_STRING);
					} else {
						feature.setByteArrayAttribute(columnName, data);
					}
				} else if (column.isGeometry()) {
					String geomText = readResult_.getString(columnName);
					
					if (readResult_.wasNull() == false) {
						// When getString returns text containing "Clob" instead of WKT, the value
						// is fetched again as a CLOB and read in full.
						if (geomText.contains("Clob")) {
							final Clob wkt = readResult_.getClob(columnName);
							
							try {
								final char[] cbuf = new char[(int)wkt.length()];
								int off = 0;
								
								try (final Reader reader = wkt.getCharacterStream()) {
									int n;
									while (off < cbuf.length && (n = reader.read(cbuf, off, cbuf.length - off)) > 0) off += n;
								}
								
								geomText = new String(cbuf, 0, off);
							} finally {
								wkt.free();
							}
						}
						
						// The flag attribute exists only while the WKT is imported and is removed
						// afterwards, so it never appears on the output feature.
						feature.setStringAttribute("_ogc_do_not_simplify_single_item_collections_", "TRUE");
						feature.importGeometryFromOGCWKT(geomText);
						feature.removeAttribute("_ogc_do_not_simplify_single_item_collections_");
					}
					
					// The coordinate system is set from the column definition even when this row's
					// geometry is NULL. EPSG authorities give "EPSG:<code>", a non-empty SRS WKT
					// is converted, and otherwise none is set.
					final TeradataColumnDefinition geomColumn = currentTable_.getGeometryColumn();
					
					if (geomColumn.getAuthName() != null &&
						geomColumn.getAuthName().equals("EPSG")) {
						feature.setCoordSys("EPSG:" + currentTable_.getGeometryColumn().getAuthSrid());
					} else if (geomColumn.getSrsWKT() != null &&
						!geomColumn.getSrsWKT().equals("")) {
						feature.setCoordSys(coordSysMan_.defineCoordSysFromOGCDef(geomColumn.getSrsWKT(), ""));
					}
				} else if (dataType.equals("I") || dataType.equals("I2") ||
					dataType.equals("I1") || dataType.equals("I8")) {
					// All four integer widths are read as long and stored as 64-bit attributes.
					final long value = readResult_.getLong(columnName);
					
					if (readResult_.wasNull()) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_INT64);
					} else {
						feature.setLongAttribute(columnName, value);
					}
				} else if (dataType.equals("F") || dataType.equals("D")) {
					final double value = readResult_.getDouble(columnName);
					
					if (readResult_.wasNull()) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_REAL64);
					} else {
						feature.setDoubleAttribute(columnName, value);
					}
				} else if (dataType.equals("DA")) {
					final Date value = readResult_.getDate(columnName);
					
					if (readResult_.wasNull()) {
						feature.setAttributeNullWithType(columnName, IFMEFeature.FME_ATTR_ENCODED_STRING);
					} else {
						// Calendar months start at zero, hence the +1: a date in the first month
						// of a year comes out as YYYY01DD. The Calendar uses the default time
						// zone.
						final Calendar cal = Calendar.getInstance();
						cal.setTime(value);
						feature.setStringAttribute(columnName, 
							String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
					}
				} else {
					// An unrecognised type code is logged and that column is left off the feature;
					// the row is still returned.
					logFile_.logMessageString("Teradata (JDBC): invalid attribute type " + dataType + ", " + currentTable_.getTableName() + "." + columnName, 1);
				}
			}
			
			feature.setFeatureType(currentTable_.getTableName());
			return feature;
		} else {
			// Rows are exhausted: drop the finished table, release the cursor and its Statement,
			// then recurse to read the next table. Recursion stops when the list is empty and the
			// guard above returns null.
			if (tableList_.size() > 0) {
				tableList_.remove(0);
			}
			
			if (readResult_.getStatement() != null) {
				readResult_.getStatement().close();
			} else {
				readResult_.close();
			}
			
			readResult_ = null;
			currentTable_ = null;
			hasData_ = false;
			return readHelper(feature);
		}
	}
	
	public IFMEFeature readSchema(final IFMEFeature schemaFeature) throws Exception {
		IFMEFeature retFeature = null;
		
		try {
			retFeature = readSchemaHelper(schemaFeature);
		} catch (final Exception e) {
			// In table-listing mode, the full stack trace is logged before the exception is
			// rethrown.
			if (retrieveAllTableNames_) {
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				logFile_.logMessageString(sw.toString(), 2);
			}
			
			throw e;
		} finally {
			if (retFeature != schemaFeature) {
				schemaFeature.dispose();
			}
		}
		
		return retFeature;
	}
	
	public IFMEFeature readSchemaHelper(final IFMEFeature schemaFeature) throws Exception {
		// The same feature object is reused for each table, so earlier attributes are cleared
		// first.
		schemaFeature.resetFeature();
		
		if (getFullTableListOnNextReadSchema_) {
			getFullTableListOnNextReadSchema_ = false;
			
			// The dataset is used as a JDBC schema pattern, where '_' and '%' are wildcards;
			// escaping them makes a name such as A_B match only itself. Only tables and views are
			// listed.
			try (final ResultSet tables = teradataConnection_.getMetaData().getTables(null, 
				dataset_
					.replace("_", teradataConnection_.getMetaData().getSearchStringEscape() + "_")
					.replace("%", teradataConnection_.getMetaData().getSearchStringEscape() + "%"),
				null,
				new String[] { "TABLE", "VIEW" })
			) {
				while (tables.next()) {
					// Column 3 of the getTables result is TABLE_NAME.
					tableList_.add(tables.getString(3));
				}
			}
		}
		
		if (tableList_.size() == 0) return null;
		// Each call takes the next table off the shared list, so a schema read consumes names that
		// read() would otherwise use.
		final String tableName = tableList_.remove(0);
		Iterator<TeradataColumnDefinition> columns;
		boolean isSpatial = false;
		
		try {
			schemaFeature.setFeatureType(tableName);
			columns = TeradataCommon.introspect(tableName, dataset_, logFile_, teradataConnection_, false, hasExecuteSQL_, queryTimeout_).getColumns().iterator();
			
			// In table-listing mode, only the feature type name is filled in; geometry types and
			// attributes are added only for a full schema read.
			if (retrieveAllTableNames_ == false) {
				schemaFeature.setStringAttribute("fme_geometry{0}", "teradata_none");
			}
			
			while (columns.hasNext()) {
				final TeradataColumnDefinition column = columns.next();
				final String dataType = column.getColumnType();
				final String columnName = column.getName();
				
				if (column.isGeometry()) {
					if (retrieveAllTableNames_ == false) {
						schemaFeature.setStringAttribute("fme_geometry{1}", "teradata_point");
						schemaFeature.setStringAttribute("fme_geometry{2}", "teradata_line");
						schemaFeature.setStringAttribute("fme_geometry{3}", "teradata_polygon");
						schemaFeature.setStringAttribute("fme_geometry{4}", "teradata_multipoint");
						schemaFeature.setStringAttribute("fme_geometry{5}", "teradata_multiline");
						schemaFeature.setStringAttribute("fme_geometry{6}", "teradata_multipolygon");
						schemaFeature.setStringAttribute("fme_geometry{7}", "teradata_collection");
					}
					
					isSpatial = true;
				} else if (dataType != null) {
					if (retrieveAllTableNames_ == false) {
						schemaFeature.setSequencedAttribute(columnName, dataType);
					}
				} else if (retrieveAllTableNames_ == false) {
					logFile_.logMessageString("Teradata (JDBC): readSchema encountered invalid column '" + columnName + "'", 1);
				}
			}
		} catch (final Exception e) {
			// While listing all tables, a table whose introspection fails is logged and skipped by
			// recursing to the next table; otherwise the error goes to the caller.
			if (retrieveAllTableNames_) {
				logFile_.logMessageString(
					"Teradata (JDBC) Reader: Failed to read schema for '%0'.  Skipping table and continuing".replace("%0", tableName), 1);
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				logFile_.logMessageString(sw.toString(), 1);
			} else throw e;
			
			return readSchemaHelper(schemaFeature);
		}
		
		// A spatial reader listing all tables skips tables that have no geometry column by moving
		// straight on to the next one.
		if (isSpatial == false && spatialReader_ && retrieveAllTableNames_) {
			return readSchemaHelper(schemaFeature);
		}
		
		return schemaFeature;
	}
	
	public boolean spatialEnabled() throws Exception {
		return true;
	}
	
	/**
	 * Fills toks with name/value pairs describing each search type and its parameters. "*" asks
	 * for every group, and the result is true when at least one group matched.
	 */
	public boolean getProperties(final String propToken, final ArrayList<String> toks) throws Exception {
		toks.clear();
		boolean retBool = false;
		
		if (propToken.equals("fme_search_type") || propToken.equals("*")) {
			toks.add("fme_search_type");
			toks.add("fme_all_features");
			toks.add("fme_search_type");
			toks.add("fme_envelope_intersects");
			toks.add("fme_search_type");
			toks.add("fme_metadata");
			toks.add("fme_search_type");
			toks.add("fme_execute_sql");
			toks.add("fme_search_type");
			toks.add("fme_db_join");
			retBool = true;
		}

		if (propToken.equals("fme_all_features") || propToken.equals("*")) {
			toks.add("fme_all_features");
			toks.add("fme_feature_type");
			toks.add("fme_all_features");
			toks.add("fme_where");
			retBool = true;
		}

		if (propToken.equals("fme_envelope_intersects") || propToken.equals("*")) {
			toks.add("fme_envelope_intersects");
			toks.add("fme_feature_type");
			toks.add("fme_envelope_intersects");
			toks.add("fme_where");
			retBool = true;
		}

		if (propToken.equals("fme_metadata") || propToken.equals("*")) {
			toks.add("fme_metadata");
			toks.add("fme_geometry");
			toks.add("fme_metadata");
			toks.add("fme_contains_spatial_column");
			toks.add("fme_metadata");
			toks.add("fme_feature_identifier");
			toks.add("fme_metadata");
			toks.add("fme_feature_type");
			toks.add("fme_metadata");
			toks.add("fme_num_entries");
			toks.add("fme_metadata");
			toks.add("fme_coordinate_system");
			toks.add("fme_metadata");
			toks.add("fme_extents");
			retBool = true;
		}
		
		if (propToken.equals("fme_execute_sql") || propToken.equals("*")) {
			toks.add("fme_execute_sql");
			toks.add("fme_sql_statement");
			retBool = true;
		}

		if (propToken.equals("fme_db_join") || propToken.equals("*")) {
			toks.add("fme_db_join");
			toks.add("fme_feature_type");
			toks.add("fme_db_join");
			toks.add("fme_select_columns");
			toks.add("fme_db_join");
			toks.add("fme_key_columns");
			toks.add("fme_db_join");
			toks.add("fme_key_values");
			retBool = true;
		}
		
		return retBool;
	}
	
	/**
	 * Restores the unconstrained state: closes the open cursor, clears all filters, modes and
	 * queued tables, and sets auto-commit back on as the wanted setting.
	 */
	public void resetConstraints() throws Exception {
		try {
			if (readResult_ != null) {
				readResult_.close();
			}
		} catch (final Exception e) {
			logFile_.logMessageString("Teradata (JDBC): constraint error: " + e.getMessage(), 1);
		}
		
		readResult_ = null;
		currentTable_ = null;
		whereClause_ = null;
		intersectEnvelope_ = null;
		metadataList_ = null;
		tableList_.clear();
		executeSQL_ = null;
		hasExecuteSQL_ = false;
		useAutoCommit_ = true;
	}
	
	public void setConstraints(final IFMEFeature constraintFeature) throws Exception {
		String searchType;
		// Every call starts from a reset, so constraints from an earlier call never carry over.
		// The flag set next stops open() from loading table names itself.
		resetConstraints();
		setConstraintsSet_ = true;
		searchType = constraintFeature.getStringAttribute("fme_search_type");
		
		if (searchType.equals("fme_all_features")) {
			tableList_ = constraintFeature.getListAttribute("fme_feature_type");
			
			try {
				// A missing fme_where attribute throws and is ignored; an empty one also leaves no
				// WHERE clause.
				final String whereText = constraintFeature.getStringAttribute("fme_where");
				
				if (whereText.length() > 0) {
					whereClause_ = whereText;
				}
			} catch (final Exception e) {
			}
		} else if (searchType.equals("fme_envelope_intersects")) {
			tableList_ = constraintFeature.getListAttribute("fme_feature_type");
			
			try {
				final String whereText = constraintFeature.getStringAttribute("fme_where");
				
				if (whereText.length() > 0) {
					whereClause_ = whereText;
				}
			} catch (final Exception e) {
			}
			
			if (constraintFeature.getGeometry() != null) {
				// Temporary points receive the constraint geometry's bounding box and are disposed
				// in the finally block even if bounds() throws.
				final IFMEPoint min = session_.getGeometryTools().createPoint();
				final IFMEPoint max = session_.getGeometryTools().createPoint();
				
				try {
					constraintFeature.getGeometry().bounds(min, max);
					intersectEnvelope_ = String.format(Locale.ROOT, "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))", min.getX(), min.getY(), max.getY(), max.getX());
				} finally {
					min.dispose();
					max.dispose();
				}
			} else {
				// Without a geometry, the read goes ahead with no spatial filter after logging the
				// problem.
				logFile_.logMessageString("Teradata (JDBC): constraint error: invalid envelope", 1);
			}
		} else if (searchType.equals("fme_metadata")) {
			tableList_ = constraintFeature.getListAttribute("fme_feature_type");
			metadataList_ = new ArrayList<String>();
			final ArrayList<String> toks = new ArrayList<String>();
			constraintFeature.getAllAttributeNames(toks);
			
			// Only the six recognised metadata names are taken from the constraint feature's
			// attribute names.
			for (int i = 0; i < toks.size(); i++) {
				final String mdval = toks.get(i);
				
				if (
					mdval.equals("fme_geometry") ||
					mdval.equals("fme_num_entries") ||
					mdval.equals("fme_feature_identifier") ||
					mdval.equals("fme_coordinate_system") ||	
					mdval.equals("fme_contains_spatial_column") ||
					mdval.equals("fme_extents")) {
					metadataList_.add(mdval);
				}
			}
			
			// When none of the names are requested, all six are produced.
			if (metadataList_.size() == 0) {
				metadataList_.add("fme_extents");
				metadataList_.add("fme_geometry");
				metadataList_.add("fme_num_entries");
				metadataList_.add("fme_feature_identifier");
				metadataList_.add("fme_coordinate_system");
				metadataList_.add("fme_contains_spatial_column");
			}
		} else if (searchType.equals("fme_execute_sql")) {
			executeSQL_ = constraintFeature.getStringAttribute("fme_sql_statement");
			hasExecuteSQL_ = true;
			// SQL execution runs with auto-commit off, so its changes are committed when the
			// connection closes or when a later constraint turns auto-commit back on.
			useAutoCommit_ = false;
		} else if (searchType.equals("fme_db_join")) {
			final String tableName = constraintFeature.getStringAttribute("fme_feature_type{0}");
			// Builds SELECT <columns or *> FROM <table> WHERE k1 = 'v1' AND k2 = 'v2' ..., with
			// each identifier escaped and quoted and each value escaped as a string literal. The
			// value at index i is paired with the key column at index i.
			String sql = "SELECT ";
			final List<String> selectColumns = constraintFeature.getListAttribute("fme_select_columns");
			
			if (selectColumns.size() == 0) {
				sql += "*";
			} else {
				for (int i = 0; i < selectColumns.size(); i++) {
					if (i > 0) {
						sql += ",";
					}
					
					sql += TeradataCommon.escapeAndQuoteIdentifier(selectColumns.get(i));
				}
			}
			
			sql += " FROM " + TeradataCommon.escapeAndQuoteIdentifier(tableName);
			sql += " WHERE ";
			final List<String> keyColumns = constraintFeature.getListAttribute("fme_key_columns");
			final List<String> keyValues = constraintFeature.getListAttribute("fme_key_values");
			
			for (int i = 0; i < keyColumns.size(); i++) {
				if (i > 0) {
					sql += " AND ";
				}
				
				sql += TeradataCommon.escapeAndQuoteIdentifier(keyColumns.get(i)) + " = ";
				sql += "'" + TeradataCommon.escapeStringLiteral(keyValues.get(i)) + "'";
			}
			
			// The join query is run through the SQL-execution path but keeps auto-commit on.
			executeSQL_ = sql;
			hasExecuteSQL_ = true;
		} else {
			logFile_.logMessageString("setConstraints() error: the attribute 'fme_search_type' was set to the invalid/unsupported value '" + searchType + "'", 2);
		}

		// Auto-commit is changed only when it differs from the wanted setting. Going from manual
		// to automatic commits pending work first.
		if (teradataConnection_ != null) {
			final boolean connectionAutoCommit = teradataConnection_.getAutoCommit();
			
			if (useAutoCommit_ != connectionAutoCommit) {
				if (useAutoCommit_ && !connectionAutoCommit) {
					teradataConnection_.commit();
				}

				teradataConnection_.setAutoCommit(useAutoCommit_);
			}
		}
	}
	
	/**
	 * Returns the table's COUNT(*), or 0 after logging when the query fails or returns no row.
	 */
	private int getRowCount(final TeradataTableDefinition table) {
		int rowCount = 0;
		
		try {
			final String sql = "SELECT COUNT(*) FROM " + table.escapedQuotedQualifiedTablename();
			
			try (Statement stmt = teradataConnection_.createStatement()) {
				stmt.setQueryTimeout(queryTimeout_);
				
				try (ResultSet rset = stmt.executeQuery(sql)) {
					if (rset.next()) {
						rowCount = rset.getInt(1);
					} else {
						logFile_.logMessageString("Teradata (JDBC): row count failed", 2);
					}
				} // End "try with resources" block
			} // End "try with resources" block
		} catch (final Exception e) {
			logFile_.logMessageString("Teradata (JDBC): row count failed Provider error: " + e.getMessage(), 2);
		} // End "try" block
		
		return rowCount;
	}
	
	/**
	 * Sets the extent attributes and a closed five-point rectangle from the aggregated bounding
	 * boxes of all geometries. A table with no geometry column gets nothing, and any NULL
	 * aggregate, such as from an empty table, leaves the feature unchanged.
	 */
	private void getExtentMetadata(final TeradataTableDefinition table, final IFMEFeature feature) throws Exception {
		if (table.getGeometryColumn() == null) {
			return;
		}
		
		final String geomCol = table.getGeometryColumn().escapeName();
		
		final String sql = String.format("SELECT MIN(%s.ST_Mbr().xmin()), MIN(%s.ST_Mbr().ymin()), MAX(%s.ST_Mbr().xmax()), MAX(%s.ST_Mbr().ymax()) FROM %s",
			geomCol,
			geomCol,
			geomCol,
			geomCol,
			table.escapedQuotedQualifiedTablename());
		
		try (Statement stmt = teradataConnection_.createStatement()) {
			stmt.setQueryTimeout(queryTimeout_);
			
			try (ResultSet rset = stmt.executeQuery(sql)) {
				if (rset.next()) {
					final double minx = rset.getDouble(1);
					if (rset.wasNull()) return;
		
					final double miny = rset.getDouble(2);
					if (rset.wasNull()) return;
					
					final double maxx = rset.getDouble(3);
					if (rset.wasNull()) return;
		
					final double maxy = rset.getDouble(4);
					if (rset.wasNull()) return;
		
					feature.setDoubleAttribute("fme_min_x", minx);
					feature.setDoubleAttribute("fme_min_y", miny);
					feature.setDoubleAttribute("fme_max_x", maxx);
					feature.setDoubleAttribute("fme_max_y", maxy);
		
					// The ring ends on its first corner, (minx, miny), which closes it.
					feature.add2DCoordinate(minx, miny);
					feature.add2DCoordinate(minx, maxy);
					feature.add2DCoordinate(maxx, maxy);
					feature.add2DCoordinate(maxx, miny);
					feature.add2DCoordinate(minx, miny);
				} // End "if" block
			} // End "try with resources" block
		} // End "try with resources" block
	}
	
	/**
	 * Reports the name of the first best-row-identifier column of INTEGER or SMALLINT type as
	 * fme_feature_identifier; with no such column, nothing is set. A failed metadata query is
	 * logged and skipped.
	 */
	private void getFeatureIdentifier(final TeradataTableDefinition table, final IFMEFeature feature) throws Exception {
		final ResultSet rset;
		
		try {
			rset = teradataConnection_.getMetaData().getBestRowIdentifier(null, table.getDatasetName(), table.getTableName(), DatabaseMetaData.bestRowSession, false);
		} catch (final SQLException e) {
			logFile_.logMessageString("Teradata (JDBC) Writer: Feature identifier query failed.  Provider error: " + e.getMessage(), 1);
			return;
		}
		
		try {
			while (rset.next()) {
				// Column 3 is the SQL data type; only INTEGER (4) and SMALLINT (5) columns qualify
				final int pkType = rset.getInt(3);
				
				if (pkType == Types.INTEGER ||
					pkType == Types.SMALLINT) {
					// Column 2 of the getBestRowIdentifier result is COLUMN_NAME.
					feature.setStringAttribute("fme_feature_identifier", rset.getString(2));
					break;
				}
			}
		} finally {
			rset.close();
		}
	}
}
