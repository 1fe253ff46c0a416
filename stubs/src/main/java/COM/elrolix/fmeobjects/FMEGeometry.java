/*
 * Stand-in for the host's geometry objects (the host program cannot be had here): the shared
 * in-memory base of every concrete geometry class in stubs/. The handle is kept only for the
 * wrapper code in FMEUtil; nothing native is behind it. Members that no caller needs throw
 * UnsupportedOperationException.
 */
package COM.elrolix.fmeobjects;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry here is held as plain Java lists rather than as a native object: vertices in coords_,
 * child geometries in parts_, and attributes in a map. The methods that work (copy, extent and
 * bounds, is3D, force2D and force3D) walk recursively through parts_. Many members that the host's
 * geometry implements throw from unsupported() instead.
 */
public abstract class FMEGeometry implements IFMEGeometry
{
   final FMESession session_;
   private long nativeHandle_;
   private String name_;
   /** Geometry attributes in insertion order, e.g. "Coordsys" on the parts of an aggregate. */
   final Map<String, Object> attributes_ = new LinkedHashMap<>();
   /** Vertices as {x, y, z}: one for a point, all of them for a line. */
   final List<double[]> coords_ = new ArrayList<>();
   /** Parts of an aggregate, segments of a path, boundaries of an area (outer first, then holes). */
   final List<IFMEGeometry> parts_ = new ArrayList<>();
   boolean is3D_;
   boolean multiple_;

   FMEGeometry(FMESession session, long nativeHandle)
   {
      session_ = session;
      nativeHandle_ = nativeHandle;
   }

   void setOwnsNative(boolean owns)
   {
   }

   long getNativeHandle()
   {
      return nativeHandle_;
   }

   /** Calls the visitX method that matches the concrete class. */
   abstract void visit(IFMEGeometryVisitor visitor) throws FMEException;

   static UnsupportedOperationException unsupported()
   {
      return new UnsupportedOperationException("Not supported by the stand-in geometry");
   }

   void addCoord(double x, double y, double z)
   {
      coords_.add(new double[] { x, y, z });
   }

   /** Deep copy: coordinates, parts, name and attributes. */
   FMEGeometry copy()
   {
      FMEGeometry c;
      try
      {
         c = getClass().getDeclaredConstructor(FMESession.class, Long.TYPE).newInstance(session_, 0L);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException(e);
      }
      c.name_ = name_;
      c.attributes_.putAll(attributes_);
      c.coords_.clear();
      for (double[] p : coords_)
         c.coords_.add(p.clone());
      for (IFMEGeometry p : parts_)
         c.parts_.add(p instanceof FMEGeometry ? ((FMEGeometry) p).copy() : p);
      c.is3D_ = is3D_;
      c.multiple_ = multiple_;
      return c;
   }

   /** Widens e = {minx, maxx, miny, maxy, minz, maxz} by every vertex of this geometry and its parts. */
   void extent(double[] e)
   {
      for (double[] p : coords_)
      {
         for (int i = 0; i < 3; i++)
         {
            e[2 * i] = Math.min(e[2 * i], p[i]);
            e[2 * i + 1] = Math.max(e[2 * i + 1], p[i]);
         }
      }
      for (IFMEGeometry p : parts_)
         if (p instanceof FMEGeometry)
            ((FMEGeometry) p).extent(e);
   }

   private double[] extent() throws FMEException
   {
      double inf = Double.POSITIVE_INFINITY;
      double[] e = { inf, -inf, inf, -inf, inf, -inf };
      extent(e);
      if (e[0] > e[1])
         throw new FMEException("The geometry has no coordinates", 0, null);
      return e;
   }

   // ---- geometry ----

   @Override
   public void dispose()
   {
   }

   @Override
   public int classicType()
   {
      throw unsupported();
   }

   @Override
   public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
   {
      if (visitor.getVersion() != 1)
         throw new FMEException("Incorrect visitor version for " + visitor.getClass().getName() + ". Version 1 expected. Version " + visitor.getVersion() + " received", 1, "");
      visit(visitor);
   }

   @Override
   public void bounds(IFMEPoint min, IFMEPoint max)
   {
      try
      {
         double[] e = extent();
         if (is3D())
         {
            min.setXYZ(e[0], e[2], e[4]);
            max.setXYZ(e[1], e[3], e[5]);
         }
         else
         {
            min.setXY(e[0], e[2]);
            max.setXY(e[1], e[3]);
         }
      }
      catch (FMEException e)
      {
         // An empty geometry leaves both points as they are.
      }
   }

   /** Returns {minx, maxx, miny, maxy}. */
   @Override
   public double[] boundingBox() throws FMEException
   {
      double[] e = extent();
      return new double[] { e[0], e[1], e[2], e[3] };
   }

   @Override
   public double[] boundingCube() throws FMEException
   {
      throw unsupported();
   }

   @Override
   public double getArea()
   {
      throw unsupported();
   }

   @Override
   public boolean isCollection()
   {
      throw unsupported();
   }

   @Override
   public boolean is3D()
   {
      if (is3D_)
         return true;
      for (IFMEGeometry p : parts_)
         if (p.is3D())
            return true;
      return false;
   }

   @Override
   public void force2D()
   {
      is3D_ = false;
      for (double[] p : coords_)
         p[2] = 0;
      for (IFMEGeometry p : parts_)
         p.force2D();
   }

