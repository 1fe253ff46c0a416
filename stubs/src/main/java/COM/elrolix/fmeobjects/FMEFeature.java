/*
 * Stand-in for the host's feature: the in-memory feature of the host stand-in in stubs/ (the host
 * program cannot be had here). Attributes keep their type; nulls keep theirs; list attributes are
 * stored as name{i}. Members no plug-in calls throw UnsupportedOperationException.
 */
package COM.elrolix.fmeobjects;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

import COM.elrolix.fme.host.ParsableText;

public class FMEFeature implements IFMEFeature
{
   /** The value of an attribute set to null: it keeps the attribute type it was given. */
   private static final class NullValue
   {
      final int type_;

      NullValue(int type)
      {
         type_ = type;
      }
   }

   private static final Pattern kValuePattern = Pattern.compile("@Value\\(([^()]*)\\)");
   private static final Pattern kEvaluatePattern = Pattern.compile("^@EvaluateExpression\\(([^,]*),(.*),([^,]*)\\)$", Pattern.DOTALL);

   private final Map<String, Object> attributes_ = new LinkedHashMap<>();
   private final List<String> sequenced_ = new ArrayList<>();
   private String featureType_ = "";
   private String coordSys_ = "";
   private int geometryType_ = FME_GEOM_UNDEFINED;
   private IFMEGeometry geometry_ = new FMEGeometryTools().createNull();

   public void setOwnsNative(boolean owner)
   {
   }

   public void disposeNoNative()
   {
   }

   /**
    * An empty body here, since this stub keeps every value on the Java heap and has nothing to
    * free; the host's feature releases its native memory on dispose, and the feature must not be
    * used after that.
    */
   @Override
   public void dispose()
   {
   }

   private static String listName(String name, int i)
   {
      return name.contains("{}") ? name.replace("{}", "{" + i + "}") : name + "{" + i + "}";
   }

   private Object value(String name) throws FMEException
   {
      Object v = attributes_.get(name);
      if (v == null)
      {
         throw new FMEException("Attribute '" + name + "' is missing", 0, null);
      }
      return v instanceof NullValue ? null : v;
   }

   private String text(String name) throws FMEException
   {
      Object v = value(name);
      if (v == null)
      {
         throw new FMEException("Attribute '" + name + "' is null", 0, null);
      }
      return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString().trim();
   }

   @Override
   public String getStringAttribute(String name) throws FMEException
   {
      Object v = attributes_.get(name);
      if (v == null || v instanceof NullValue)
      {
         return v == null ? null : "";
      }
      return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
   }

   @Override
   public byte[] getByteArrayAttribute(String name) throws FMEException
   {
      Object v = value(name);
      return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
   }

   @Override
   public byte[] getBinaryAttribute(String name) throws FMEException
   {
      return getByteArrayAttribute(name);
   }

   @Override
   public BigInteger getULongAsBigIntAttribute(String name) throws FMEException
   {
      return new BigInteger(text(name));
   }

   @Override
   public long getLongAttribute(String name) throws FMEException
   {
      Object v = value(name);
      return v instanceof Number ? ((Number) v).longValue() : new java.math.BigDecimal(text(name)).longValue();
   }

   @Override
   public int getIntAttribute(String name) throws FMEException
   {
      return (int) getLongAttribute(name);
   }

   @Override
   public byte getByteAttribute(String name) throws FMEException
   {
      return (byte) getLongAttribute(name);
   }

   @Override
   public short getShortAttribute(String name) throws FMEException
   {
      return (short) getLongAttribute(name);
   }

   @Override
   public double getDoubleAttribute(String name) throws FMEException
   {
      Object v = value(name);
      return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(text(name));
   }

   @Override
   public float getFloatAttribute(String name) throws FMEException
   {
      return (float) getDoubleAttribute(name);
   }

   @Override
   public boolean getBooleanAttribute(String name) throws FMEException
   {
      Object v = value(name);
      if (v instanceof Boolean)
      {
         return (Boolean) v;
      }
      String s = text(name);
      return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equals("1");
   }

   @Override
   public boolean attributeExists(String name)
   {
      return attributes_.containsKey(name);
   }

