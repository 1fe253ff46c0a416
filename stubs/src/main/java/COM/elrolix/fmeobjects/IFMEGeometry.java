/*
 * Stand-in for the host's IFMEGeometry interface, the root of the geometry family (the host
 * program cannot be had here).
 */
package COM.elrolix.fmeobjects;

import java.math.BigInteger;

public interface IFMEGeometry
{
   public void dispose();

   public int classicType();

   public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException;

   public void bounds(IFMEPoint min, IFMEPoint max);

   public double[] boundingBox() throws FMEException;

   public double[] boundingCube() throws FMEException;

   public double getArea();

   public boolean isCollection();

   public boolean is3D();

   public void force2D();

   public void force3D(double newZ);

   public void clearMeasures();

   public boolean hasMeasures();

   public boolean measureExists(String name);

   public boolean defaultMeasureExists();

   public void removeDefaultMeasure();

   public void removeMeasure(String name);

   public void renameMeasure(String oldName, String newName);

   public boolean hasName();

   public String getName() throws FMEException;

   public void setName(String name);

   public void deleteName() throws FMEException;

   public void copyNameFromGeometry(IFMEGeometry geometry);

   public void getAttributeNames(IFMEStringArray names);

   public void removeAttributes(String filter);

   public void removeAttributes2(String filter, boolean systemAttributes, boolean readOnlyAttributes);

   public void copyAttributesFromGeometry(IFMEGeometry geometry, boolean systemAttributes, String attributeFilter, String renameFilter);

   public void copyAttributesFromFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter);

   public void copyAttributesToFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter);

   public void copyAttributeListFromFeature(IFMEFeature feature, boolean systemAttributes, IFMEStringArray attributeList, String renameFilter);

   public boolean getAttribute(String name) throws FMEException;

   public boolean getAttributeBoolean(String name) throws FMEException;

   public String getAttributeString(String name) throws FMEException;

   public BigInteger getAttributeULongAsBigInt(String name) throws FMEException;

   public long getAttributeLong(String name) throws FMEException;

   public int getAttributeInt(String name) throws FMEException;

   public short getAttributeShort(String name) throws FMEException;

   public double getAttributeDouble(String name) throws FMEException;

   public float getAttributeFloat(String name) throws FMEException;

   public int getAttributeType(String name);

   public void setAttributeBoolean(String name, boolean value);

   public void setAttributeString(String name, String value);

   public void setAttributeBigIntAsULong(String name, BigInteger value) throws FMEException;

   public void setAttributeLong(String name, long value);

   public void setAttributeInt(String name, int value);

   public void setAttributeShort(String name, short value);

   public void setAttributeDouble(String name, double value);

   public void setAttributeFloat(String name, float value);
}
