package COM.elrolix.fmeobjects;

public final class FMETypes
{
    /**
     * Function succeeded.
     */
    public static final int FME_SUCCESS = 0;

    /**
     * Function failed.
     */
    public static final int FME_FAILURE = 1;

    // Geometry/Feature Types

    /**
     * The geometry of the current feature. Possible type values are:
     * <li>fme_no_geom</li>
     * <li>fme_point</li>
     * <li>fme_line</li>
     * <li>fme_area</li>
     * <li>fme_text</li>
     * <li>fme_ellipse</li>
     * <li>fme_arc</li>
     * <li>fme_undefined</li>
     */
    public static final String FME_TYPE = "fme_type";

    /**
     * A feature that has no specific geometry.
     */
    public static final String FME_TYPE_NOGEOM = "fme_no_geom";

    /**
     * A point entity.
     */
    public static final String FME_TYPE_POINT = "fme_point";

    /**
     * A line or curve entity.
     */
    public static final String FME_TYPE_LINE = "fme_line";

    /**
     * An area entity.
     */
    public static final String FME_TYPE_AREA = "fme_area";

    /**
     * A text entity.
     */
    public static final String FME_TYPE_TEXT = "fme_text";

    /**
     * An ellipse entity. This type also comes with primary axis, secondary axis and
     * rotation attributes, listed below.
     */
    public static final String FME_TYPE_ELLIPSE = "fme_ellipse";

    /**
     * An arc (portion of an ellipse) entity. This type also comes with start angle and
     * sweep angle attributes, listed below.
     */
    public static final String FME_TYPE_ARC = "fme_arc";

    /**
     * No geometry type can be assigned to this feature.
     */
    public static final String FME_TYPE_UNDEFINED = "fme_undefined";

    // Attributes

    /**
     * This attribute contains the rotation angle of an ellipse.
     */
    public static final String FME_ATTR_ROTATION = "fme_rotation";

    /**
     * This attribute contains the primary axis of an ellipse.
     */
    public static final String FME_ATTR_PRIMARY_AXIS = "fme_primary_axis";

    /**
     * This attribute contains the secondary axis of an ellipse.
     */
    public static final String FME_ATTR_SECONDARY_AXIS = "fme_secondary_axis";

    /**
     * This attribute contains the starting angle of an arc.
     */
    public static final String FME_ATTR_START_ANGLE = "fme_start_angle";

    /**
     * This attribute contains the sweep angle of an arc.
     */
    public static final String FME_ATTR_SWEEP_ANGLE = "fme_sweep_angle";

    /**
     * This attribute indicates the string of a text entity.
     */
    public static final String FME_ATTR_TEXT_STRING = "fme_text_string";

    /**
     * This attribute indicates the size of a text entity.
     */
    public static final String FME_ATTR_TEXT_SIZE = "fme_text_size";

    // Geometry type values

    /**
     * Geometry type is undefined.
     */
    public static final int FME_GEOM_UNDEFINED = 0x0000;

    /**
     * Geometry is a point type.
     */
    public static final int FME_GEOM_POINT = 0x0001;

    /**
     * Geometry is a line type.
     */
    public static final int FME_GEOM_LINE = 0x0002;

    /**
     * Geometry is an area type.
     */
    public static final int FME_GEOM_POLYGON = 0x0004;

    /**
     * Geometry is a donut type.
     */
    public static final int FME_GEOM_DONUT = 0x0008;

    /**
     * Geometry is a point-in-polygon type.
     */
    public static final int FME_GEOM_PIP = 0x0100;

    /**
     * Geometry is an aggregate type containing a collection of geometries.
     */
    public static final int FME_GEOM_AGGREGATE = 0x0200;

    // Geometry object type values

    /**
     * The iGeom type of a NULL geometry.
     */
    public static final int IFMENULL = 0;

    /**
     * The iGeom type of an Area geometry.
     */
    public static final int IFMEAREA = 1;

    /**
     * The iGeom type of a Simple Area geometry.
     */
    public static final int IFMESIMPLEAREA = 2;

    /**
     * The iGeom type of a Donut geometry.
     */
    public static final int IFMEDONUT = 3;

    /**
     * The iGeom type of an Ellipse geometry.
     */
    public static final int IFMEELLIPSE = 4;

    /**
     * The iGeom type of a Polygon geometry.
     */
    public static final int IFMEPOLYGON = 5;

