/*
 * Collects the constants shared by the JDBC reader and writer: numeric message keys passed to
 * JdbcLogger, metafile geometry type names, directive-name suffixes and reader attribute names.
 * All of them are final, so callers share one value each, and changing one changes what every
 * caller logs, writes or looks up.
 */
package COM.elrolix.fme;

public class JdbcPriv {

    /**
     * JdbcLogger.logMessage hands these keys to the log file unchanged, with the logger's prefix
     * as the first argument. Each caller's arguments have to fit the message text; for example,
     * kMsg930025 gets the connection string and the properties with the password masked.
     */
    public final static int kMsg930000_FailedToLookUpHost = 930000;
    public final static int kMsg930001_InvalidMetadataError = 930001;
    public final static int kMsg930002_ErrorReadingColumn = 930002;
    public final static int kMsg930003_UnsupportedReadColumnType = 930003;
    public final static int  kMsg930004_UnsupportedSearchType = 930004;
    public final static int kMsg930005_RowCountErr = 930005;
    public final static int kMsg930006_FailedToQueryFeatIdent = 930006;
    public final static int kMsg930007_RefusingToDropTable = 930007;
    public final static int kMsg930008_DropErr = 930008;
    public final static int kMsg930009_RefusingToTruncateTable = 930009;
    public final static int kMsg930010_TruncateErr = 930010;
    public final static int kMsg930011_ExecutingTableCreate = 930011;
    public final static int kMsg930012_FailedToCreateTable = 930012;
    public final static int kMsg930013_ExecutingInsert = 930013;
    public final static int kMsg930014_ErrorWritingFeature = 930014;
    public final static int kMsg930015_UnsupportedWtrColumnType = 930015;
    public final static int kMsg930016_VacuousWhere = 930016;
    public final static int kMsg930017_EvalExpressionError = 930017;
    public final static int kMsg930018_Commit = 930018;
    public final static int kMsg930019_FailedToReadSchema = 930019;
    /**
     * logDatabaseDetails passes six values here: the product name and version, the driver name and
     * version, and the JDBC major and minor versions.
     */
    public final static int kMsg930020_ConnectionInfo = 930020;
    /**
     * Logged at severity 1 when the driver reports a JDBC major version other than 4, with the
     * major and minor versions as arguments.
     */
    public final static int kMsg930021_RiskyJdbcVersion = 930021;
    public final static int kMsg930022_TableDoesNotExist = 930022;
    public final static int kMsg930023_TableProbablyDoesNotExist = 930023;
    /**
     * loadDriver logs this at severity 1 when instantiating the class throws; openConnection then
     * falls back to DriverManager.
     */
    public final static int kMsg930024_UnableToPreloadDriverClass = 930024;
    public final static int kMsg930025_ConnectingUsingParameters = 930025;
    public final static int kMsg930026_PreloadingDriver = 930026;
    public final static int kMsg930027_InvalidIndexType = 930027;
    public final static int kMsg930028_DriverInfo = 930028;
    public final static int kMsg930029_ErrorDeletingFile= 930029;
    public final static int kMsg930030_DeletingFile = 930030;
    public final static int kMsg930031_UnsupportedSchemaColumnType = 930031;
    public final static int kMsg930032_ReaderColumnMissing = 930032;
    public final static int kMsg930033_FileReadOnly = 930033;
    public final static int kMsg930034_ErrorReadingVersion = 930034;
    /**
     * openConnection logs this when no preloaded driver was used and the top stack frame of the
     * failure is outside DriverManager; kMsg930037 is logged in that branch either way.
     */
    public final static int kMsg930035_AmbiguousConnectionError = 930035;
    public final static int kMsg930036_NoColumnsSelectedToRead = 930036;
    public final static int kMsg930037_RestartFmeAndTryAgain = 930037;
    public final static int kMsg930038_SpatialEnvelopeNotApplied = 930038;
    public final static int kMsg930039_ExecutingReadSql = 930039;
    /**
     * logLimitedMessage sends this at severity 0, with the reached count, once a message number
     * hits its limit.
     */
    public final static int kMsg930040_DoneLoggingMessage = 930040;
    public final static int kMsg930041_MissingGeometryName = 930041;
    public final static int kMsg930042_ExecutingUpdate = 930042;
    public final static int kMsg930043_ExtentMetadataError = 930043;
    public final static int kMsg930044_MsAccessCantCreateDbWithPw = 930044;
    public final static int kMsg930045_NoJdbcPrefixInConnectionString = 930045;
    public final static int kMsg930046_MaybeUnresolvedNamedConnection = 930046;
    /**
     * loadDriver logs this at severity 2 and then rethrows. Its arguments are the driver class,
     * the Java spec mapped from the class-file version (52 as 1.8, 53 as 1.9, otherwise "?"), that
     * class-file version, and the running spec version.
     */
    public final static int kMsg930047_DriverFromFuture = 930047;
    public final static int kMsg930048_AutocommitMustBeEnabled = 930048;
    public final static int kMsg930049_UsingDefaultCoordSys = 930049;

