/*
 * Adapts the shared JDBC backend to Ingres, with spatial support. Connection details come from an
 * injected settings builder, and driver column types map to metafile names and back to Ingres
 * spellings for create-table statements. On read, each geometry column is selected as
 * ST_ASBINARY(col) followed by ST_SRID(col), each labelled with its own call text.
 * readSpatialAttribute expects the SRID column to come right after the WKB column and turns the
 * pair into a geometry whose coordinate system the resolver finds from the SRID. The ASBINARY
 * label also supplies the geometry's name. Extent and envelope queries build Ingres spatial SQL to
 * bound and filter reads.
 */
package COM.elrolix.fme.jdbc.ingres;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.FMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEArc;
import COM.elrolix.fmeobjects.IFMEDonut;
import COM.elrolix.fmeobjects.IFMEEllipse;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMELine;
import COM.elrolix.fmeobjects.IFMEMultiArea;
import COM.elrolix.fmeobjects.IFMEMultiCurve;
import COM.elrolix.fmeobjects.IFMEMultiPoint;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMEPath;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMEPolygon;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

public class IngresBackendHelper extends JdbcBackendHelper {
  /**
   * Supplies both the connection string and the properties; set once in the constructor.
   */
  private final IConnectionSettingsBuilder connectionSettingsBuilder_;

  /**
   * Generic geometry column type; it is also one of the names that columnIsSpatial accepts.
   */
  protected final static String kTypeGeometry = "geometry";

  /**
   * Values for the ingres_type attribute; geometryType picks among these, and
   * getSchemaGeometryTypes lists all eight.
   */
  private final static String kGeometryTypeNone = "ingres_none";
  private final static String kGeometryTypePoint = "ingres_point";
  private final static String kGeometryTypeMultiPoint = "ingres_multipoint";
  private final static String kGeometryTypeLineString = "ingres_linestring";
  private final static String kGeometryTypeMultiLineString = "ingres_multilinestring";
  private final static String kGeometryTypePolygon = "ingres_polygon";
  private final static String kGeometryTypeMultiPolygon = "ingres_multipolygon";
  private final static String kGeometryTypeGeometryCollection = "ingres_geometrycollection";

  /**
   * Lowercase column type names that columnIsSpatial treats as spatial; the given name is
   * lowercased before the lookup.
   */
  private final static List<String> GEOMETRY_TYPES = Arrays.asList("point", "linestring", "polygon", "multipoint",
      "multilinestring", "multipolygon", kTypeGeometry, "geometrycollection");

  /**
   * These pieces build the select expressions and their aliases, and also the regexes that
   * recognise those aliases on read, so a change here affects both sides.
   */
  private static final String INGRES_ST_PREFIX = "ST_";
  private static final String INGRES_ASBINARY = "ASBINARY";
  private static final String INGRES_SRID = "SRID";
  /**
   * Used when the SRID column is missing or mislabelled, and passed to the resolver unchanged.
   */
  public static final int DEFAULT_SRID = -1;

  IngresBackendHelper(final JdbcLogger logger,
                      final Direction direction,
                      final IFMESession session,
                      final CoordSysResolver coordSysResolver,
                      final IConnectionSettingsBuilder connectionSettingsBuilder) {
    // Unlike the Informix helper, this one receives a coordinate-system resolver, because
    // createGeometry looks up a coordinate system for each SRID through it.
    super(logger, direction, session, coordSysResolver, new ResultSetReader(logger), new FeatureBinder(logger));
    connectionSettingsBuilder_ = connectionSettingsBuilder;
  }

  @Override
  public String geometryTypeAttr() {
    return "ingres_type";
  }

  @Override
  public String geometryTypeNone() {
    return kGeometryTypeNone;
  }

  @Override
  public String connectionString(final String host, final IFMEMappingFile file, final IFMESession session) {
    return connectionSettingsBuilder_.connectionString(host, file, session);
  }

  @Override
  public Properties connectionProperties(final String host, final IFMEMappingFile file, final IFMESession session) {
    return connectionSettingsBuilder_.connectionProperties(host, file, session);
  }