    /**
     * The iGeom type of a Curve geometry.
     */
    public static final int IFMECURVE = 6;

    /**
     * The iGeom type of a Path geometry.
     */
    public static final int IFMEPATH = 7;

    /**
     * The iGeom type of a Segment geometry.
     */
    public static final int IFMESEGMENT = 8;

    /**
     * The iGeom type of an Arc geometry.
     */
    public static final int IFMEARC = 9;

    /**
     * The iGeom type of a Line geometry.
     */
    public static final int IFMELINE = 10;

    /**
     * The iGeom type of a Point geometry.
     */
    public static final int IFMEPOINT = 11;

    /**
     * The iGeom type of a Raster geometry.
     */
    public static final int IFMERASTER = 12;

    /**
     * The iGeom type of a Text geometry.
     */
    public static final int IFMETEXT = 13;

    /**
     * The iGeom type of an Aggregate geometry.
     */
    public static final int IFMEAGGREGATE = 14;

    /**
     * The iGeom type of a Multiple Area geometry.
     */
    public static final int IFMEMULTIAREA = 15;

    /**
     * The iGeom type of a Multiple Curve geometry.
     */
    public static final int IFMEMULTICURVE = 16;

    /**
     * The iGeom type of a Multiple Point geometry.
     */
    public static final int IFMEMULTIPOINT = 17;

    /**
     * The iGeom type of a Multiple Text geometry.
     */
    public static final int IFMEMULTITEXT = 18;

    /**
     * The iGeom type of a Face geometry.
     */
    public static final int IFMEFACE = 19;

    /**
     * The iGeom type of a Surface geometry.
     */
    public static final int IFMESURFACE = 20;

    /**
     * The iGeom type of a Triangle Strip Geometry.
     */
    public static final int IFMETRIANGLESTRIP = 21;

    /**
     * The iGeom type of a Triangle Fan Geometry.
     */
    public static final int IFMETRIANGLEFAN = 22;

    /**
     * The iGeom type of a Composite Surface geometry.
     */
    public static final int IFMECOMPOSITESURFACE = 23;

    /**
     * The iGeom type of a Solid geometry.
     */
    public static final int IFMESOLID = 24;

    /**
     * The iGeom type of a Box geometry.
     */
    public static final int IFMEBOX = 25;

    /**
     * The iGeom type of an Extrusion geometry.
     */
    public static final int IFMEEXTRUSION = 26;

    /**
     * The iGeom type of a BREP Solid geometry.
     */
    public static final int IBREPSOLID = 27;

    /**
     * The iGeom type of a Simple Surface geometry.
     */
    public static final int IFMESIMPLESURFACE = 28;

    /**
     * The iGeom type of a rectangular Face geometry.
     */
    public static final int IFMERECTANGLEFACE = 29;

    /**
     * The iGeom type of a MultiSurface geometry.
     */
    public static final int IFMEMULTISURFACE = 30;

    /**
     * The iGeom type of a MultiSolid geometry.
     */
    public static final int IFMEMULTISOLID = 31;

    /**
     * The iGeom type of a Simple Solid geometry.
     */
    public static final int IFMESIMPLESOLID = 32;

    /**
     * The iGeom type of a Composite Solid geometry.
     */
    public static final int IFMECOMPOSITESOLID = 33;

    /**
     * The iGeom type of a CSG Solid geometry.
     */
    public static final int IFMECSGSOLID = 34;

    /**
     * The iGeom type of a Mesh geometry.
     */
    public static final int IFMEMESH = 35;

    // Dimensions

    /**
     * Closing mode that averages Z values.
     */
    public static final int FME_CLOSE_3D_AVERAGE_MODE = 0;

    /**
     * Closing mode that extends the feature.
     */
    public static final int FME_CLOSE_3D_EXTEND_MODE = 1;

    /**
     * Closing mode that extends the feature or averages Z values.
     */
    public static final int FME_CLOSE_3D_EXTEND_OR_AVERAGE_Z_MODE = 2;

    /**
     * 2D geometry dimension.
     */
    public static final int FME_TWO_D = 2;

    /**
     * 3D geometry dimension.
     */
    public static final int FME_THREE_D = 3;

    // Handedness

    /**
     * Right hand rule.
     */
    public static final int FME_RIGHT_HAND_RULE = 0;