    /**
     * Keys from 932951 on form a second range; kMsg932956 is logged as a notice when database
     * metadata can't be read, and the connection carries on.
     */
    public final static int kMsg932951_FoundSrid = 932951;
    public final static int kMsg932952_FoundCoordSys = 932952;
    public static final int kMsg932953_FailedToResolveSrid = 932953;
    public static final int kMsg932954_InvalidCoordSysDescription = 932954;
    public static final int kMsg932955_CoordinateSnappingMightOccur = 932955;
    public static final int kMsg932956_UnableToRetrieveDbMetadata= 932956;

    public final static String kJdbcWhereClause = "jdbc_where_clause";
    public final static String kJdbcType = "jdbc_type";
    public final static String kJdbcNone = "jdbc_none";

    /**
     * Metafile geometry type names; kFME_MetaFMENoGeom is the single entry that
     * JdbcBackendHelper.getMetadataGeometryTypes returns unless a subclass overrides it.
     */
    public final static String kFME_MetaFMEPoint = "fme_point";
    public final static String kFME_MetaFMENoGeom = "fme_no_geom";
    public final static String kFME_MetaFMELine = "fme_line";
    public final static String kFME_MetaFMEPolygon = "fme_polygon";
    public final static String kFME_MetaFMEArea = "fme_area";
    public final static String kFME_MetaFMEText = "fme_text";
    public final static String kFME_MetaFMEEllipse = "fme_ellipse";
    public final static String kFME_MetaFMEArc = "fme_arc";
    public final static String kFME_MetaFMERectangle = "fme_rectangle";
    public final static String kFME_MetaFMERndRect = "fme_rounded_rectangle";
    public final static String kFME_MetaFMERaster = "fme_raster";
    public final static String kFME_MetaFMECollection = "fme_collection";
    public final static String kFME_MetaFMESurface = "fme_surface";
    public final static String kFME_MetaFMESolid = "fme_solid";
    public final static String kFME_MetaFMEPointCloud = "fme_point_cloud";
    public final static String kFME_MetaFMEFeatureTable = "fme_feature_table";

    /**
     * Directive-name suffixes, each beginning with an underscore; the suffixes below up to
     * kConnectionProperties follow the same form.
     */
    public final static String kUsername = "_USER_NAME";
    public final static String kPassword = "_PASSWORD";
    public final static String kJavaDriverClass = "_JAVA_DRIVER_CLASS";

    public final static String kQueryTimeout = "_QUERY_TIMEOUT";
    public final static String kTransactionInterval = "_TRANSACTION_INTERVAL";
    public final static String kStartTransaction = "_START_TRANSACTION";

    public final static String kSearchEnvelope = "_SEARCH_ENVELOPE";

    public final static String kConnectionProperties = "_CONNECTION_PROPERTIES";



    //Fme Reader parameters
    public final static String kFME_ReaderPropAll = "*";

    //Reader attributes

    public final static String kFMERead_AllFeatures = "fme_all_features";
    public final static String kFMERead_DBJoin = "fme_db_join";
    public final static String kFMERead_EnvelopeIntersects = "fme_envelope_intersects";
    public final static String kFMERead_ExecuteSQL = "fme_execute_sql";
    public final static String kFMERead_Metadata = "fme_metadata";
    public final static String kFMERead_SQLStatement = "fme_sql_statement";
    public final static String kFMERead_FeatureType = "fme_feature_type";
    public final static String kFMERead_FMEType = "fme_type";
    /**
     * Same text as the base of the fme_geometry{i} attributes that setGeometryTypeAttrs writes,
     * for example fme_geometry{0}.
     */
    public final static String kFMERead_Geometry = "fme_geometry";
    public final static String kFMERead_FeatureIdentifier = "fme_feature_identifier";
    public final static String kFMERead_NumEntries = "fme_num_entries";
    public final static String kFMERead_Extents = "fme_extents";

    public final static String kFMERead_SearchType = "fme_search_type";
    public final static String kFMERead_SelectColumns = "fme_select_columns";
    public final static String kFMERead_KeyColumns = "fme_key_columns";
    public final static String kFMERead_KeyValues = "fme_key_values";
    public final static String kFMERead_Where = "fme_where";
    /**
     * Envelope bound attribute names, one minimum and one maximum for each of the X, Y and Z axes.
     */
    public final static String kFMEMinX = "fme_min_x";
    public final static String kFMEMinY = "fme_min_y";
    public final static String kFMEMinZ = "fme_min_z";
    public final static String kFMEMaxX = "fme_max_x";
    public final static String kFMEMaxY = "fme_max_y";
    public final static String kFMEMaxZ = "fme_max_z";

    public final static int kMaxBatch = 1000;

    /**
     * Same text as the literal that getGeometryAndCoordSys passes to getAttributeString to read a
     * named part's coordinate system.
     */
    public final static String kCoordsysTrait = "Coordsys";
}
