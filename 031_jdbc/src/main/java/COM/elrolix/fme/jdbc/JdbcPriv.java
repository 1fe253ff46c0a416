/*
 * Holds shared constants for the JDBC package: integer message ids and string keys, with no
 * methods, state or instance fields. Callers read the fields statically. Every field is a public
 * static final primitive or String set from a literal, so each is a compile-time constant that the
 * Java compiler copies into the classes that use it. Changing a value therefore reaches a caller
 * only after that caller is recompiled as well. The ints form two numbered blocks, and the strings
 * group into attribute names, geometry names, connection parameter suffixes, reader property names
 * and extent names.
 */
package COM.elrolix.fme.jdbc;

//------------------------------------------------------------------------------------------------

public class JdbcPriv
	{
	// all the resource string ids for FME-Infra-JDBC
	public static final int kMsg930000_FailedToLookUpHost			= 930000;
	public static final int kMsg930001_InvalidMetadataError			= 930001;
	public static final int kMsg930002_ErrorReadingColumn			= 930002;
	public static final int kMsg930003_UnsupportedReadColumnType	= 930003;
	public static final int kMsg930004_UnsupportedSearchType		= 930004;
	public static final int kMsg930005_RowCountErr					= 930005;
	public static final int kMsg930006_FailedToQueryFeatIdent		= 930006;
	public static final int kMsg930007_RefusingToDropTable			= 930007;
	public static final int kMsg930008_DropErr						= 930008;
	public static final int kMsg930009_RefusingToTruncateTable		= 930009;
	public static final int kMsg930010_TruncateErr					= 930010;
	public static final int kMsg930011_ExecutingTableCreate			= 930011;
	public static final int kMsg930012_FailedToCreateTable			= 930012;
	public static final int kMsg930013_ExecutingInsert				= 930013;
	public static final int kMsg930014_ErrorWritingFeature			= 930014;
	public static final int kMsg930015_UnsupportedWtrColumnType		= 930015;
	public static final int kMsg930016_VacuousWhere					= 930016;
	public static final int kMsg930017_EvalExpressionError			= 930017;
	public static final int kMsg930018_Commit						= 930018;
	public static final int kMsg930019_FailedToReadSchema			= 930019;
	public static final int kMsg930020_ConnectionInfo				= 930020;
	public static final int kMsg930021_FailCreateTableCantReadSchema	= 930021;
	public static final int kMsg930022_NotWritingAllAttributes		= 930022;
	public static final int kMsg930023_TableProbablyDoesNotExist	= 930023;
	public static final int kMsg930024_UnableToPreloadDriverClass	= 930024;
	public static final int kMsg930025_ConnectingUsingParameters	= 930025;
	public static final int kMsg930026_PreloadingDriver				= 930026;
	public static final int kMsg930027_InvalidIndexType				= 930027;
	public static final int kMsg930028_DriverInfo					= 930028;
	public static final int kMsg930029_ErrorDeletingFile			= 930029;
	public static final int kMsg930030_DeletingFile					= 930030;
	public static final int kMsg930031_UnsupportedSchemaColumnType	= 930031;
	public static final int kMsg930032_ReaderColumnMissing			= 930032;
	public static final int kMsg930033_FileReadOnly					= 930033;
	public static final int kMsg930034_ErrorReadingVersion			= 930034;
	public static final int kMsg930035_AmbiguousConnectionError		= 930035;
	public static final int kMsg930036_NoColumnsSelectedToRead		= 930036;
	public static final int kMsg930037_RestartFmeAndTryAgain		= 930037;
	public static final int kMsg930038_SpatialEnvelopeNotApplied	= 930038;
	public static final int kMsg930039_ExecutingReadSql				= 930039;
	public static final int kMsg930040_DoneLoggingMessage			= 930040;
	public static final int kMsg930041_MissingGeometryName			= 930041;
	public static final int kMsg930042_ExecutingUpdate				= 930042;
	public static final int kMsg930043_ExtentMetadataError			= 930043;
	public static final int kMsg930044_MsAccessCantCreateDbWithPw	= 930044;
	public static final int kMsg930045_NoJdbcPrefixInConnectionString	= 930045;
	public static final int kMsg930046_MaybeUnresolvedNamedConnection	= 930046;
	public static final int kMsg930047_DriverFromFuture				= 930047;
	public static final int kMsg930048_AutocommitMustBeEnabled		= 930048;
	public static final int kMsg930049_UsingDefaultCoordSys			= 930049;

	/**
	 * The second block starts at 932951 rather than continuing after 930049. Nothing here ties the
	 * two blocks together, and the compiler does not check that two int constants differ, so every
	 * id is unique only because each literal is written differently.
	 */
	public static final int kMsg932951_FoundSrid					= 932951;
	public static final int kMsg932952_FoundCoordSys				= 932952;
	public static final int kMsg932953_FailedToResolveSrid			= 932953;
	public static final int kMsg932954_InvalidCoordSysDescription	= 932954;
	public static final int kMsg932955_CoordinateSnappingMightOccur	= 932955;
	public static final int kMsg932956_UnableToRetrieveDbMetadata	= 932956;
	public static final int kMsg932957_UnresolvedRegionAws                      = 932957;
	public static final int kMsg932958_ServerResultLimitExceeded                = 932958;
	public static final int kMsg932959_LocalResultBufferLimitExceeded           = 932959;
	public static final int kMsg932960_NeedDelimiter                            = 932960;
	public static final int kMsg932961_BeginSQLExecuted                         = 932961;
	public static final int kMsg932962_EndSQLExecuted                           = 932962;
	public static final int kMsg932963_QueryFailed                              = 932963;
	public static final int kMsg932964_NeedPrimaryKey                           = 932964;
	public static final int kMsg932965_InvalidDistinguishedName                 = 932965;
	public static final int kMsg932966_InvalidLdapSQLQuery                      = 932966;
	public static final int kMsg932967_BatchSqlStatementFailure                 = 932967;
	public static final int kMsg932968_FailedToResolveSridNoContext             = 932968;
	public static final int kMsg932969_CommittingBeforeSchemaRead               = 932969;
	public static final int kMsg932970_ExecutingDelete                          = 932970;
	public static final int kMsg932971_LdapBaseDNProvidedByFME                  = 932971;
	public static final int kMsg932972_NoColumnsBeingWritten                    = 932972;
	public static final int kMsg932973_SkippingUnwritableColumn                 = 932973;
	public static final int kMsg932974_DisabledSSLCipherTroubleshoot		= 932974;
        /**
         * Like every id above, this one carries its number in its name as well as its value. At
         * 932976 it is the largest id in the class.
         */
        public static final int kMsg932976_UnableToRemoveStagedFile                 = 932976;

	// various per-feature attribute names
	public static final String kJdbcWhereClause   = "jdbc_where_clause";
	public static final String kJdbcType          = "jdbc_type";
	public static final String kJdbcNone          = "jdbc_none";
	
	// special geometry names
	public static final String kFME_MetaFMEPoint           = "fme_point";
	public static final String kFME_MetaFMENoGeom          = "fme_no_geom";
	public static final String kFME_MetaFMELine            = "fme_line";
	public static final String kFME_MetaFMEPolygon         = "fme_polygon";
	public static final String kFME_MetaFMEArea            = "fme_area";
	public static final String kFME_MetaFMEText            = "fme_text";
	public static final String kFME_MetaFMEEllipse         = "fme_ellipse";
	public static final String kFME_MetaFMEArc             = "fme_arc";
	public static final String kFME_MetaFMERectangle       = "fme_rectangle";
	public static final String kFME_MetaFMERndRect         = "fme_rounded_rectangle";
	public static final String kFME_MetaFMERaster          = "fme_raster";
        /**
         * The group goes on past the flat shapes to collections, surfaces, solids, point clouds
         * and feature tables, in the same lowercase fme_ pattern.
         */
        public static final String kFME_MetaFMECollection      = "fme_collection";
        public static final String kFME_MetaFMESurface         = "fme_surface";
        public static final String kFME_MetaFMESolid           = "fme_solid";
        public static final String kFME_MetaFMEPointCloud      = "fme_point_cloud";
        public static final String kFME_MetaFMEFeatureTable    = "fme_feature_table";
	
	// connection parameter name suffixes
	public static final String kUsername                      = "_USER_NAME";
	public static final String kPassword                      = "_PASSWORD";
	public static final String kJavaDriverClass               = "_JAVA_DRIVER_CLASS";
	public static final String kMaskConnectionString          = "_MASK_CONNECTION_STRING";
	public static final String kQueryTimeout                  = "_QUERY_TIMEOUT";
	public static final String kApplicationIntent             = "_APPLICATION_INTENT";
	public static final String kTransactionInterval           = "_TRANSACTION_INTERVAL";
	public static final String kStartTransaction              = "_START_TRANSACTION";
	public static final String kSearchEnvelope                = "_SEARCH_ENVELOPE";
	public static final String kConnectionProperties          = "_CONNECTION_PROPERTIES";
      
	// Reader specific property names
	public static final String kFME_ReaderPropAll          = "*";
	/**
	 * The remaining reader names are lowercase words joined by underscores, such as
	 * fme_envelope_intersects for kFMERead_EnvelopeIntersects and fme_sql_statement for
	 * kFMERead_SQLStatement.
	 */
	public static final String kFMERead_AllFeatures        = "fme_all_features";
	public static final String kFMERead_DBJoin             = "fme_db_join";
	public static final String kFMERead_EnvelopeIntersects = "fme_envelope_intersects";
	public static final String kFMERead_ExecuteSQL         = "fme_execute_sql";
	public static final String kFMERead_Metadata           = "fme_metadata";
	public static final String kFMERead_SQLStatement       = "fme_sql_statement";

	// properties

	public static final String kFMERead_FeatureType = "fme_feature_type";
	public static final String kFMERead_FMEType     = "fme_type";
	public static final String kFMERead_Geometry    = "fme_geometry";
      
	/**
	 * Field names in this run keep a Read marker that their values leave out. For example,
	 * kFMERead_KeyColumns holds fme_key_columns.
	 */
	public static final String kFMERead_FeatureIdentifier = "fme_feature_identifier";     
	public static final String kFMERead_NumEntries        = "fme_num_entries";        
	public static final String kFMERead_Extents           = "fme_extents";           
	public static final String kFMERead_SearchType        = "fme_search_type";        
	public static final String kFMERead_SelectColumns     = "fme_select_columns";     
	public static final String kFMERead_KeyColumns        = "fme_key_columns";        
	public static final String kFMERead_KeyValues         = "fme_key_values";         
	public static final String kFMERead_Where             = "fme_where";             
	public static final String kFMERead_Dimension         = "fme_dimension";         
	/**
	 * kFMERead_ContainsSpatialColumn is the one name here whose value is a phrase rather than a
	 * noun: fme_contains_spatial_column.
	 */
	public static final String kFMERead_ContainsSpatialColumn  = "fme_contains_spatial_column";

	// spatial extent property names
	public static final String kFMEMinX = "fme_min_x";
	public static final String kFMEMinY = "fme_min_y";
	public static final String kFMEMinZ = "fme_min_z";
	public static final String kFMEMaxX = "fme_max_x";
	public static final String kFMEMaxY = "fme_max_y";
	public static final String kFMEMaxZ = "fme_max_z";
    
    /**
     * The value starts with a capital C and is otherwise lowercase. Java String equality is case
     * sensitive, so a key spelled with different casing would not equal it.
     */
    public static final String kCoordsysTrait = "Coordsys";
    
    /**
     * A fixed application name string that sits outside any commented group. Like every other
     * field, it is inlined into callers at compile time.
     */
    public static final String kFMEApplicationName = "Safe Software FME";

	};