  @Override
  public String driverClassName(final IFMEMappingFile file, final IFMESession session) {
    return "com.ingres.jdbc.IngresDriver";
  }

  /**
   * Switches on the JDBC code and, where several Ingres types share a code, also on the exact type
   * name. If the code matches but the name does not, the case breaks out of the switch and falls
   * back to longvarchar, as any unlisted code does. Example: code 12 named varchar with display
   * size 50 gives varchar(50), but code 12 with any other name gives the fallback.
   */
  @Override
  public String jdbcTypeToMetafile(final ColumnMetadata columnMetadata) throws FallbackMetafileTypeException {
    switch (columnMetadata.getType_()) {
      case 1: // CHAR type
        if (columnMetadata.getTypeName_().equals("char")) {
          return "char(" + columnMetadata.getDisplaySize_() + ")";
        } else if (columnMetadata.getTypeName_().equals("nchar")) {
          return "nchar(" + columnMetadata.getDisplaySize_() + ")";
        }
        break;
      case -1: // LONGVARCHAR type
        if (columnMetadata.getTypeName_().equals("long varchar")) {
          return "longvarchar";
        } else if (columnMetadata.getTypeName_().equals("long nvarchar")) {
          return "longnvarchar";
        }
        break;
      case -2: // BYTE type
        return "byte(" + columnMetadata.getDisplaySize_() + ")";
      case -3: // VARBYTE type
        return "varbyte(" + columnMetadata.getDisplaySize_() + ")";
      case -4: // LONGBYTE type
        return "longbyte";
      case 12: // VARCHAR type
        if (columnMetadata.getTypeName_().equals("varchar")) {
          return "varchar(" + columnMetadata.getDisplaySize_() + ")";
        } else if (columnMetadata.getTypeName_().equals("nvarchar")) {
          return "nvarchar(" + columnMetadata.getDisplaySize_() + ")";
        }
        break;
      case 3: // DECIMAL type
        if (columnMetadata.getTypeName_().equals("decimal")) {
          return "decimal(" + columnMetadata.getPrecision_() + "," + columnMetadata.getScale_() + ")";
        } else if (columnMetadata.getTypeName_().equals("money")) {
          return "money";
        }
        break;
      // -6, 5, 4 and -5 are the JDBC TINYINT, SMALLINT, INTEGER and BIGINT codes, mapped by width
      // to int1, int2, int4 and int8.
      case -6: // INTEGER type
        return "int1";
      case 5: // INTEGER type
        return "int2";
      case 4: // INTEGER type
        return "int4";
      case -5: // INTEGER type
        return "int8";
      case 7: // FLOAT type
        return "float4";
      case 8: // FLOAT type
        return "float8";
      case 91: // DATE type
        return "date";
      case 92: // TIME type
        if (columnMetadata.getTypeName_().equals("time without time zone")) {
          return "time";
        } else if (columnMetadata.getTypeName_().equals("time with time zone")) {
          return "timetz";
        }
        break;
      case 93: // TIMESTAMP type
        if (columnMetadata.getTypeName_().equals("timestamp without time zone")) {
          return "timestamp";
        } else if (columnMetadata.getTypeName_().equals("timestamp with time zone")) {
          return "timestamptz";
        }
        break;
      case 16: // BOOLEAN type
        return "boolean";
    }

    throw new FallbackMetafileTypeException("longvarchar");
  }

  /**
   * Turns the single-word names produced by jdbcTypeToMetafile back into Ingres multi-word
   * spellings, for example timestamptz into timestamp with time zone. Empty names and names not
   * listed pass through unchanged.
   */
  @Override
  public String specializeCreateTableType(String reportedType,
                                          String genericType,
                                          IFMEFeature feature) {
    if (!genericType.isEmpty()) {
      switch (genericType) {
        case "longvarchar":
          genericType = "long varchar";
          break;
        case "longnvarchar":
          genericType = "long nvarchar";
          break;
        case "longbyte":
          genericType = "long byte";
          break;
        case "timetz":
          genericType = "time with time zone";
          break;
        case "timestamptz":
          genericType = "timestamp with time zone";
          break;
      }
    }

    return genericType;
  }

