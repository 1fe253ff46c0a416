/*
 * Collects the string and numeric constants for Teradata JDBC access: log and error message texts,
 * geometry type names, parameter name suffixes and reader property keys, plus the insert batch
 * limit. No code runs here; other classes read the values directly. Messages ending in a space or
 * colon expect detail appended, while '%0'-style markers expect string replacement.
 */
package COM.elrolix.fme;

public class TeradataPriv {

  public static final String kMsgOpenedReader = "Teradata (JDBC): connection opened successfully";
  /**
   * Prefix only: the driver's own error text goes after the trailing space. The same holds for
   * every message here that ends in 'Provider error: '.
   */
  public static final String kMsgErrorLoadingDriver = "Teradata (JDBC): The Teradata JDBC driver is not installed. Please download it from http://downloads.teradata.com/download/connectivity/jdbc-driver and copy the jar files into <FME Install>\\plugins *or* <JRE install>\\lib\\ext.  Provider error: ";

  public static final String kMsgErrorOpeningConnection = "Teradata (JDBC): Error opening connection.  Provider error: ";
  /**
   * Needs the host name appended, because the message stops right after the word 'host '.
   */
  public static final String kMsgFailedToLookUpHost = "Teradata (JDBC): Failed to look up host ";
  public static final String kMsgInvalidMetadataError = "Teradata (JDBC): metadata error, invalid attribute name: ";
  /**
   * Expects the name of the geometry being ignored after the trailing space.
   */
  public static final String kMsgMutlipleGeometries = "Teradata (JDBC): Multiple geometries found, ignoring geometry ";
  public static final String kMsgIntrospectError = "Teradata (JDBC): Failed introspection. Provider error: ";

  public static final String kMsgRowCountErr = "Teradata (JDBC): row count failed";
  public static final String kMsgAbortErr = "Teradata (JDBC): abort failed. Provider error: ";
  public static final String kMsgCloseErr = "Teradata (JDBC): close connection failed. Provider error: ";

  public static final String kMsgSRSErr = "Teradata (JDBC): failed to set Spatial Reference System ";
  public static final String kMsgConstraintErr = "Teradata (JDBC): constraint error: ";
  public static final String kMsgCommit = "Teradata (JDBC): committing feature ";
  public static final String kMsgDropErr = "Teradata (JDBC): failed to drop table ";
  public static final String kMsgTruncateErr = "Teradata (JDBC): failed to truncate table ";
  public static final String kMsgUpdateErr = "Teradata (JDBC): writer update failed";
  /**
   * A complete sentence with nothing appended; it names the two ways a row can be identified for
   * UPDATE and DELETE: an fme_where clause or SQL key columns.
   */
  public static final String kMsgNoWhereOrKeyColumnsErr = "Teradata (JDBC): update and delete modes require an fme_where clause on the feature or SQL Key Columns on the feature type";
  public static final String kMsgCommitErr = "Teradata (JDBC): commit failed. Provider error: ";
  public static final String kMsgBatchSaveError = "Teradata (JDBC): One or more features were not saved";
  public static final String kMsgTableLocked = "Teradata (JDBC): Table is already locked, aborting transaction";
  public static final String kMsgDeleteError = "Teradata (JDBC): Failed during DELETE mode";
  public static final String kMsgDuplicateColumnNameError = "Teradata (JDBC) Writer: Duplicate column names ";
  public static final String kMsgFailedToQueryFeatIdent = "Teradata (JDBC) Writer: Feature identifier query failed.  Provider error: ";
  /**
   * '%0' and '%1' are markers filled in by plain string replacement, the way
   * TeradataTableDefinition replaces '%0' in its key-column error. After replacement, '%0.%1'
   * reads as a qualified name such as 'roads.width'.
   */
  public static final String kMsgFailedToReadTableSchema = "Teradata (JDBC) Reader: Failed to read schema for '%0'.  Skipping table and continuing";
  public static final String kMsgFailedToReadColumnSchema = "Teradata (JDBC) Reader: Failed to read schema for '%0.%1'.  Skipping column and continuing";
  public static final String kMsgExecutingTableCreate = "Teradata (JDBC) Writer: Creating table using '%0'";
  public static final String kMsgUnsupportedType = "Teradata (JDBC): unsupported type ";
  /**
   * Takes three markers, filled in this order: the attribute name, the offending value and the
   * target representation.
   */
  public static final String kMsgFailedPrepare = "Teradata (JDBC): Unable to convert attribute '%0' value '%1' to '%2' representation";
  public static final String kMsgQueryFail = "Teradata (JDBC): failed to execute query ";
  public static final String kMsgInvalidAttribute = "Teradata (JDBC): invalid attribute type ";
  public static final String kMsgRollbackFailure = "Teradata (JDBC): rollback failed. Provider error: ";
  public static final String kMsgSpatialQueryOnNonspatialObject = "Teradata (JDBC): Spatial filtering is not valid on non-spatial object '%0'";