    /**
     * Left hand rule.
     */
    public static final int FME_LEFT_HAND_RULE = 1;

    // Attribute data types

    // Invalid data type
    public static final int FME_ATTR_UNDEFINED = 0;

    // Boolean type
    public static final int FME_ATTR_BOOLEAN = 1;

    // Integer types
    public static final int FME_ATTR_INT8 = 2;

    /**
     * Codes 2 to 7 pair signed and unsigned integers by width: even codes are signed, odd codes
     * unsigned, and each pair doubles the width (8, 16, 32 bits). The 64-bit pair sits at 13 and
     * 14, after the string codes, so width cannot be worked out from the code beyond 7.
     */
    public static final int FME_ATTR_UINT8 = 3;

    /**
     * Signed 16-bit, the same range as Java short.
     */
    public static final int FME_ATTR_INT16 = 4;

    /**
     * Unsigned 16-bit covers 0 to 65535, which does not fit in a Java short; such values have to
     * be held in an int or wider.
     */
    public static final int FME_ATTR_UINT16 = 5;

    /**
     * Signed 32-bit, the same range as Java int.
     */
    public static final int FME_ATTR_INT32 = 6;

    /**
     * Unsigned 32-bit goes up to 4294967295, which exceeds Integer.MAX_VALUE. In Java it needs a
     * long to keep values above 2147483647 from turning negative.
     */
    public static final int FME_ATTR_UINT32 = 7;

    // Real types
    public static final int FME_ATTR_REAL32 = 8;

    /**
     * 64-bit real, the same width as Java double.
     */
    public static final int FME_ATTR_REAL64 = 9;

    /**
     * No Java primitive is 80 bits wide. Holding this in a double keeps only double precision, so
     * digits beyond about 15 to 17 significant figures do not survive.
     */
    public static final int FME_ATTR_REAL80 = 10;

    // String type
    public static final int FME_ATTR_STRING = 11;

    // Encoded String type
    public static final int FME_ATTR_ENCODED_STRING = 12;

    /**
     * Signed 64-bit, the same range as Java long. It is numbered 13 here but 3 in
     * FME_DATA_TYPE_INT64.
     */
    public static final int FME_ATTR_INT64 = 13;

    /**
     * Unsigned 64-bit goes up to 18446744073709551615, beyond Long.MAX_VALUE. FMEUInt64 in this
     * package holds such values in a BigInteger for that reason.
     */
    public static final int FME_ATTR_UINT64 = 14;

    // CsgMode Constants

    /**
     * Used to build solids using a Union (OR) Operation.
     */
    public static final int FME_CSG_UNION = 1;

    /**
     * Used to build solids using a Difference (\) Operation.
     */
    public static final int FME_CSG_DIFFERENCE = 2;

    /**
     * Used to build solids using an Intersection (AND) Operation.
     */
    public static final int FME_CSG_INTERSECTION = 3;

    // Resampling methods

    /**
     * Nearestneighbor resampling.
     */
    public static final int FME_NEARESTNEIGHBOR = 0;

    /**
     * Bilinear resampling.
     */
    public static final int FME_BILINEAR = 1;

    /**
     * Bicubic resampling.
     */
    public static final int FME_BICUBIC = 2;

    /**
     * Resampling method that averages 4 raster pixels.
     */
    public static final int FME_AVERAGE4 = 3;

    /**
     * Resampling method that averages 16 raster pixels.
     */
    public static final int FME_AVERAGE16 = 4;

    /**
     * use the resampling method found in the source raster.
     */
    public static final int FME_SOURCE = 255;

    // Raster cell handling

    /**
     * Stretch the raster cells.
     */
    public static final int FME_STRETCH_CELLS = 0;

    /**
     * Keep the raster cells square.
     */
    public static final int FME_SQUARE_CELLS = 1;

    /**
     * Preserve the raster cells.
     */
    public static final int FME_PRESERVE_CELLS = 2;

    // Raster access patterns

    /**
     * Randomly read regions from the raster.
     */
    public static final int FME_ACCESS_PATTERN_RANDOM = 0;

    /**
     * Read the raster in consecutive horizontal slices.
     */
    public static final int FME_ACCESS_PATTERN_HORIZONTAL = 1;

    /**
     * Read the raster in consecutive vertical slices.
     */
    public static final int FME_ACCESS_PATTERN_VERTICAL = 2;