  /**
   * The first instanceof test that succeeds decides the result. Arcs and paths map to linestring
   * like lines, and donuts and ellipses map to polygon. Null geometries and any unmatched type
   * give ingres_none.
   */
  @Override
  public String geometryType(final IFMEGeometry geometry) {
    if (geometry instanceof IFMEPoint) {
      return kGeometryTypePoint;
    } else if (geometry instanceof IFMEMultiPoint) {
      return kGeometryTypeMultiPoint;
    } else if (geometry instanceof IFMELine) {
      return kGeometryTypeLineString;
    } else if (geometry instanceof IFMEArc) {
      return kGeometryTypeLineString;
    } else if (geometry instanceof IFMEPath) {
      return kGeometryTypeLineString;
    } else if (geometry instanceof IFMEMultiCurve) {
      return kGeometryTypeMultiLineString;
    } else if (geometry instanceof IFMEPolygon) {
      return kGeometryTypePolygon;
    } else if (geometry instanceof IFMEMultiArea) {
      return kGeometryTypeMultiPolygon;
    } else if (geometry instanceof IFMEDonut) {
      return kGeometryTypePolygon;
    } else if(geometry instanceof IFMEEllipse) {
      return kGeometryTypePolygon;
    } else if (geometry instanceof IFMEAggregate) {
      return kGeometryTypeGeometryCollection;
    } else if (geometry instanceof IFMENull) {
      return kGeometryTypeNone;
    } else {
      return kGeometryTypeNone;
    }
  }

  @Override
  protected String[] getSchemaGeometryTypes() {
    return new String[]{kGeometryTypeNone, kGeometryTypePoint, kGeometryTypeMultiPoint, kGeometryTypeLineString, kGeometryTypeMultiLineString, kGeometryTypePolygon, kGeometryTypeMultiPolygon, kGeometryTypeGeometryCollection};
  }

  @Override
  protected String[] getMetadataGeometryTypes() {
    // Generic geometry categories offered for metadata, separate from the eight ingres_ values
    // used in the schema.
    return new String[]{"fme_no_geom", "fme_point", "fme_line", "fme_area", "fme_collection"};
  }

  /**
   * Emits two select items per geometry column, each aliased with the quoted text of its own call.
   * For column geom this gives ST_ASBINARY(quoted geom) AS quoted ST_ASBINARY(geom), followed by
   * the same for ST_SRID. readerColumnIsSpatial and getSrid recognise these labels later, and
   * getFormattedGeometryName recovers geom from the first.
   */
  @Override
  public String spatialColumnSelect(final String column) throws SQLException {
    final String quotedColumn = escapeAndQuoteIdentifier(column);
    final String asBinaryAlias = escapeAndQuoteIdentifier(
        String.format("%s%s(%s)", INGRES_ST_PREFIX, INGRES_ASBINARY, column));
    final String sridAlias = escapeAndQuoteIdentifier(
        String.format("%s%s(%s)", INGRES_ST_PREFIX, INGRES_SRID, column));

    return String.format("%s%s(%s) AS %s, %s%s(%s) AS %s",
        INGRES_ST_PREFIX, INGRES_ASBINARY, quotedColumn, asBinaryAlias,
        INGRES_ST_PREFIX, INGRES_SRID, quotedColumn, sridAlias);
  }

  @Override
  public boolean columnIsSpatial(String type) {
    // A null type name counts as spatial; otherwise lowercasing makes the test case-insensitive,
    // so POINT and Point both match.
    if (type == null) {
      return true;
    }

    return GEOMETRY_TYPES.contains(type.toLowerCase());
  }

  /**
   * Only the column label is tested, against ST_ASBINARY(...) or ASBINARY(...), ignoring case.
   * The column type is not used.
   */
  @Override
  public boolean readerColumnIsSpatial(String columnType, String columnLabel) {
    // spatial columns are selected as ST_ASBINARY(column)
    return getMatcherForAsBinary(columnLabel).matches();
  }

  @Override
  public boolean isExtentMetadataSupported() {
    return true;
  }

