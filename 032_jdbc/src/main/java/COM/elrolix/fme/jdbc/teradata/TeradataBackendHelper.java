/*
 * Adapts the generic JDBC backend to Teradata for reading and for schema handling. It maps driver
 * column types to metafile type strings, recognises ST_GEOMETRY columns, and builds the Teradata
 * SQL for geometry selects, envelope filters, extents queries and table constraints. Reading a
 * geometry depends on a column pairing: spatialColumnSelect emits each geometry column followed by
 * its ".ST_SRID()" expression. readSpatialAttribute then reads the WKT CLOB at one index, and
 * getSrid checks and reads the SRID from the next. The connection URL and properties come from the
 * injected settings builder, while the result-set reader and feature binder are fixed Teradata
 * instances handed to the base class.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.FMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.common.base.Joiner;
import com.google.common.io.CharStreams;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class TeradataBackendHelper extends JdbcBackendHelper {
	/**
	 * SRID used when no coordinate system can be determined, both here when the SRID column after
	 * a geometry is missing or unreadable and in the spatial-writing subclass when a coordinate
	 * system can't be resolved.
	 */
	protected static final int DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM = 0;

	// Geometry Types
	static final String NONE = "teradata_none";
	static final String POINT = "teradata_point";
	static final String LINE_STRING = "teradata_linestring";
	static final String POLYGON =  "teradata_polygon";
	static final String MULTIPOINT =  "teradata_multipoint";
	static final String MULTILINE_STRING = "teradata_multilinestring";
	static final String MULTIPOLYGON = "teradata_multipolygon";
	static final String GEOMETRY_COLLECTION = "teradata_geometrycollection";

	/**
	 * Appended to a quoted geometry column to form its SRID expression. spatialColumnSelect and
	 * buildSpatialEnvelopeClause write the same suffix, and getSrid requires it as the column
	 * label's ending, so all three must stay in step.
	 */
	private static final String SUFFIX_COLUMN_SRID = ".ST_SRID()";

        /**
         * Teradata-specific index types. getIndexCreationString passes them through unchanged,
         * getColumnConstraints turns them into column constraints, and getTableConstraints gathers
         * their columns into one PRIMARY INDEX clause.
         */
        private static final String PRIMARY_INDEX_NOT_NULL_CONSTRAINT = "PrimaryIndexNotNull";
        private static final String PRIMARY_INDEX_CONSTRAINT = "PrimaryIndex";

	/**
	 * Supplies the URL and connection properties; this class only forwards to it.
	 */
	private final IConnectionSettingsBuilder connectionSettingsBuilder_;

	protected TeradataBackendHelper(
			JdbcLogger jdbcLogger,
			Direction direction,
			IFMESession session,
			CoordSysResolver coordSysResolver,
			IConnectionSettingsBuilder connectionSettingsBuilder) {

		// Fixes the Teradata result-set reader and feature binder for the base class, both sharing
		// the same logger.
		super(jdbcLogger, direction, session, coordSysResolver, new TeradataResultSetReader(jdbcLogger), new TeradataFeatureBinder(jdbcLogger));
		connectionSettingsBuilder_ = connectionSettingsBuilder;
	}

	@Override
	protected final String[] getSchemaGeometryTypes() {
		// Lists all eight teradata_type values; geometryType returns one of them for a feature,
		// with NONE also serving as its fallback.
		return new String[] {
				NONE,
				POINT,
				LINE_STRING,
				POLYGON,
				MULTIPOINT,
				MULTILINE_STRING,
				MULTIPOLYGON,
				GEOMETRY_COLLECTION };
	}

	@Override
	public final String geometryTypeAttr() {
		return "teradata_type";
	}

	@Override
	public final String geometryTypeNone() {
		return NONE;
	}

	@Override
	public final String connectionString(String busProp, IFMEMappingFile mf, IFMESession session) {
		return connectionSettingsBuilder_.connectionString(busProp, mf, session);
	}

	@Override
	public final Properties connectionProperties(String busProp, IFMEMappingFile mf, IFMESession session) {
		return connectionSettingsBuilder_.connectionProperties(busProp, mf, session);
	}

	@Override
	public final String driverClassName(IFMEMappingFile mf, IFMESession session) {
		return "com.teradata.jdbc.TeraDriver";
	}

	@Override
	public final String jdbcTypeToMetafile(ColumnMetadata metadata) throws FallbackMetafileTypeException {
		// Switches on the JDBC type code, and sized types embed the column's precision and scale
		// or its display size, e.g. DECIMAL with precision 10 and scale 2 gives "decimal(10,2)".
		// Types with no direct metafile equivalent throw FallbackMetafileTypeException carrying a
		// varchar fallback instead of returning.
		switch (metadata.getType_()) {
			case java.sql.Types.SMALLINT:
				return "smallint";
			case java.sql.Types.INTEGER:
				return "int";
			case java.sql.Types.BIGINT:
				return "bigint";
			case java.sql.Types.TINYINT:
				return "byteint";
			case java.sql.Types.FLOAT:
				return "float";
			case java.sql.Types.DECIMAL:
				return "decimal(" + metadata.getPrecision_() + "," + metadata.getScale_() + ")";
			case java.sql.Types.NUMERIC:
				return "number(" + metadata.getPrecision_() + "," + metadata.getScale_() + ")";
			case java.sql.Types.CHAR:
				return "char(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.VARCHAR:
				return "varchar(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.BINARY:
				return "byte(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.VARBINARY:
				return "varbyte(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.BLOB:
				return "blob(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.CLOB:
				return "clob(" + metadata.getDisplaySize_() + ")";
			case java.sql.Types.SQLXML:
				return "xml";
			case java.sql.Types.DATE:
				return "date";
			case java.sql.Types.TIME:
				// TIME and TIMESTAMP use one JDBC code for both zone variants, so the exact driver
				// type name picks the tz form.
				if (metadata.getTypeName_().equals("TIME WITH TIME ZONE")) {
					return "timetz";
				} else {
					return "time";
				}
			case java.sql.Types.TIMESTAMP:
				if (metadata.getTypeName_().equals("TIMESTAMP WITH TIME ZONE")) {
					return "timestamptz";
				} else {
					return "timestamp";
				}
			case java.sql.Types.OTHER:
				// Interval names get varchar(30) and period names get varchar(100); any other
				// OTHER or STRUCT type falls back to varchar(32000). The names are compared
				// case-sensitively.
				if (metadata.getTypeName_().equals("JSON")) {
					return "json(" + metadata.getDisplaySize_() + ")";
				} else if (metadata.getTypeName_().equals("INTERVAL YEAR")
						|| metadata.getTypeName_().equals("INTERVAL MONTH")
						|| metadata.getTypeName_().equals("INTERVAL DAY")
						|| metadata.getTypeName_().equals("INTERVAL HOUR")
						|| metadata.getTypeName_().equals("INTERVAL MINUTE")
						|| metadata.getTypeName_().equals("INTERVAL SECOND")
						|| metadata.getTypeName_().equals("INTERVAL YEAR TO MONTH")
						|| metadata.getTypeName_().equals("INTERVAL DAY TO HOUR")
						|| metadata.getTypeName_().equals("INTERVAL DAY TO MINUTE")
						|| metadata.getTypeName_().equals("INTERVAL DAY TO SECOND")
						|| metadata.getTypeName_().equals("INTERVAL HOUR TO MINUTE")
						|| metadata.getTypeName_().equals("INTERVAL HOUR TO SECOND")
						|| metadata.getTypeName_().equals("INTERVAL MINUTE TO SECOND")) {
					throw new FallbackMetafileTypeException("varchar(30)");
				} else {
					throw new FallbackMetafileTypeException("varchar(32000)");
				}
			case java.sql.Types.STRUCT:
				if (metadata.getTypeName_().equals("PERIOD(DATE)")
						|| metadata.getTypeName_().equals("PERIOD(TIME)")
						|| metadata.getTypeName_().equals("PERIOD(TIME WITH TIME ZONE)")
						|| metadata.getTypeName_().equals("PERIOD(TIMESTAMP)")
						|| metadata.getTypeName_().equals("PERIOD(TIMESTAMP WITH TIME ZONE)")) {
					throw new FallbackMetafileTypeException("varchar(100)");
				} else {
					throw new FallbackMetafileTypeException("varchar(32000)");
				}
			default:
				// covers BOOLEAN, DISTINCT, JAVA_OBJECT, NULL, REF
				throw new FallbackMetafileTypeException("varchar(32000)");
		}
	}

	@Override
	public final int remapCustomColumnType(int jdbcType, String typeName) {
		// Maps driver-specific type names to standard JDBC types.
		switch (typeName) {
			case "JSON":
				// Save this as a clob.
				return java.sql.Types.CLOB;

			// Period and interval types fall through to VARCHAR, matching the varchar fallbacks
			// jdbcTypeToMetafile gives them; matching is exact and case-sensitive.
			case "PERIOD(DATE)":
			case "PERIOD(TIME)":
			case "PERIOD(TIME WITH TIME ZONE)":
			case "PERIOD(TIMESTAMP)":
			case "PERIOD(TIMESTAMP WITH TIME ZONE)":

			case "INTERVAL YEAR":
			case "INTERVAL MONTH":
			case "INTERVAL DAY":
			case "INTERVAL HOUR":
			case "INTERVAL MINUTE":
			case "INTERVAL SECOND":
			case "INTERVAL YEAR TO MONTH":
			case "INTERVAL DAY TO HOUR":
			case "INTERVAL DAY TO MINUTE":
			case "INTERVAL DAY TO SECOND":
			case "INTERVAL HOUR TO MINUTE":
			case "INTERVAL HOUR TO SECOND":
			case "INTERVAL MINUTE TO SECOND":
				return java.sql.Types.VARCHAR;

			default:
				// Any other name keeps the driver's JDBC type unchanged.
				return jdbcType;
		}
	}

	@Override
	public final boolean columnIsSpatial(String colTypeName) {
		// Accepts both the schema-qualified and the bare type name, ignoring case, whereas
		// readerColumnIsSpatial accepts only the qualified one.
		return colTypeName.equalsIgnoreCase("SYSUDTLIB.ST_GEOMETRY")
				|| colTypeName.equalsIgnoreCase("ST_GEOMETRY");
	}

	/**
	 * Only the fully qualified geometry type name is treated as spatial when reading.
	 */
	@Override
	public final boolean readerColumnIsSpatial(String colTypeName, String typeName) {
		return colTypeName.equalsIgnoreCase("SYSUDTLIB.ST_GEOMETRY");
	}

	@Override
	public final String geometryType(IFMEGeometry fmeGeom) {
		try {
			// Classifies the geometry by visiting it with a TeradataGeometryTypeMapper; any
			// exception while visiting yields NONE instead of propagating.
			TeradataGeometryTypeMapper visitor = new TeradataGeometryTypeMapper();
			fmeGeom.acceptGeometryVisitor(visitor);
			return visitor.getVisitedGeometryType();
		} catch (Exception e) {
			// fallback to null geom.
			return TeradataBackendHelper.NONE;
		}
	}

	/**
	 * The SRID is queried in a separate column (index+1).
	 * Expected format to be used in SELECT call:
	 * SELECT GeoCol, GeoCol.ST_SRID()
	 */
	@Override
	protected final int readSpatialAttribute(List<GeometryWithCoordSys> fmeGeoms, String colTypeName, ResultSet rs, int colIndex, String fmeFeatType, String colName, IFMESession session) {
            // Counts the extra columns consumed beyond colIndex, which is 1 only when the SRID at
            // colIndex + 1 was read and 0 otherwise.
            int numColsRead = 0;
            try {
                String fmeWKT = null;
                // The WKT is read as a CLOB and drained to a string, and the CLOB is freed in
                // finally even if reading fails. A SQL NULL leaves fmeWKT null, which
                // createGeometry turns into a null geometry.
                Clob clob = rs.getClob(colIndex);
                if (clob != null) {
                    try (Reader reader = clob.getCharacterStream()) {
                        fmeWKT = CharStreams.toString(reader);
                    } finally {
                        clob.free();
                    }
                }
                int srid = 0;
                // A missing or mislabelled SRID column isn't fatal. The geometry is still produced
                // with SRID 0 and a limited log message, and numColsRead stays 0.
                try {
                    srid = this.getSrid(rs, colIndex + 1);
                    numColsRead = 1;
                } catch (Exception e) {
                    limitedLogUsingDefaultSrid(DEFAULT_SRID_FOR_UNKNOWN_COORDINATE_SYSTEM, e.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
                }

                fmeGeoms.add(this.createGeometry(session, fmeWKT, srid, colName));
            } catch (Exception e) {
                logErrorReadingColumn(rs, colIndex, e);
            }
            return numColsRead;
	}

	/**
	 * @return the SRID from the ST_SRID column
	 */
	private int getSrid(ResultSet rs, int stSridColIndex) throws SQLException {
            // Both checks throw IllegalArgumentException, which readSpatialAttribute catches. E.g.
            // with 3 columns and the geometry at index 3, index 4 fails the first check. A
            // following column whose label doesn't end in .ST_SRID() fails the second.
            ResultSetMetaData meta = rs.getMetaData();
            Validate.isTrue(stSridColIndex <= meta.getColumnCount(), "reached end of row when looking for SRID. To read geometry coordinate system, " +
                    "please have the geometry column immediately followed by 'geometry_column.ST_SRID()' in the query");
            Validate.isTrue(StringUtils.endsWithIgnoreCase(meta.getColumnLabel(stSridColIndex), SUFFIX_COLUMN_SRID), 
                    "geometry column not followed by its SRID. To read geometry coordinate system, " +
                    "please have the geometry column immediately followed by 'geometry_column.ST_SRID()' in the query");

            return rs.getInt(stSridColIndex);
	}

	private JdbcBackendHelper.GeometryWithCoordSys createGeometry(IFMESession session, String fmeWKT, int srid, String colName) throws FMEException {
            final JdbcBackendHelper.GeometryWithCoordSys fmeGeom;
            // A SQL NULL geometry becomes an FME null geometry with an empty coordinate system and
            // skips the SRID lookup.
            if (fmeWKT == null) {
                fmeGeom = new JdbcBackendHelper.GeometryWithCoordSys(session.getGeometryTools().createNull(), "");
            } else {
                // The WKT is imported from its US-ASCII bytes. The resolver then turns the SRID
                // into a coordinate system name using the current connection and query timeout.
                IFMEGeometry geometry = ((FMEGeometryTools) session.getGeometryTools())
                        .importGeometryFromOGCWKT(fmeWKT.getBytes(StandardCharsets.US_ASCII), true, null);
                String coordSys = coordSysResolver.getCoordSysForSrid(session.coordSysManager(), srid, jdbcConnection_, queryTimeout_);
                fmeGeom = new JdbcBackendHelper.GeometryWithCoordSys(geometry, coordSys);
            }

            // Set the name of the geometry
            fmeGeom.getGeometry().setName(this.getFormattedGeometryName(colName));

            return fmeGeom;
	}

	/**
	 * Selects the spatial column followed by its SRID.
	 * The SRID column is the name of the column with the suffix ".ST_SRID()".
	 */
	@Override
	public final String spatialColumnSelect(final String spatialCol) throws SQLException {
		// Produces the pair readSpatialAttribute expects: the quoted column, then the quoted
		// column followed by .ST_SRID(), so the SRID lands at the next result index.
		String col = this.escapeAndQuoteIdentifier(spatialCol);
		return col + ", " + col + SUFFIX_COLUMN_SRID;
	}

	@Override
	public final boolean isExtentMetadataSupported() {
		return true;
	}

	@Override
	public final boolean isEnvelopeIntersectsSupported() {
		return true;
	}

	@Override
	protected final String[] getMetadataGeometryTypes() {
		return new String[] { "fme_no_geom", "fme_point", "fme_line", "fme_area", "fme_collection" }; 
	}

	/**
	 * Creates a spatial predicate testing the geometry column against the envelope polygon.
	 */
	@Override
	public final String buildSpatialEnvelopeClause(final String columnLabel, final String geometryColumn, final String geometryColumnType, final int geometryColumnSrid, final JdbcReader.Envelope envelope, final ArrayList<String> objectsToBind) throws Exception {
            // Builds a closed ring from the envelope in the order (minx miny, minx maxy, maxx
            // maxy, maxx miny, minx miny). Because the %n$ indexes follow the argument order, maxy
            // is %3 and maxx is %4. Locale.ROOT keeps a dot decimal separator, e.g. envelope 0,0
            // to 10,5 gives POLYGON((0.000000 0.000000, 0.000000 5.000000, 10.000000 5.000000,
            // 10.000000 0.000000, 0.000000 0.000000)).
            final String polygonTxt = String.format(Locale.ROOT,
                            "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))",
                            envelope.getMinx_(),
                            envelope.getMiny_(),
                            envelope.getMaxy_(),
                            envelope.getMaxx_());
            final String col = this.escapeAndQuoteIdentifier(geometryColumn);
            // The polygon is constructed with the column's own SRID so both sides of ST_Intersects
            // share a coordinate system; the polygon text is inlined into the SQL rather than
            // bound.
            return String.format("%s.ST_Intersects(NEW SYSUDTLIB.ST_Geometry('%s', %s)) = 1", col, polygonTxt, col + SUFFIX_COLUMN_SRID);
	}

	@Override
	public final String getExtentsQuery(final String tableName, final String extentColumnExpression, final String extentColumnName, final Connection conn) throws Exception {
            final String tableNameEscaped = JdbcCommon.escapeAndQuoteTableName(tableName, this);
            final String columnEscaped = this.escapeAndQuoteIdentifier(extentColumnExpression);
            // Returns one row of four aggregates, in the order min x, min y, max x, max y, taken
            // over each row's minimum bounding rectangle.
            return String.format("SELECT MIN(%s.ST_Mbr().xmin()), MIN(%s.ST_Mbr().ymin()), MAX(%s.ST_Mbr().xmax()), MAX(%s.ST_Mbr().ymax()) FROM %s",
                            columnEscaped, columnEscaped, columnEscaped, columnEscaped, tableNameEscaped);
	}

	@Override
	public final boolean requiresCommitAfterDdl() {
		return true;
	}

	@Override
	public final String specializeCreateTableType(String colName, String type, IFMEFeature feat) {
		// regular jdbc types
		if ("timetz".equals(type)) {
			return "time with time zone";
		} else if ("timestamptz".equals(type)) {
			return "timestamp with time zone";
		}

		// Unicode variants drop the marker and gain a character set clause, e.g.
		// varchar_unicode(50) becomes "varchar(50) Character Set Unicode"; other types pass
		// through as given.
		if (type.startsWith("char_unicode")
				|| type.startsWith("varchar_unicode")
				|| type.startsWith("clob_unicode")) {
			return type.replace("_unicode", "") + " Character Set Unicode";
		} else {
			return type;
		}
	}

	@Override
	public String getIndexCreationString(String indextype) throws Exception {
		// Unknown index types throw an Exception with no message. The two primary-index types are
		// returned unchanged so that getColumnConstraints and getTableConstraints can recognise
		// them again.
		switch (indextype) {
			case "PrimaryKeyNotNull":
				return "PRIMARY KEY NOT NULL";
			case "UniqueNotNull":
				return "UNIQUE NOT NULL";
			case "NotNull":
				return "NOT NULL";
                        case PRIMARY_INDEX_NOT_NULL_CONSTRAINT:
                        case PRIMARY_INDEX_CONSTRAINT:
                                return indextype;
			default:
				throw new Exception();
		}
	}

	@Override
	public String getColumnConstraints(String indextype) {
		// Primary-index columns get their NOT NULL, or nothing, here, because getTableConstraints
		// emits the index itself at table level; all other types use the base behaviour.
		switch(indextype) {
                        case PRIMARY_INDEX_NOT_NULL_CONSTRAINT:
                                return " NOT NULL";

                        case PRIMARY_INDEX_CONSTRAINT:
                                return "";

			default:
				return super.getColumnConstraints(indextype);
		}
	}
    
	@Override
	public String getTableConstraints(ArrayList<WriterFeatureType.DefLineColumn> attrs) throws Exception {
        	// Collects the escaped names of every column with either primary-index type, in
        	// attribute order, e.g. columns a (PrimaryIndex) and b (PrimaryIndexNotNull) give "
        	// PRIMARY INDEX(a, b)" with each name quoted. With no such columns the result is an
        	// empty string, and the leading space lets a non-empty result be appended directly.
        	List<String> pkCols = new ArrayList<>();

        	for (WriterFeatureType.DefLineColumn col: attrs) {
			String type = col.getIndexType_();
			if (PRIMARY_INDEX_NOT_NULL_CONSTRAINT.equals(type)
					|| PRIMARY_INDEX_CONSTRAINT.equals(type)) {
				pkCols.add(this.escapeAndQuoteIdentifier(col.getName_()));
			}
		}
                if (pkCols.isEmpty()) {
                    return "";
                }

                Joiner joiner = Joiner.on(", ");
                return " PRIMARY INDEX(" + joiner.join(pkCols) + ")";
	}
}