    /**
     * Fixed tile type.
     */
    public static final int FME_TILE_TYPE_FIXED = 0;

    /**
     * Flexible tile type.
     */
    public static final int FME_TILE_TYPE_FLEXIBLE = 1;

    /**
     * The null data type.
     */
    public static final int FME_DATA_TYPE_NULL = -1;

    /**
     * A 64-bit real data type.
     */
    public static final int FME_DATA_TYPE_REAL64 = 0;

    /**
     * A 32-bit real data type.
     */
    public static final int FME_DATA_TYPE_REAL32 = 1;

    /**
     * A 64-bit unsigned integer data type.
     */
    public static final int FME_DATA_TYPE_UINT64 = 2;

    /**
     * A 64-bit signed integer data type.
     */
    public static final int FME_DATA_TYPE_INT64 = 3;

    /**
     * A 32-bit unsigned integer data type.
     */
    public static final int FME_DATA_TYPE_UINT32 = 4;

    /**
     * A 32-bit signed integer data type.
     */
    public static final int FME_DATA_TYPE_INT32 = 5;

    /**
     * A 16-bit unsigned integer data type.
     */
    public static final int FME_DATA_TYPE_UINT16 = 6;

    /**
     * A 16-bit signed integer data type.
     */
    public static final int FME_DATA_TYPE_INT16 = 7;

    /**
     * An 8-bit unsigned integer data type.
     */
    public static final int FME_DATA_TYPE_UINT8 = 8;

    /**
     * An 8-bit signed integer data type.
     */
    public static final int FME_DATA_TYPE_INT8 = 9;

    // Severity Levels

    /**
     * An informative message.
     */
    public static final int FME_INFORM = 0;

    /**
     * A non-fatal warning.
     */
    public static final int FME_WARN = 1;

    /**
     * An error.
     */
    public static final int FME_ERROR = 2;

    /**
     * A fatal error.
     */
    public static final int FME_FATAL = 3;

    /**
     * A statistic message.
     */
    public static final int FME_STATISTIC = 4;

    /**
     * A status report message.
     */
    public static final int FME_STATUSREPORT = 5;

    // Draping Method

    /**
     * Drape by face.
     */
    public static final int BY_FACE = 0;

    // Case

    /**
     * ALL uppercase.
     */
    public static final int FME_UPPERCASE = 1;

    /**
     * all lowercase.
     */
    public static final int FME_LOWERCASE = 2;

    /**
     * Title case.
     */
    public static final int FME_TITLECASE = 3;

    /**
     * Full title case.
     */
    public static final int FME_FULLTITLECASE = 4;

    // FMEList element method

    /**
     * Retrieve only the element name.
     */
    public static final int FME_NAME = 1;

    /**
     * Retrieve only the element value.
     */
    public static final int FME_VALUE = 2;

    /**
     * Retrieve the name and value.
     */
    public static final int FME_NAME_VAL = 3;

    /**
     * Retrieve attribute lists.
     */
    public static final int FME_ATTR_LIST = 4;

    /**
     * Arcs by center point.
     */
    public static final int FME_ARC_BY_CENTER_POINT = 0;

    /**
     * Arcs by center point, start point and end point.
     */
    public static final int FME_ARC_BY_CENTER_POINT_START_END = 1;

    /**
     * Arcs by the bulge value.
     */
    public static final int FME_ARC_BY_BULGE = 2;

    /**
     * Arcs by the three points on the arc.
     */
    public static final int FME_ARC_BY_3_POINTS = 3;

    // Interpretations

    /**
     * The null data type.
     */
    public static final int FME_INTERPRETATION_NULL = -1;

    /**
     * A 64-bit real data type.
     */
    public static final int FME_INTERPRETATION_REAL64 = 0;

    /**
     * A 32-bit real data type.
     */
    public static final int FME_INTERPRETATION_REAL32 = 1;

    /**
     * A 64-bit unsigned integer data type.
     */
    public static final int FME_INTERPRETATION_UINT64 = 2;

    /**
     * A 64-bit signed integer data type.
     */
    public static final int FME_INTERPRETATION_INT64 = 3;

    /**
     * A 32-bit unsigned integer data type.
     */
    public static final int FME_INTERPRETATION_UINT32 = 4;