  @Override
  public String getExtentsQuery(final String tableName,
                                final String column,
                                final String schemaName,
                                final Connection connection) throws Exception {
    // ST_EXTENT gives the bounding box of the column, and ST_BOUNDARY turns it into a ring. Points
    // 1 and 3 of that ring, taken as opposite corners, supply the min and max columns. The schema
    // name and connection are not used.
    final String quotedTableName = JdbcCommon.escapeAndQuoteTableName(tableName, this);
    final String quotedColumn = escapeAndQuoteIdentifier(column);

    final String extentQuery = String.format("SELECT ST_BOUNDARY(ST_EXTENT(%s)) AS boundary FROM %s", quotedColumn, quotedTableName);
    return "SELECT ST_X(ST_POINTN(b.boundary, 1)) as minX, ST_Y(ST_POINTN(b.boundary, 1)) as minY, ST_X(ST_POINTN(b.boundary, 3)) as maxX, ST_Y(ST_POINTN(b.boundary, 3)) as maxY  FROM (" + extentQuery + ") AS b";
  }

  /**
   * Reads WKB at columnIndex and tries the next column as its SRID. The return value tells the
   * caller how many extra columns were used: 1 once the SRID is read, even if building the
   * geometry then fails, and 0 otherwise. A missing or mislabelled SRID column is logged through
   * the limited logger and DEFAULT_SRID is used instead. SQL or geometry errors are logged for the
   * column, and then no geometry is added.
   */
  @Override
  protected int readSpatialAttribute(final List<GeometryWithCoordSys> geometries,
                                     final String table,
                                     final ResultSet resultSet,
                                     final int columnIndex,
                                     final String columnName,
                                     final String attributeName,
                                     final IFMESession session) {
    int additionalColumnsRead = 0;

    try {
      final byte[] wkb = resultSet.getBytes(columnIndex);
      int srid;
      try {
        // The SRID is looked for only in the column immediately after the WKB, which is the order
        // that spatialColumnSelect emits.
        srid = getSrid(resultSet, columnIndex + 1);
        additionalColumnsRead++;
      } catch (SQLException | IllegalArgumentException e) {
        // if the user didn't specify an SRID in the query, then we say the coordsys is undefined
        limitedLogUsingDefaultSrid(DEFAULT_SRID, e.getMessage(), MAX_LOG_COUNT_USING_DEFAULT_SRID);
        srid = DEFAULT_SRID;
      }
      geometries.add(createGeometry(session, wkb, srid, attributeName));
    } catch (final SQLException | FMEException exception) {
      logErrorReadingColumn(resultSet, columnIndex, exception);
    }

    return additionalColumnsRead;
  }

  /**
   * Makes two checks through Validate, each throwing IllegalArgumentException: the index must not
   * pass the last column, and the column label must match ST_SRID(...) or SRID(...), ignoring
   * case. Example: labels ST_ASBINARY(geom), ST_SRID(geom) pass at index 2, while a row that ends
   * at the geometry column fails the first check.
   */
  private int getSrid(final ResultSet resultSet,
                      final int columnIndex) throws SQLException {
    final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

    Validate.isTrue(columnIndex <= resultSetMetaData.getColumnCount(),
        "reached end of row when looking for SRID." +
            " To read geometry coordinate system, please have the geometry column immediately followed by '" +
            String.format("%s%s(geometry_column) AS %s%s(geometry_column)", INGRES_ST_PREFIX, INGRES_SRID, INGRES_ST_PREFIX, INGRES_SRID) +
            "' in the query"
    );

    final String columnLabel = resultSetMetaData.getColumnLabel(columnIndex);

    Validate.isTrue(getMatcherForSrid(columnLabel).matches(),
        "geometry column not followed by its SRID." +
            " To read geometry coordinate system, please have the geometry column immediately followed by '" +
            String.format("%s%s(geometry_column) AS %s%s(geometry_column)", INGRES_ST_PREFIX, INGRES_SRID, INGRES_ST_PREFIX, INGRES_SRID) +
            "' in the query"
    );

    return resultSet.getInt(columnIndex);
  }

