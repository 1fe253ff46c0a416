/*
 * Stand-in for the host's point: one vertex, 2D until a z is set (the host program cannot be had
 * here). Measures are not kept.
 */
package COM.elrolix.fmeobjects;

/**
 * The single vertex added by the constructor is read and written in place; overloads taking
 * FMECoord2D or FMECoord3D throw here, where the host's point copies coordinates, and the measure
 * getters always throw.
 */
class FMEPoint extends FMEGeometry implements IFMEPoint
{
   FMEPoint(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
      addCoord(0, 0, 0);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitPoint(this);
   }

   private double[] xyz()
   {
      return coords_.get(0);
   }

   @Override
   public double getX()
   {
      return xyz()[0];
   }

   @Override
   public double getY()
   {
      return xyz()[1];
   }

   @Override
   public double getZ()
   {
      return xyz()[2];
   }

   @Override
   public void getXY(FMECoord2D coord2D)
   {
      throw unsupported();
   }

   @Override
   public void getXYZ(FMECoord3D coord3D)
   {
      throw unsupported();
   }

   @Override
   public void reset(IFMEPoint point)
   {
      if (point.is3D())
         setXYZ(point.getX(), point.getY(), point.getZ());
      else
      {
         setXY(point.getX(), point.getY());
         is3D_ = false;
         xyz()[2] = 0;
      }
   }

   @Override
   public void setX(double x)
   {
      xyz()[0] = x;
   }

   @Override
   public void setY(double y)
   {
      xyz()[1] = y;
   }

   @Override
   public void setZ(double z)
   {
      xyz()[2] = z;
      is3D_ = true;
   }

   @Override
   public void setXY(double x, double y)
   {
      setX(x);
      setY(y);
   }

   @Override
   public void setXY(FMECoord2D xy)
   {
      throw unsupported();
   }

   @Override
   public void setXYZ(double x, double y, double z)
   {
      setXY(x, y);
      setZ(z);
   }

   @Override
   public void setXYZ(FMECoord3D xyz)
   {
      throw unsupported();
   }

   @Override
   public void setNamedMeasure(String name, double value)
   {
   }

   @Override
   public void setDefaultMeasure(double value)
   {
   }

   @Override
   public double getNamedMeasureValue(String name) throws FMEException
   {
      throw new FMEException("The point has no measure '" + name + "'", 0, null);
   }

   @Override
   public double getDefaultMeasureValue() throws FMEException
   {
      throw new FMEException("The point has no default measure", 0, null);
   }

   @Override
   public boolean equals(IFMEPoint point2)
   {
      return equalCoordinate(point2) && is3D() == point2.is3D();
   }

   @Override
   public boolean equalCoordinate(IFMEPoint point2)
   {
      return getX() == point2.getX() && getY() == point2.getY() && getZ() == point2.getZ();
   }
}
