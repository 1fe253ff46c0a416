package COM.elrolix.fmeobjects;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public interface IFMEFeature
{
	// feature types
	public static final String FME_TYPE = "fme_type";
	/**
	 * Constant name and value differ in spelling: FME_TYPE_NOGEOM holds "fme_no_geom". Comparisons
	 * are on the exact string.
	 */
	public static final String FME_TYPE_NOGEOM = "fme_no_geom";
	public static final String FME_TYPE_POINT = "fme_point";
	public static final String FME_TYPE_LINE = "fme_line";
	public static final String FME_TYPE_AREA = "fme_area";
	public static final String FME_TYPE_TEXT = "fme_text";
	public static final String FME_TYPE_ELLIPSE = "fme_ellipse";
	public static final String FME_TYPE_ARC = "fme_arc";
	public static final String FME_TYPE_UNDEFINED = "fme_undefined";
	
	// feature attributes
	public static final String FME_ATTR_ROTATION = "fme_rotation";
	public static final String FME_ATTR_PRIMARY_AXIS = "fme_primary_axis";
	public static final String FME_ATTR_SECONDARY_AXIS = "fme_secondary_axis";
	public static final String FME_ATTR_START_ANGLE = "fme_start_angle";
	public static final String FME_ATTR_SWEEP_ANGLE = "fme_sweep_angle";
	public static final String FME_ATTR_TEXT_STRING = "fme_text_string";
	public static final String FME_ATTR_TEXT_SIZE = "fme_text_size";
	
	// Geometry types
	public static final int FME_GEOM_UNDEFINED = 0;
	public static final int FME_GEOM_POINT = 1;
	public static final int FME_GEOM_LINE = 2;
	public static final int FME_GEOM_POLYGON = 4;
	public static final int FME_GEOM_DONUT = 8;
	/**
	 * Each geometry type is a distinct single bit: 1, 2, 4, 8, then 1 << 8 = 256 and 1 << 9 = 512.
	 * The values 16 through 128 are left unused.
	 */
	public static final int FME_GEOM_PIP = (1 << 8);
	public static final int FME_GEOM_AGGREGATE = (1 << 9);
	
	// Coordinate system dimensionality
	public static final int FME_TWO_D = 2;
	/**
	 * The values equal the number of axes, 2 and 3.
	 */
	public static final int FME_THREE_D = 3;
	
	// Reference system handedness
	public static final int FME_RIGHT_HAND_RULE = 0;
	/**
	 * Right-hand is 0, so an int left at zero selects right-hand orientation.
	 */
	public static final int FME_LEFT_HAND_RULE = 1;
	
	// feature attribute types
	public static final int FME_ATTR_UNDEFINED = 0;
	/**
	 * These int codes share the FME_ATTR_ prefix with the attribute-name strings above. For
	 * example, FME_ATTR_STRING is 11 while FME_ATTR_TEXT_STRING is "fme_text_string"; only the
	 * Java type tells them apart.
	 */
	public static final int FME_ATTR_BOOLEAN = 1;
	public static final int FME_ATTR_INT8 = 2;
	public static final int FME_ATTR_UINT8 = 3;
	public static final int FME_ATTR_INT16 = 4;
	public static final int FME_ATTR_UINT16 = 5;
	public static final int FME_ATTR_INT32 = 6;
	/**
	 * UINT32 values reach 4294967295, which is more than int's 2147483647, so a Java int cannot
	 * hold every value of this type.
	 */
	public static final int FME_ATTR_UINT32 = 7;
	public static final int FME_ATTR_REAL32 = 8;
	public static final int FME_ATTR_REAL64 = 9;
	public static final int FME_ATTR_REAL80 = 10;
	public static final int FME_ATTR_STRING = 11;
	public static final int FME_ATTR_ENCODED_STRING = 12;
	/**
	 * The codes are not ordered by width. INT64 and UINT64 come after ENCODED_STRING as 13 and 14,
	 * so a range test such as type <= FME_ATTR_REAL80 leaves out both 64-bit integer types.
	 */
	public static final int FME_ATTR_INT64 = 13;
	/**
	 * UINT64 values reach 18446744073709551615, beyond Long.MAX_VALUE of 9223372036854775807. Read
	 * and write them through getULongAsBigIntAttribute and setBigIntAsULongAttribute, which use
	 * BigInteger.
	 */
	public static final int FME_ATTR_UINT64 = 14;

	// Dispose the feature and release any resources associated to it.
	public void dispose();

	// Get the string value of an attribute.
	public String getStringAttribute(String name) throws FMEException;

	// Get the byte array value of an attribute.
	public byte [] getByteArrayAttribute(String name) throws FMEException;

	// Get the binary value of an attribute.
	public byte [] getBinaryAttribute(String name) throws FMEException;

	// Get BigInteger value of an attribute (take care of range for Java).
	public BigInteger getULongAsBigIntAttribute(String name) throws FMEException;

	// Get the long value of an attribute.
	public long getLongAttribute(String name) throws FMEException;

	// Get the integer value of an attribute.
	public int getIntAttribute(String name) throws FMEException;

	// Get the byte value of an attribute.
	public byte getByteAttribute(String name) throws FMEException;

	// Get the short value of an attribute.
	public short getShortAttribute(String name) throws FMEException;
 
	// Get the double value of an attribute.
	public double getDoubleAttribute(String name) throws FMEException;

	// Get the float value of an attribute.
	public float getFloatAttribute(String name) throws FMEException;
 
	// Get the boolean value of an attribute.
	public boolean getBooleanAttribute(String name) throws FMEException;
 
	// Check to see if an attribute exists.
	public boolean attributeExists(String name);
 
	// Remove an attribute.
	public void removeAttribute(String name);
 
	// Remove list attribute.
	public void removeListAttribute(String name);
 
	// Get names of all attributes for the current feature.
	public void getAllAttributeNames(IFMEStringArray attributes);
 
	//Get names of all attributes for the current feature as ArrayList.
	public void getAllAttributeNames(ArrayList<String> attributes);
 
	// Set string value of an attribute.
	public void setStringAttribute(String name, String value);
 
	// Set byte array value of an attribute.
	public void setByteArrayAttribute(String name, byte[] value);
 
	// Set binary value of an attribute.
	public void setBinaryAttribute(String name, byte[] value);
 
	// Set double value of an attribute.
	public void setDoubleAttribute(String name, double value);
 
	// Set byte value of an attribute.
	public void setByteAttribute(String name, byte value);
 
	// Set float value of an attribute.
	public void setFloatAttribute(String name, float value);
 
	// Set BigInteger value of an attribute (take care of ranges for Java).
	public void setBigIntAsULongAttribute(String name, BigInteger value) throws FMEException;

	// Set long value of an attribute.
	public void setLongAttribute(String name, long value);
 
	// Set int value of an attribute.
	public void setIntAttribute(String name, int value);
 
	// Set short value of an attribute.
	public void setShortAttribute(String name, short value);
 
	// Set boolean value of an attribute.
	public void setBooleanAttribute(String name, boolean value);
 
	// Set no value for an attribute.
	public void setAttribute(String name);
 
	// Set the delimiter string with which to delimit each element in a list of
	// sequenced attributes.
	public void setSequencedAttribute(String name, String value);
 
	// Set feature type of current feature.
	public void setFeatureType(String ftype);
 
	// Get feature type of current feature.
	public String getFeatureType();
 
	// Set geometry type. Valid values are FME_GEOM_UNDEFINED, FME_GEOM_POINT,
	// FME_GEOM_LINE, FME_GEOM_POLYGON, FME_GEOM_DONUT and FME_GEOM_AGGREGATE.
	public void setGeometryType(int geomType);
 
	// Gets geometry type. As above.
	public int getGeometryType();
 
	// Get dimension of current feature. This attribute returns FME_TWO_D or FME_THREE_D.
	public int getDimension();
 
	// Set dimension of current feature, e.g. this identifies a
	// FME_TWO_D or FME_THREE_D feature.
	public void setDimension(int dim);
 
	// Get number of coordinates defining geometry of current feature.
	public int numCoords();
 
	// Clears geometry of current feature.
	public void resetCoords();
 
	// Return 2D coordinate at index i of current feature.
	public double[] get2DCoordinate(int i) throws FMEException;

	// Return 3D coordinate at index i of current feature.
	public double[] get3DCoordinate(int i) throws FMEException;

	// Gets X point at index i.
	public double getXCoordinate(int i);
 
	// Gets Y point at index i.
	public double getYCoordinate(int i);
 
	// Gets Z point at index i.
	public double getZCoordinate(int i);
 
	// Adds a 2D point to the end of the coordinate list.
	public void add2DCoordinate(double x, double y);
 
	// Adds a 3D point to the end of the coordinate list.
	public void add3DCoordinate(double x, double y, double z);
 
	// Returns the coordinate system. The system of coordinates in which the
	// current feature is specified, eg. 24/UTM Zone 24 (metres)
	public String getCoordSys();
 
	// Sets the coordinate system. The system of coordinates in which the
	// current feature is specified, eg. 24/UTM Zone 24 (Metres)
	public void setCoordSys(String inCS);
 
	// Run a transformer on the current feature and returns a string result
	public String performFunction(String functionStr) throws FMEException;
 
	// Clears out both attributes and coordinates of current feature. Has to be
	// used with caution! Feature type is not reset using this method.
	public void resetFeature() throws FMEException;
 
	// Creates a copy of 'anFMEFeature' feature; copies both attributes and coordinates.
	public void clone(IFMEFeature anFMEFeature) throws FMEException;
 
	// Copy attributes from 'srcFeature' into current feature.
	public void cloneAttributes(IFMEFeature srcFeature) throws FMEException;
 
	// Merges attributes
	public void mergeAttributes(IFMEFeature srcFeature) throws FMEException;
 
	// Merges attributes using namePrefix
	public void mergeAttributesWithPrefix(IFMEFeature srcFeature, String namePrefix) throws FMEException;
 
	// Rotates geometry of current feature by input angle.
	public void rotate2D(double rotX, double rotY, double theta) throws FMEException;
 
	// Scales coordinates of current feature by given scaling factors.
	public void scale(double xscale, double yscale, double zscale) throws FMEException;
 
	// Translate coordinates of current feature by given offset.
	public void offset(double xoffset, double yoffset, double zoffset) throws FMEException;
 
	// Interpolate an input arc using the arc definition (both endpoints and one intermediate
	// point of the arc). Returns list of arc points.
	public void convertArcToPoints(double x1, double y1, double x2, double y2,
								   int intermediate, double arx, double ary, double radius)
		throws FMEException;

	// Converts a sequence of of output points into an arc definition.
	public void convertPointsToArc(String entityHandle, String param3, String arcType) throws FMEException;
	
	// Interpolate a spline using its definition
	public void interpolateSpline(int numPts, boolean doAcCurve) throws FMEException;

	// Returns the bounding box for the current feature in 2D
	public double[] boundingBox() throws FMEException;

	// Returns the bounding cube for the current feature in 3D.
	public double[] boundingCube() throws FMEException;

	// This method calculates and returns a point guaranteed to be inside the
	// given polygon. It is guaranteed not to be on the border of the polygon.
	public double[] generatePointInPolygon(boolean includeHoles) throws FMEException;
 
	// Splits a feature with many coordinates into multiple features with fewer coordinates.
	public boolean chopUp(int adjCoords) throws FMEException;
 
	// Builds a list of features that make up an aggregate feature.
	public void buildAggregateFeat(IFMEFeatureVector fFeatureList) throws FMEException;
 
	// Builds a list of features that make up an aggregate feature.
	public void splitAggregate(IFMEFeatureVector collection, boolean clone) throws FMEException;
 
	// Builds a list of features that make up a donut.
	public void getDonutParts(IFMEFeatureVector fFeatureList) throws FMEException;
 
	// Converts a feature list for a collection of donuts into a single feature with a donutlist.
	public void makeDonuts(IFMEFeatureVector fFeatureList, boolean clone) throws FMEException;
 
	// Get value of a list attribute specified by name.
	@Deprecated
	public boolean getListAttribute(String name, IFMEStringArray stringArray);
 
	// Assign a list of elements to a list attribute specified by name.
	@Deprecated
	public void setListAttribute(String name, IFMEStringArray stringArray);
 
	// Returns a list of all sequenced attribute names for the current feature.
	public void getSequencedAttributeList(IFMEStringArray stringArray);
 
	// Sets the orientation of a feature. May take option of FME_RIGHT_HAND_RULE or FME_LEFT_HAND_RULE.
	public void orient(int orientation) throws FMEException;

	// Gets orientation of a feature.
	public int orient();

	// Reproject spatial coordinates of current feature to given coordinate system.
	public void reproject(String coordsys) throws FMEException;

	// Buffers a geometry by taking all points within a given distance of the original geometry.
	public void buffer(double distance, double tolerance) throws FMEException;

	// Returns an outer shell of the current feature.
	public void outerShell() throws FMEException;

	// Get geometry of current feature as ESRI OGC WKT string.
	public String exportGeometryToOGCWKT() throws FMEException;

	// Set geometry of current feature from ESRI OGC WKT string.
	public void importGeometryFromOGCWKT(String wtkIn) throws FMEException;

	// Get geometry of current feature as ESRI OGC WKB.
	public byte[] exportGeometryToOGCWKB() throws FMEException;

	// Set geometry of current feature from ESRI OGC WKB string y.
	public void importGeometryFromOGCWKB(byte[] y) throws FMEException;

	// Processes the given feature and returns a collection of features.
	public void processFeatures(IFMEFeatureVector fFeatures, IFMEStringArray optionsList) throws FMEException;

	// Initializes an interator for a composite FME Geometry.
	public IFMEPartIterator getPartIterator(boolean noBlock, boolean alwaysReturnNull);

	// Ends iteration of a composite FME Geometry.
	public void destroyPartIterator(IFMEPartIterator iter);

	// Check is this feature contains geometry.
	public boolean hasGeometry();

	// Return number of vertices for this geometry.
	public int numVertices();

	// Return number of parts for this geometry.
	public int numParts(boolean noBlock, boolean alwaysReturnNull);

	// Adds coordinates to for the current on feature.
	public void addCoordinates(double[] x, double[] y, double[] z);

	// Get all the coordinates of the current feature.
	public double[][] getCoordinates();

	// Perform counterclockwise 2D matrix transformation, (z=0) on the geometry of the current feature.
	public void matrixTransform(double a11, double a12, double a21, double a22) throws FMEException;

	// Perform counterclockwise 3D matrix transformation on the geometry of the current feature.
	public void matrixTransform3D(double a11, double a12, double a13,
								  double a21, double a22, double a23,
								  double a31, double a32, double a33) throws FMEException;

	// Processes a feature on disk
	public void processFeaturesOnDisk(IFMEFeatureVectorOnDisk fFvod, IFMEStringArray optionsList) throws FMEException;

	public int serializeSize(IFMEStringArray optionArray);

	/**
	 * serialize and deserialize report failure only through their boolean result. Unlike most
	 * operations here, they declare no FMEException. Data is written to or read from y starting at
	 * offset.
	 */
	public boolean serialize(byte[] y, int offset, IFMEStringArray optionsList);

	public boolean deserialize(byte[] y, int offset, IFMEStringArray optionsList);

	public int getAttributeType(String name);

	public IFMEGeometry removeGeometry();

	public IFMEGeometry getGeometry();

	public void setGeometry(IFMEGeometry geometry);

	public boolean hasRichGeometry();

	public void convertArcToPointUseAttributes() throws FMEException;

	public String exportGeometryToOGCWKT2(int outputFlags) throws FMEException;

	public byte[] exportGeometryToOGCWKB2(int outputFlags) throws FMEException;

	public void changeCase(int caseType, String attrCaseMap, int dimension) throws FMEException;

	public void removeTraits(String traitOptions);

	public void convertAnyArcToPoints(double sx, double sy, double ex, double ey, int numPoints,
									  double cx, double cy, double radius) throws FMEException;

	public String getAttributeEncoding(String name);

	public void setAttributeNullWithType(String name, int attrType);

	public FMEAttributeProperties getAttributeNullMissingAndType(String name);
	
	// Get value of a list attribute specified by name.
	// Returns a list of elements.
	public List<String> getListAttribute(String name) throws FMEException;

	// Assign a list of elements to a list attribute specified by name.
	public void setListAttribute(String name, List<String> list);

	public void setListAttributeNonSequenced(String name, List<String> list);

}