  /**
   * Null or empty WKB yields a null geometry with an empty coordinate-system string and no
   * resolver lookup. Otherwise the bytes are imported as OGC WKB, and the SRID is resolved to WKT
   * using the current connection and query timeout. In both cases the geometry is named after the
   * column with any ASBINARY wrapper removed.
   */
  private GeometryWithCoordSys createGeometry(final IFMESession session,
                                              final byte[] wkb,
                                              final int srid,
                                              final String columnName) throws FMEException {
    final GeometryWithCoordSys geometryWithCoordSys;
    if (ArrayUtils.isEmpty(wkb)) {
      geometryWithCoordSys = new GeometryWithCoordSys(session.getGeometryTools().createNull(), "");
    } else {
      final FMEGeometryTools geometryTools = (FMEGeometryTools) session.getGeometryTools();
      final IFMEGeometry geometry = geometryTools.importGeometryFromOGCWKB(wkb, false, null);

      final String wktCoordinateSystem = coordSysResolver.getCoordSysForSrid(session.coordSysManager(), srid, jdbcConnection_, queryTimeout_);
      geometryWithCoordSys = new GeometryWithCoordSys(geometry, wktCoordinateSystem);
    }
    geometryWithCoordSys.getGeometry().setName(getFormattedGeometryName(columnName));
    return geometryWithCoordSys;
  }

  @Override
  public boolean isEnvelopeIntersectsSupported() {
    return true;
  }

  @Override
  public String buildSpatialEnvelopeClause(final String tableName,
                                           final String column,
                                           final String columnTypeName,
                                           final int ctn,
                                           final JdbcReader.Envelope envelope,
                                           final ArrayList<String> envelopeWarningNotDoneList) throws Exception {
    final String quotedColumn = escapeAndQuoteIdentifier(column);
    // The ring has five points, starting and ending at minx miny. Locale.ROOT keeps a dot as the
    // decimal mark, and %f gives six decimals. For example, an envelope from 0,0 to 2,1 gives
    // POLYGON((0.000000 0.000000, 2.000000 0.000000, 2.000000 1.000000, 0.000000 1.000000,
    // 0.000000 0.000000)). The table name, type name and remaining arguments are not used.
    final String polygonWkt = String.format(Locale.ROOT, "POLYFROMTEXT('POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))')",
        envelope.getMinx_(), envelope.getMiny_(),
        envelope.getMaxx_(), envelope.getMiny_(),
        envelope.getMaxx_(), envelope.getMaxy_(),
        envelope.getMinx_(), envelope.getMaxy_(),
        envelope.getMinx_(), envelope.getMiny_()
    );

    // ST_INTERSECTS is compared with 1, so the clause holds only for rows whose geometry meets the
    // envelope.
    return String.format("ST_INTERSECTS(%s, %s) = 1", quotedColumn, polygonWkt);
  }

  @Override
  protected String getFormattedGeometryName(final String columnName) {
    // Strips an ST_ASBINARY(...) or ASBINARY(...) wrapper and returns the inner text, so
    // ST_AsBinary(geom) gives geom; any other name is returned unchanged.
    final Matcher matcher = getMatcherForAsBinary(columnName);
    if (matcher.matches()) {
      final String group = matcher.group(1);
      if (group != null && !group.isEmpty()) {
        return group;
      }
    }

    return columnName;
  }

  private Matcher getMatcherForAsBinary(final CharSequence columnName) {
    // The pattern is compiled on each call. The ST_ prefix is optional, matching ignores case, and
    // the whole label must match. The greedy group takes everything between the first opening and
    // the last closing parenthesis, so ST_ASBINARY(f(x)) yields f(x).
    final Pattern pattern =
        Pattern.compile(String.format("(?:%s)?%s\\((.+)\\)", INGRES_ST_PREFIX, INGRES_ASBINARY), Pattern.CASE_INSENSITIVE);
    return pattern.matcher(columnName);
  }

  private Matcher getMatcherForSrid(final CharSequence geometryAlias) {
    // Has the same shape for SRID but no capturing group, since only the match itself is needed.
    final Pattern pattern =
        Pattern.compile(String.format("(?:%s)?%s\\(.+\\)", INGRES_ST_PREFIX, INGRES_SRID), Pattern.CASE_INSENSITIVE);
    return pattern.matcher(geometryAlias);
  }
}