    /**
     * A 32-bit signed integer data type.
     */
    public static final int FME_INTERPRETATION_INT32 = 5;

    /**
     * A 16-bit unsigned integer data type.
     */
    public static final int FME_INTERPRETATION_UINT16 = 6;

    /**
     * A 16-bit signed integer data type.
     */
    public static final int FME_INTERPRETATION_INT16 = 7;

    /**
     * An 8-bit unsigned integer data type.
     */
    public static final int FME_INTERPRETATION_UINT8 = 8;

    /**
     * An 8-bit signed integer data type.
     */
    public static final int FME_INTERPRETATION_INT8 = 9;

    /**
     * A 24-bit red, green and blue color.
     */
    public static final int FME_INTERPRETATION_RGB24 = 10;

    /**
     * A 32-bit red, green, blue and alpha color.
     */
    public static final int FME_INTERPRETATION_RGBA32 = 11;

    /**
     * A 48-bit red, green and blue color.
     */
    public static final int FME_INTERPRETATION_RGB48 = 12;

    /**
     * A 64-bit red, green, blue and alpha color.
     */
    public static final int FME_INTERPRETATION_RGBA64 = 13;

    /**
     * An 8-bit gray value.
     */
    public static final int FME_INTERPRETATION_GRAY8 = 14;

    /**
     * A 16-bit gray value.
     */
    public static final int FME_INTERPRETATION_GRAY16 = 15;

    /**
     * An 8-bit red color band.
     */
    public static final int FME_INTERPRETATION_RED8 = 0x40;

    /**
     * A 16-bit red color band.
     */
    public static final int FME_INTERPRETATION_RED16 = 0x41;

    /**
     * An 8-bit green color band.
     */
    public static final int FME_INTERPRETATION_GREEN8 = 0x42;

    /**
     * A 16-bit green color band.
     */
    public static final int FME_INTERPRETATION_GREEN16 = 0x43;

    /**
     * An 8-bit blue color band.
     */
    public static final int FME_INTERPRETATION_BLUE8 = 0x44;

    /**
     * A 16-bit blue color band.
     */
    public static final int FME_INTERPRETATION_BLUE16 = 0x45;

    /**
     * An 8-bit alpha band.
     */
    public static final int FME_INTERPRETATION_ALPHA8 = 0x46;

    /**
     * A 16-bit alpha band.
     */
    public static final int FME_INTERPRETATION_ALPHA16 = 0x47;

    /**
     * A string data type.
     */
    public static final int FME_INTERPRETATION_STRING = 0x100;

    // Reinterpret modes

    /**
     * set to reinterpret entire raster.
     */
    public static final int FME_REINTERPRET_MODE_RASTER = 0x01;

    /**
     * set to reinterpret a band of a raster.
     */
    public static final int FME_REINTERPRET_MODE_BAND = 0x02;

    /**
     * set to reinterpret the palette of a raster.
     */
    public static final int FME_REINTERPRET_MODE_PALETTE = 0x03;

    // Appearance libraries

    /**
     * The Appearances library.
     */
    public static final int FME_LIB_APPEARANCE = 0;

    /**
     * The Textures library.
     */
    public static final int FME_LIB_TEXTURE = 1;

    /**
     * The Rasters library.
     */
    public static final int FME_LIB_RASTER = 2;

    /**
     * The Geometry Definition library.
     */
    public static final int FME_LIB_GEOMETRY_DEFINITION = 3;

    // Texture mappers

    /**
     * Map to the alpha coefficient.
     */
    public static final int FME_MAPPER_ALPHA_MAP = 0;

    /**
     * Map to the alpha mask.
     */
    public static final int FME_MAPPER_ALPHA_MASK = 1;

    /**
     * Map to the ambient color.
     */
    public static final int FME_MAPPER_AMBIENT_MAP = 2;

    /**
     * Map to the ambient mask.
     */
    public static final int FME_MAPPER_AMBIENT_MASK = 3;

    /**
     * Map to the diffuse color.
     */
    public static final int FME_MAPPER_DIFFUSE_MAP = 4;

    /**
     * Map to the diffuse mask.
     */
    public static final int FME_MAPPER_DIFFUSE_MASK = 5;

    /**
     * Map to the emissive color.
     */
    public static final int FME_MAPPER_EMISSIVE_MAP = 6;