   @Override
   public void force3D(double newZ)
   {
      if (!is3D_)
         for (double[] p : coords_)
            p[2] = newZ;
      is3D_ = true;
      for (IFMEGeometry p : parts_)
         p.force3D(newZ);
   }

   // ---- measures: the stand-in keeps none ----

   @Override
   public void clearMeasures()
   {
   }

   @Override
   public boolean hasMeasures()
   {
      return false;
   }

   @Override
   public boolean measureExists(String name)
   {
      return false;
   }

   @Override
   public boolean defaultMeasureExists()
   {
      return false;
   }

   @Override
   public void removeDefaultMeasure()
   {
   }

   @Override
   public void removeMeasure(String name)
   {
   }

   @Override
   public void renameMeasure(String oldName, String newName)
   {
   }

   public void removeNamedMeasure(String measureName)
   {
   }

   public void deleteDefaultMeasure()
   {
   }

   // ---- name ----

   @Override
   public boolean hasName()
   {
      throw unsupported();
   }

   /** An unnamed geometry answers the empty name (the writers name its column GEOM). */
   @Override
   public String getName() throws FMEException
   {
      return name_ == null ? "" : name_;
   }

   @Override
   public void setName(String name)
   {
      name_ = name;
   }

   @Override
   public void deleteName() throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void copyNameFromGeometry(IFMEGeometry geometry)
   {
      throw unsupported();
   }

   // ---- attributes ----

   @Override
   public void getAttributeNames(IFMEStringArray names)
   {
      throw unsupported();
   }

   /** The filter is taken as an exact attribute name. */
   @Override
   public void removeAttributes(String filter)
   {
      attributes_.remove(filter);
   }

   @Override
   public void removeAttributes2(String filter, boolean systemAttributes, boolean readOnlyAttributes)
   {
      throw unsupported();
   }

   @Override
   public void copyAttributesFromGeometry(IFMEGeometry geometry, boolean systemAttributes, String attributeFilter, String renameFilter)
   {
      throw unsupported();
   }

   @Override
   public void copyAttributesFromFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter)
   {
      throw unsupported();
   }

   @Override
   public void copyAttributesToFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter)
   {
      throw unsupported();
   }

   @Override
   public void copyAttributeListFromFeature(IFMEFeature feature, boolean systemAttributes, IFMEStringArray attributeList, String renameFilter)
   {
      throw unsupported();
   }

   /** Tells whether the attribute exists. */
   @Override
   public boolean getAttribute(String name) throws FMEException
   {
      return attributes_.containsKey(name);
   }

   /** Throws FMEException when the attribute does not exist. */
   @Override
   public String getAttributeString(String name) throws FMEException
   {
      Object v = attributes_.get(name);
      if (v == null)
         throw new FMEException("The geometry has no attribute '" + name + "'", 0, null);
      return v.toString();
   }

   @Override
   public boolean getAttributeBoolean(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public BigInteger getAttributeULongAsBigInt(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public long getAttributeLong(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public int getAttributeInt(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public short getAttributeShort(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public double getAttributeDouble(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public float getAttributeFloat(String name) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public int getAttributeType(String name)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeBoolean(String name, boolean value)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeString(String name, String value)
   {
      if (value == null)
         throw new NullPointerException("Attribute Value is null");
      attributes_.put(name, value);
   }

   @Override
   public void setAttributeBigIntAsULong(String name, BigInteger value) throws FMEException
   {
      throw unsupported();
   }

   @Override
   public void setAttributeLong(String name, long value)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeInt(String name, int value)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeShort(String name, short value)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeDouble(String name, double value)
   {
      throw unsupported();
   }

   @Override
   public void setAttributeFloat(String name, float value)
   {
      throw unsupported();
   }

   // ---- curve, surface and solid members that no caller needs ----

   public void acceptCurveVisitor(IFMECurveVisitor visitor) throws FMEException
   {
      throw unsupported();
   }

   public IFMELine getAsLineFixedArcSamples(int samplePoints)
   {
      throw unsupported();
   }

   public boolean isClosed3D()
   {
      throw unsupported();
   }

   public boolean isLinear()
   {
      throw unsupported();
   }

   public void getStartPointXY(FMECoord2D start) throws FMEException
   {
      throw unsupported();
   }

   public void getStartPointXYZ(FMECoord3D start) throws FMEException
   {
      throw unsupported();
   }

   public void getEndPointXY(FMECoord2D end) throws FMEException
   {
      throw unsupported();
   }

   public void getEndPointXYZ(FMECoord3D end) throws FMEException
   {
      throw unsupported();
   }

   public void removeDuplicates(boolean beSmart)
   {
      throw unsupported();
   }

   public int getGeometryClass()
   {
      throw unsupported();
   }

   public void scale(double xScale, double yScale, double zScale) throws FMEException
   {
      throw unsupported();
   }

   public void rotate2D(IFMEPoint anchor, double angle) throws FMEException
   {
      throw unsupported();
   }

   public void offset(IFMEPoint vector) throws FMEException
   {
      throw unsupported();
   }

   public IFMEMultiCurve getAsWireframe()
   {
      throw unsupported();
   }

   public int getAppearanceReference(boolean back) throws FMEException
   {
      throw unsupported();
   }

   public void setAppearanceReference(int reference, boolean back) throws FMEException
   {
      throw unsupported();
   }

   public void acceptSolidVisitor(IFMESolidVisitor visitor) throws FMEException
   {
      throw unsupported();
   }
}