   @Override
   public void removeAttribute(String name)
   {
      attributes_.remove(name);
      sequenced_.remove(name);
   }

   @Override
   public void removeListAttribute(String name)
   {
      for (int i = 0; attributes_.containsKey(listName(name, i)); i++)
      {
         removeAttribute(listName(name, i));
      }
   }

   @Override
   public void getAllAttributeNames(IFMEStringArray attributes)
   {
      attributes.clear();
      attributes_.keySet().forEach(attributes::append);
   }

   @Override
   public void getAllAttributeNames(ArrayList<String> attributes)
   {
      attributes.clear();
      attributes.addAll(attributes_.keySet());
   }

   private void put(String name, Object value)
   {
      attributes_.put(name, value);
   }

   @Override
   public void setStringAttribute(String name, String value)
   {
      put(name, value == null ? "" : value);
   }

   @Override
   public void setByteArrayAttribute(String name, byte[] value)
   {
      put(name, value.clone());
   }

   @Override
   public void setBinaryAttribute(String name, byte[] value)
   {
      setByteArrayAttribute(name, value);
   }

   @Override
   public void setDoubleAttribute(String name, double value)
   {
      put(name, value);
   }

   @Override
   public void setByteAttribute(String name, byte value)
   {
      put(name, value);
   }

   @Override
   public void setFloatAttribute(String name, float value)
   {
      put(name, value);
   }

   @Override
   public void setBigIntAsULongAttribute(String name, BigInteger value) throws FMEException
   {
      if (value.signum() < 0 || value.bitLength() > 64)
      {
         throw new FMEException("Overflow error for setBigIntAsULongAttribute()", 0, null);
      }
      put(name, value);
   }

   @Override
   public void setLongAttribute(String name, long value)
   {
      put(name, value);
   }

   @Override
   public void setIntAttribute(String name, int value)
   {
      put(name, value);
   }

   @Override
   public void setShortAttribute(String name, short value)
   {
      put(name, value);
   }

   @Override
   public void setBooleanAttribute(String name, boolean value)
   {
      put(name, value);
   }

   @Override
   public void setAttribute(String name)
   {
      put(name, "");
   }

   @Override
   public void setSequencedAttribute(String name, String value)
   {
      setStringAttribute(name, value);
      sequenced_.remove(name);
      sequenced_.add(name);
   }

   @Override
   public void setFeatureType(String ftype)
   {
      featureType_ = ftype;
   }

   @Override
   public String getFeatureType()
   {
      return featureType_;
   }

   @Override
   public void setGeometryType(int geomType)
   {
      geometryType_ = geomType;
   }

   @Override
   public int getGeometryType()
   {
      if (geometryType_ == FME_GEOM_UNDEFINED)
      {
         Geometry g = FMEGeometryTools.toJts(geometry_);
         return g.isEmpty() ? FME_GEOM_UNDEFINED
            : g.getNumGeometries() > 1 ? FME_GEOM_AGGREGATE
            : g.getDimension() == 0 ? FME_GEOM_POINT : g.getDimension() == 1 ? FME_GEOM_LINE : FME_GEOM_POLYGON;
      }
      return geometryType_;
   }

   @Override
   public int getDimension()
   {
      return geometry_.is3D() ? FME_THREE_D : FME_TWO_D;
   }

   @Override
   public void setDimension(int dim)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int numCoords()
   {
      return FMEGeometryTools.toJts(geometry_).getNumPoints();
   }

   @Override
   public void resetCoords()
   {
      geometry_ = new FMEGeometryTools().createNull();
   }

   @Override
   public double[] get2DCoordinate(int i) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double[] get3DCoordinate(int i) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getXCoordinate(int i)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getYCoordinate(int i)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double getZCoordinate(int i)
   {
      throw new UnsupportedOperationException();
   }