  /*
   * Geometry types
   */
  public static final String kGeometry = "teradata_geometry";

  /**
   * Geometry type names come in single and multi pairs: point, line and polygon each have a multi
   * form.
   */
  public static final String kPoint = "teradata_point";
  public static final String kMultiPoint = "teradata_multipoint";

  public static final String kLine = "teradata_line";
  public static final String kMultiLine = "teradata_multiline";

  public static final String kPolygon = "teradata_polygon";
  public static final String kMultiPolygon = "teradata_multipolygon";

  /**
   * Name used where a feature carries no geometry, next to the name for a mixed collection.
   */
  public static final String kNull = "teradata_none";
  public static final String kGeometryCollection = "teradata_collection";

  /**
   * These values begin with an underscore, so they read as suffixes rather than complete parameter
   * names.
   */
  public static final String kHost = "_HOST";
  public static final String kPort = "_PORT";
  public static final String kDataset = "_DATASET";

  public static final String kUsername = "_USER_NAME";
  public static final String kPassword = "_PASSWORD";
  public static final String kQueryTimeout = "_QUERY_TIMEOUT";
  public static final String kWriterMode = "_WRITER_MODE";

  /**
   * Suffix for the geometry column name. TeradataTableDefinition falls back to "geom" when no name
   * is set.
   */
  public static final String kSpatialColumnName = "_GEOMETRY_COLUMN";
  public static final String kTransactionInterval = "_TRANSACTION_INTERVAL";
  public static final String kStartTransaction = "_START_TRANSACTION";

  /*
   * ** Reader properties. 
   */
  public static final String kFME_ReaderPropAll = "*";
  /**
   * Property keys all share the lowercase fme_ prefix, unlike the message and suffix constants
   * above.
   */
  public static final String kFMERead_FeatureType = "fme_feature_type";
  public static final String kFMERead_Geometry = "fme_geometry";
  public static final String kFMERead_ContainsSpatialColumn = "fme_contains_spatial_column";
  public static final String kFMEMinX = "fme_min_x";
  public static final String kFMEMinY = "fme_min_y";
  public static final String kFMEMaxX = "fme_max_x";
  public static final String kFMEMaxY = "fme_max_y";
  public static final String kFMERead_FeatureIdentifier = "fme_feature_identifier";
  public static final String kFMERead_NumEntries = "fme_num_entries";
  public static final String kFMERead_Extents = "fme_extents";
  public static final String kFMERead_CoordSystem = "fme_coordinate_system";
  /**
   * Search type key. The two values after it name the kinds of search: all features, or an
   * envelope intersection.
   */
  public static final String kFMERead_SearchType = "fme_search_type";
  public static final String kFMERead_AllFeatures = "fme_all_features";
  public static final String kFMERead_EnvelopeIntersects = "fme_envelope_intersects";
  /**
   * Key for running a caller-supplied statement, which travels under the fme_sql_statement key
   * that follows.
   */
  public static final String kFMERead_ExecuteSQL = "fme_execute_sql";
  public static final String kFMERead_SQLStatement = "fme_sql_statement";
  public static final String kFMERead_SelectColumns = "fme_select_columns";
  public static final String kFMERead_KeyColumns = "fme_key_columns";
  public static final String kFMERead_KeyValues = "fme_key_values";
  public static final String kFMERead_DBJoin = "fme_db_join";
  public static final String kFMERead_Metadata = "fme_metadata";
  /**
   * The where-clause key that kMsgNoWhereOrKeyColumnsErr refers to when neither it nor key columns
   * are present.
   */
  public static final String kFMERead_Where = "fme_where";
  // Maximum number of batched inserts
  public static final int kTeradata_MaxBatch = 1000;

}