    /**
     * Map to the emissive mask.
     */
    public static final int FME_MAPPER_EMISSIVE_MASK = 7;

    /**
     * Map to the specular shininess.
     */
    public static final int FME_MAPPER_SHININESS_MAP = 8;

    /**
     * Map to the specular shininess mask.
     */
    public static final int FME_MAPPER_SHININESS_MASK = 9;

    /**
     * Map to the specular color.
     */
    public static final int FME_MAPPER_SPECULAR_MAP = 10;

    /**
     * Map to the specular mask.
     */
    public static final int FME_MAPPER_SPECULAR_MASK = 11;

    /**
     * Map to the bump map.
     */
    public static final int FME_MAPPER_BUMP_MAP = 12;

    /**
     * Map to the bump mask.
     */
    public static final int FME_MAPPER_BUMP_MASK = 13;

    // Texture wrapping

    /**
     * Repeat the texture in both u and v.
     */
    public static final int FME_TEXTURE_REPEAT_BOTH = 0x0000;

    /**
     * Clamp the texture in both u and v.
     */
    public static final int FME_TEXTURE_CLAMP_BOTH = 0x0001;

    /**
     * Clamp u, repeat v.
     */
    public static final int FME_TEXTURE_CLAMP_U_REPEAT_V = 0x0003;

    /**
     * Repeat u, clamp v.
     */
    public static final int FME_TEXTURE_REPEAT_U_CLAMP_V = 0x0004;

    /**
     * Mirror the texture.
     */
    public static final int FME_TEXTURE_MIRROR = 0x0008;

    /**
     * Fill the border.
     */
    public static final int FME_TEXTURE_BORDER_FILL = 0x0010;

    /**
     * No texture wrapping.
     */
    public static final int FME_TEXTURE_NONE = 0x0020;

    /**
     * Transporter kinds are numbered from 0 like the other selector groups. Here 0 selects TCP/IP;
     * it is not a failure or undefined marker.
     */
    public static final int FME_TRANSPORTER_TCPIP = 0;

    /**
     * Distinct from FME_TRANSPORTER_TCPIP. The two must not be merged even though both are TCP/IP.
     */
    public static final int FME_TRANSPORTER_TCPIP_ATTRIBUTE = 1;

    /**
     * The last transporter kind. Codes run 0 to 2 with no gaps.
     */
    public static final int FME_TRANSPORTER_FILE = 2;

    //
    // FMEReader property names
    //

    /**
     * The type of search which this Reader will perform.
     */
    public static final String kFMERead_SearchType = "fme_search_type";

    /**
     * Search for all features.
     */
    public static final String kFMERead_AllFeatures = "fme_all_features";

    /**
     * Search for features whose envelopes intersect a search envelope.
     */
    public static final String kFMERead_EnvelopeIntersects = "fme_envelope_intersects";

    /**
     * Search by envelope IDs.
     */
    public static final String kFMERead_EnvelopeIDs = "fme_envelope_ids";

    /**
     * Search for the closest features.
     */
    public static final String kFMERead_Closest = "fme_closest";

    /**
     * Search for a specified feature.
     */
    public static final String kFMERead_SpecifiedFeature = "fme_specified_feature";

    /**
     * Search for a list of specified features.
     */
    public static final String kFMERead_SpecifiedFeaturelist = "fme_specified_feature_list";

    /**
     * Search for a range of specified features.
     */
    public static final String kFMERead_SpecifiedFeatureRange = "fme_specified_feature_range";

    /**
     * Execute an SQL statement.
     */
    public static final String kFMERead_ExecuteSQL = "fme_execute_sql";

    /**
     * Join to a secondary database table.
     */
    public static final String kFMERead_DBJoin = "fme_db_join";

    /**
     * Read the metadata of the dataset.
     */
    public static final String kFMERead_Metadata = "fme_metadata";

    /**
     * Retrieve the list of available versions.
     */
    public static final String kFMERead_GetVersionList = "fme_get_version_list";

    /**
     * Retrieve the list of historical versions.
     */
    public static final String kFMERead_GetHistoricalVersionList = "fme_get_historical_version_list";

    /**
     * Wildcard that selects all reader properties.
     */
    public static final String kFME_ReaderPropAll = "*";

    /**
     * The SQL statement.
     */
    public static final String kFMERead_SQLStatement = "fme_sql_statement";

}