   private void addCoordinate(double x, double y, double z)
   {
      Geometry g = FMEGeometryTools.toJts(geometry_);
      org.locationtech.jts.geom.GeometryFactory f = new org.locationtech.jts.geom.GeometryFactory();
      List<org.locationtech.jts.geom.Coordinate> cs = new ArrayList<>();
      cs.addAll(List.of(g.getCoordinates()));
      cs.add(new org.locationtech.jts.geom.Coordinate(x, y, z));
      org.locationtech.jts.geom.Coordinate[] a = cs.toArray(new org.locationtech.jts.geom.Coordinate[0]);
      geometry_ = FMEGeometryTools.fromJts(a.length == 1 ? f.createPoint(a[0]) : f.createLineString(a));
   }

   @Override
   public void add2DCoordinate(double x, double y)
   {
      addCoordinate(x, y, Double.NaN);
   }

   @Override
   public void add3DCoordinate(double x, double y, double z)
   {
      addCoordinate(x, y, z);
   }

   @Override
   public String getCoordSys()
   {
      return coordSys_;
   }

   @Override
   public void setCoordSys(String inCS)
   {
      coordSys_ = inCS == null ? "" : inCS;
   }

   /**
    * Evaluates the functions the plug-ins send: @Value(attr) anywhere in the text, and
    * @EvaluateExpression(encoding,encoded template,name), whose template is decoded first.
    */
   @Override
   public String performFunction(String functionStr) throws FMEException
   {
      // This stub works out only @Value(...) and an @EvaluateExpression(...) that spans the whole
      // text, and it uses neither the first nor the third argument of @EvaluateExpression; any
      // other function text comes back as given, with only its @Value parts filled in, whereas the
      // host's performFunction evaluates the host's functions in general.
      Matcher e = kEvaluatePattern.matcher(functionStr.trim());
      String text = e.matches() ? ParsableText.decode(e.group(2)) : functionStr;
      Matcher m = kValuePattern.matcher(text);
      StringBuilder out = new StringBuilder();
      while (m.find())
      {
         String v = getStringAttribute(m.group(1));
         m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v));
      }
      m.appendTail(out);
      return out.toString();
   }

   @Override
   public void resetFeature() throws FMEException
   {
      attributes_.clear();
      sequenced_.clear();
      featureType_ = "";
      coordSys_ = "";
      geometryType_ = FME_GEOM_UNDEFINED;
      geometry_ = new FMEGeometryTools().createNull();
   }

   @Override
   public void clone(IFMEFeature anFMEFeature) throws FMEException
   {
      FMEFeature to = (FMEFeature) anFMEFeature;
      to.resetFeature();
      for (Map.Entry<String, Object> a : attributes_.entrySet())
      {
         to.attributes_.put(a.getKey(), a.getValue() instanceof byte[] ? ((byte[]) a.getValue()).clone() : a.getValue());
      }
      to.sequenced_.addAll(sequenced_);
      to.featureType_ = featureType_;
      to.coordSys_ = coordSys_;
      to.geometryType_ = geometryType_;
      to.geometry_ = new FMEGeometryTools().createGeometryCopy(geometry_);
   }

   @Override
   public void cloneAttributes(IFMEFeature srcFeature) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void mergeAttributes(IFMEFeature srcFeature) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void mergeAttributesWithPrefix(IFMEFeature srcFeature, String namePrefix) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void rotate2D(double rotX, double rotY, double theta) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void scale(double xscale, double yscale, double zscale) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void offset(double xoffset, double yoffset, double zoffset) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void convertArcToPoints(double x1, double y1, double x2, double y2, int intermediate, double arx,
                                  double ary, double radius) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void convertPointsToArc(String entityHandle, String param3, String arcType) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void interpolateSpline(int numPts, boolean doAcCurve) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   /** Returns minx, maxx, miny, maxy of the geometry. */
   @Override
   public double[] boundingBox() throws FMEException
   {
      Geometry g = FMEGeometryTools.toJts(geometry_);
      if (g.isEmpty())
      {
         throw new FMEException("The feature has no geometry", 0, null);
      }
      Envelope e = g.getEnvelopeInternal();
      return new double[] { e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY() };
   }

   @Override
   public double[] boundingCube() throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double[] generatePointInPolygon(boolean includeHoles) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean chopUp(int adjCoords) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void buildAggregateFeat(IFMEFeatureVector fFeatureList) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void splitAggregate(IFMEFeatureVector collection, boolean clone) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void getDonutParts(IFMEFeatureVector fFeatureList) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void makeDonuts(IFMEFeatureVector fFeatureList, boolean clone) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   @Deprecated
   public boolean getListAttribute(String name, IFMEStringArray stringArray)
   {
      stringArray.clear();
      for (int i = 0; attributes_.containsKey(listName(name, i)); i++)
      {
         Object v = attributes_.get(listName(name, i));
         stringArray.append(v instanceof NullValue ? "" : v.toString());
      }
      return stringArray.entries() > 0;
   }

   @Override
   @Deprecated
   public void setListAttribute(String name, IFMEStringArray stringArray)
   {
      removeListAttribute(name);
      for (int i = 0; i < stringArray.entries(); i++)
      {
         setStringAttribute(listName(name, i), stringArray.getElement(i));
      }
   }

   @Override
   public void getSequencedAttributeList(IFMEStringArray stringArray)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void orient(int orientation) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int orient()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void reproject(String coordsys) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void buffer(double distance, double tolerance) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void outerShell() throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   private Geometry jts()
   {
      return FMEGeometryTools.toJts(geometry_);
   }

   private void setJts(Geometry g)
   {
      geometry_ = FMEGeometryTools.fromJts(g);
      geometryType_ = FME_GEOM_UNDEFINED;
   }

   @Override
   public String exportGeometryToOGCWKT() throws FMEException
   {
      Geometry g = jts();
      return new WKTWriter(Double.isNaN(g.getCoordinate() == null ? Double.NaN : g.getCoordinate().getZ()) ? 2 : 3).write(g);
   }

   @Override
   public void importGeometryFromOGCWKT(String wtkIn) throws FMEException
   {
      try
      {
         setJts(new WKTReader().read(wtkIn));
      }
      catch (org.locationtech.jts.io.ParseException e)
      {
         throw new FMEException(e.getMessage(), 0, null);
      }
   }

   @Override
   public byte[] exportGeometryToOGCWKB() throws FMEException
   {
      Geometry g = jts();
      if (attributeExists("_ogc_really_mssql_binary_"))
      {
         // SQL Server's binary, in the stand-in's form: EWKB with the SRID of an EPSG coordinate system (else 0);
         // _ogc_flip_mssql_axis_ flips nothing, as the stand-in driver keeps geography as geometry in x/y order
         g.setSRID(coordSys_.matches("(?i)EPSG:\\d+") ? Integer.parseInt(coordSys_.substring(5)) : 0);
         return new WKBWriter(geometry_.is3D() ? 3 : 2, true).write(g);
      }
      if (attributeExists("_postgis_ewkb_srid_"))
      {
         g.setSRID(getIntAttribute("_postgis_ewkb_srid_")); // asked for as an EWKB with this SRID
         return new WKBWriter(geometry_.is3D() ? 3 : 2, true).write(g);
      }
      return new WKBWriter(geometry_.is3D() ? 3 : 2).write(g);
   }

   @Override
   public void importGeometryFromOGCWKB(byte[] y) throws FMEException
   {
      try
      {
         Geometry g = new WKBReader().read(y);
         setJts(g);
         if (attributeExists("_ogc_really_mssql_binary_"))
            setCoordSys(g.getSRID() == 0 ? "" : "EPSG:" + g.getSRID()); // SQL Server's binary (EWKB on the stand-in): its SRID
         else if (g.getSRID() != 0)
            setIntAttribute("_postgis_ewkb_srid_", g.getSRID()); // the SRID of an EWKB, as the host reports it
      }
      catch (org.locationtech.jts.io.ParseException e)
      {
         throw new FMEException(e.getMessage(), 0, null);
      }
   }

   @Override
   public void processFeatures(IFMEFeatureVector fFeatures, IFMEStringArray optionsList) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public IFMEPartIterator getPartIterator(boolean noBlock, boolean alwaysReturnNull)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void destroyPartIterator(IFMEPartIterator iter)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean hasGeometry()
   {
      return !(geometry_ instanceof IFMENull);
   }

   @Override
   public int numVertices()
   {
      return numCoords();
   }

   @Override
   public int numParts(boolean noBlock, boolean alwaysReturnNull)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void addCoordinates(double[] x, double[] y, double[] z)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public double[][] getCoordinates()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void matrixTransform(double a11, double a12, double a21, double a22) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void matrixTransform3D(double a11, double a12, double a13, double a21, double a22, double a23,
                                 double a31, double a32, double a33) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void processFeaturesOnDisk(IFMEFeatureVectorOnDisk fFvod, IFMEStringArray optionsList) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int serializeSize(IFMEStringArray optionArray)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean serialize(byte[] y, int offset, IFMEStringArray optionsList)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean deserialize(byte[] y, int offset, IFMEStringArray optionsList)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getAttributeType(String name)
   {
      Object v = attributes_.get(name);
      return v == null ? FME_ATTR_UNDEFINED
         : v instanceof NullValue ? ((NullValue) v).type_
         : v instanceof Boolean ? FME_ATTR_BOOLEAN
         : v instanceof Byte ? FME_ATTR_INT8
         : v instanceof Short ? FME_ATTR_INT16
         : v instanceof Integer ? FME_ATTR_INT32
         : v instanceof Long ? FME_ATTR_INT64
         : v instanceof BigInteger ? FME_ATTR_UINT64
         : v instanceof Float ? FME_ATTR_REAL32
         : v instanceof Double ? FME_ATTR_REAL64
         : v instanceof byte[] ? FME_ATTR_UNDEFINED : FME_ATTR_STRING;
   }

   @Override
   public IFMEGeometry removeGeometry()
   {
      IFMEGeometry g = geometry_;
      geometry_ = new FMEGeometryTools().createNull();
      return g;
   }

   @Override
   public IFMEGeometry getGeometry()
   {
      return geometry_;
   }

   @Override
   public void setGeometry(IFMEGeometry geometry)
   {
      geometry_ = geometry == null ? new FMEGeometryTools().createNull() : geometry;
      geometryType_ = FME_GEOM_UNDEFINED;
   }

   @Override
   public boolean hasRichGeometry()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void convertArcToPointUseAttributes() throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * The outputFlags argument is ignored here, so the text is the same as exportGeometryToOGCWKT
    * gives; the host's method shapes its WKT output by these flags.
    */
   @Override
   public String exportGeometryToOGCWKT2(int outputFlags) throws FMEException
   {
      return exportGeometryToOGCWKT();
   }

   /**
    * The outputFlags argument is ignored here, so the bytes are the same as exportGeometryToOGCWKB
    * gives; the host's method shapes its WKB output by these flags.
    */
   @Override
   public byte[] exportGeometryToOGCWKB2(int outputFlags) throws FMEException
   {
      return exportGeometryToOGCWKB();
   }

   @Override
   public void changeCase(int caseType, String attrCaseMap, int dimension) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void removeTraits(String traitOptions)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void convertAnyArcToPoints(double sx, double sy, double ex, double ey, int numPoints, double cx,
                                     double cy, double radius) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   /** Every string the stand-in holds is Java text, so its encoding is reported as UTF-8. */
   @Override
   public String getAttributeEncoding(String name)
   {
      return "UTF-8";
   }

   @Override
   public void setAttributeNullWithType(String name, int attrType)
   {
      put(name, new NullValue(attrType));
   }

   @Override
   public FMEAttributeProperties getAttributeNullMissingAndType(String name)
   {
      Object v = attributes_.get(name);
      return new FMEAttributeProperties(v == null, v instanceof NullValue);
   }

   @Override
   public List<String> getListAttribute(String name) throws FMEException
   {
      List<String> list = new ArrayList<>();
      for (int i = 0; attributes_.containsKey(listName(name, i)); i++)
      {
         list.add(getStringAttribute(listName(name, i)));
      }
      return list;
   }

   @Override
   public void setListAttribute(String name, List<String> list)
   {
      removeListAttribute(name);
      for (int i = 0; i < list.size(); i++)
      {
         setStringAttribute(listName(name, i), list.get(i));
      }
   }

   @Override
   public void setListAttributeNonSequenced(String name, List<String> list)
   {
      setListAttribute(name, list);
   }
}
