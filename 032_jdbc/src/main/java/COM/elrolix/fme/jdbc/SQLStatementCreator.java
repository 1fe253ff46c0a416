/*
 * Builds the SQL text a JDBC writer runs for one feature type: DROP, CREATE, INSERT, UPDATE plus
 * WHERE clause, and DELETE. Quoting, column types, constraints and geometry expressions come from
 * the backend helper. The insert, update and match-columns methods append one column name to the
 * caller's bindVars list per bound value, in the order of their SQL text. When UPDATE text and a
 * WHERE clause are combined, the list must therefore be filled in the order the two parts are
 * joined.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SQLStatementCreator
{
	private final JdbcBackendHelper backendHelper_;
	private final JdbcLogger logger_;
	private final IFMESession session_;

	private static final Joiner COMMA_JOINER = Joiner.on(", ");

	public SQLStatementCreator(JdbcBackendHelper backendHelper, JdbcLogger logger, IFMESession session)
	{
		backendHelper_ = backendHelper;
		logger_ = logger;
		session_ = session;
	}

	public String getDropStatement(WriterFeatureType writerFeatureType) throws SQLException
	{
		return new StringBuilder().append("DROP TABLE ")
				.append(JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_)).toString();
	}

	/**
	 * Columns come from the definition lines, typed by the backend with the sample feature
	 * available. Generated geometry columns are added only if the backend supports spatial writing
	 * and no definition column is already spatial. Table constraints follow the closing
	 * parenthesis.
	 */
	public String getCreateStatement(WriterFeatureType writerFeatureType, IFMEFeature sampleFeature) throws Exception
	{
		StringBuilder ddl_create = new StringBuilder();
		// One flag governs the ", " separator across both loops, so geometry columns join the same
		// list without a stray comma.
		boolean first_item = true;
		boolean need_spatial_columns = true;

		ddl_create.append(backendHelper_.createTablePrefix(writerFeatureType));
		ddl_create.append(' ');
		ddl_create.append(JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_));
		ddl_create.append(" (");
		for( WriterFeatureType.DefLineColumn column : writerFeatureType.getDefLineColumns_() )
		{
			if( !first_item )
			{
				ddl_create.append(", ");
			}
			ddl_create.append(backendHelper_.escapeAndQuoteIdentifier(column.getName_()));
			ddl_create.append(' ');
			String specializeCreateTableType = backendHelper_.specializeCreateTableType(column.getName_(), column.getType_(), sampleFeature);
			ddl_create.append(specializeCreateTableType);
			if( column.getIndexType_() != null )
			{
				ddl_create.append(backendHelper_.getColumnConstraints(column.getIndexType_()));
			}

			first_item = false;
			if( backendHelper_.columnIsSpatial(column.getType_()) )
			{
				need_spatial_columns = false;
			}
		}

		if( backendHelper_.isSpatialWritingSupported() && need_spatial_columns )
		{
			for( String col : geomEntriesForCreate(sampleFeature) )
			{
				if( !first_item )
				{
					ddl_create.append(", ");
				}
				ddl_create.append(col);
				first_item = false;
			}
		}

		ddl_create.append(")");

		ddl_create.append(backendHelper_.getTableConstraints(writerFeatureType.getDefLineColumns_()));

		return ddl_create.toString();
	}

	/**
	 * A multi-geometry aggregate yields one column per part, named after the part and typed with
	 * its Coordsys attribute. Anything else yields one column named after the geometry, or GEOM if
	 * it is null or unnamed, using the feature's coordinate system.
	 */
	private ArrayList<String> geomEntriesForCreate(IFMEFeature sampleFeature) throws Exception
	{
		ArrayList<String> geomColumns = new ArrayList<String>();
		IFMEGeometry geometry = sampleFeature.getGeometry();
		if( geometry instanceof IFMEAggregate && ((IFMEAggregate)geometry).getMultipleGeometryFlag() )
		{
			IFMEAggregate aggregateGeom = (IFMEAggregate)geometry;
			for( int i = 0; i < aggregateGeom.numParts(); i++ )
			{
				IFMEGeometry geom = aggregateGeom.getPartAt(i);
				String srsName = "";
				try
				{
					srsName = geom.getAttributeString("Coordsys");
				}
				catch( FMEException ex )
				{
					// keep the empty coordinate system
				}

				String geomName = geom.getName();
				// An unnamed part cannot become a column, so the message is logged and creation
				// aborts.
				if( geomName.isEmpty() )
				{
					logger_.logMessage(930041, 2);
					throw new Exception();
				}
				geomColumns.add(backendHelper_.createEntryForGeomCol(geomName, srsName));
			}
		}
		else
		{
			String geomColumnName;
			if( geometry == null )
			{
				geomColumnName = "GEOM";
			}
			else
			{
				geomColumnName = StringUtils.defaultIfEmpty(geometry.getName(), "GEOM");
			}
			geomColumns.add(backendHelper_.createEntryForGeomCol(geomColumnName, sampleFeature.getCoordSys()));
		}

		return geomColumns;
	}

	/**
	 * Each column gets "?" or, if spatial, the backend's geometry expression, and its name is
	 * added to bindVars in the same order. For example, a and spatial g give INSERT INTO t (a, g)
	 * VALUES (?, expr) with bindVars [a, g].
	 */
	public String getInsertStatement(WriterFeatureType writerFeatureType, List<ColumnMetadata> columns, List<String> bindVars) throws Exception
	{
		String sql_insert_template;
		String sql_table_name = JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_);
		List<String> columnNames = new ArrayList<>();
		List<String> insertionTokens = new ArrayList<>();

		for( ColumnMetadata col : columns )
		{
			columnNames.add(backendHelper_.escapeAndQuoteIdentifier(col.getName_()));
			bindVars.add(col.getName_());
			if( col.isSpatial_() )
			{
				// spatial columns use the backend's geometry construction expression
				String geometryCreationCommand = backendHelper_.getGeometryCreationCommand();

				insertionTokens.add(geometryCreationCommand);
			}
			else
			{
				insertionTokens.add("?");
			}
		}

		// Both lists grow together, so this fires exactly when columns is empty.
		if( columnNames.isEmpty() || insertionTokens.isEmpty() )
		{
			throw new NoUpdateColumnsFoundException();
		}

		sql_insert_template =
				"INSERT INTO " + sql_table_name +
				" (" + COMMA_JOINER.join(columnNames) + ")" +
				" VALUES (" + COMMA_JOINER.join(insertionTokens) + ")";

		return sql_insert_template;
	}

	/**
	 * Spatial columns are set only when updateSpatialCols_ is on. Other columns are set only if
	 * the feature has the attribute and, under MATCH_COLUMNS, the column is not a match column,
	 * since match columns are bound in the WHERE clause.
	 */
	public String getUpdateStatement(WriterFeatureType writerFeatureType, IFMEFeature iFeature, List<ColumnMetadata> listColumnMetadata, ArrayList<String> bindVars) throws Exception
	{
		List<String> assignations = new ArrayList<>();
		for( ColumnMetadata column : listColumnMetadata )
		{
			String columnName = column.getName_();
			if( column.isSpatial_() )
			{
				if( !writerFeatureType.updateSpatialCols_ )
				{
					continue;
				}
				String geometryCreationCommand = backendHelper_.getGeometryCreationCommand();
				assignations.add(backendHelper_.escapeAndQuoteIdentifier(columnName) + " = " + geometryCreationCommand);
				bindVars.add(columnName);
			}
			else
			{
				if( !iFeature.attributeExists(columnName) ||
						(writerFeatureType.selectionMethod_ == WriterFeatureType.SelectionMethod.MATCH_COLUMNS && Arrays.asList(writerFeatureType.matchColumns_).contains(columnName)) )
				{
					continue;
				}
				assignations.add(backendHelper_.escapeAndQuoteIdentifier(columnName) + " = ?");
				bindVars.add(columnName);
			}
		}

		if( assignations.isEmpty() )
		{
			throw new SQLStatementCreator.NoUpdateColumnsFoundException();
		}

		return new StringBuilder()
			.append("UPDATE ").append(JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_))
			.append(" SET ").append(COMMA_JOINER.join(assignations)).toString();
	}

	/**
	 * The leading space lets the result be appended straight after statement text; only
	 * MATCH_COLUMNS adds to bindVars, and any other selection method throws.
	 */
	public String getWhereClause(WriterFeatureType writerFeatureType, IFMEFeature iFeature, ArrayList<String> bindVars) throws Exception
	{
		switch( writerFeatureType.selectionMethod_ )
		{
			case BUILDER:
				return new StringBuilder()
						.append(" WHERE ")
						.append(getBuilderWhereClause(writerFeatureType, iFeature))
						.toString();
			case MATCH_COLUMNS:
				return new StringBuilder()
						.append(" WHERE ")
						.append(getMatchColumnsWhereClause(writerFeatureType, iFeature, bindVars))
						.toString();
			default:
				throw new Exception("JDBC Writer: Selection Method '%0' not supported".replace("%0",
						String.valueOf(writerFeatureType.selectionMethod_)));
		}
	}

	/**
	 * Evaluates the builder expression on the feature and strips a leading WHERE keyword, ignoring
	 * case, so it is not doubled. An empty builder clause or an evaluation error is logged and
	 * fails the translation.
	 */
	private String getBuilderWhereClause(WriterFeatureType writerFeatureType, IFMEFeature iFeature) throws Exception
	{
		if( writerFeatureType.whereBuilderClause_.length() == 0 )
		{
			logger_.logMessage(930016, 2);
			throw new TranslationFailureException();
		}

		String template = new StringBuilder()
				.append("@EvaluateExpression(UTF16,")
				.append(writerFeatureType.whereBuilderClause_)
				.append(",JdbcWhereClauseFetcher)")
				.toString();
		String whereClause;

		try
		{
			whereClause = iFeature.performFunction(template);
		}
		catch( Exception ex )
		{
			logger_.logMessage(930017, 2,
					session_.decodeFromFMEParsableText(
							writerFeatureType.whereBuilderClause_), ex.getMessage());
			logger_.logFeature(iFeature, 2, 1000);
			throw new TranslationFailureException();
		}

		whereClause = whereClause.trim();

		// For example, "where a = 1" becomes "a = 1", "WHERE(a = 1)" becomes "(a = 1)", and
		// "WHEREVER" is left alone.
		if( whereClause.toUpperCase().startsWith("WHERE ") )
		{
			whereClause = whereClause.substring("WHERE ".length()).trim();
		}
		else if( whereClause.toUpperCase().startsWith("WHERE(") )
		{
			// keep the opening parenthesis
			whereClause = whereClause.substring("WHERE".length()).trim();
		}

		if( whereClause.length() == 0 )
		{
			throw new Exception("WHERE template evaluated to an empty string");
		}

		return whereClause;
	}

	/**
	 * Produces "c1 = ? AND c2 = ?". A missing or null match attribute throws, since comparing with
	 * NULL matches no rows.
	 */
	private String getMatchColumnsWhereClause(WriterFeatureType writerFeatureType, IFMEFeature iFeature, ArrayList<String> bindVars) throws Exception
	{
		final Joiner JOINER = Joiner.on(" AND ");
		List<String> assignations = new ArrayList<>();

		for( String column : writerFeatureType.matchColumns_ )
		{
			assignations.add(backendHelper_.escapeAndQuoteIdentifier(column) + " = ?");
			bindVars.add(column);
			if( iFeature.getAttributeNullMissingAndType(column).isMissingOrNull() )
			{
				throw new Exception(String.format("Match attribute '%s' is missing or null", column));
			}
		}
		return JOINER.join(assignations);
	}

	/**
	 * No condition is added, so on its own this deletes every row.
	 */
	public String getDeleteStatement(WriterFeatureType writerFeatureType) throws SQLException
	{
		StringBuilder sql_delete = new StringBuilder();
		sql_delete.append("DELETE FROM ");
		sql_delete.append(JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_));
		return sql_delete.toString();
	}

	/**
	 * Being a non-static inner class, it needs an enclosing SQLStatementCreator to be created, and
	 * it carries no message.
	 */
	public class NoUpdateColumnsFoundException extends Exception
	{
		private static final long serialVersionUID = 2018022100L;
	}

}
