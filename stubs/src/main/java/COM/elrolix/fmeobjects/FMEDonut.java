/*
 * Stand-in for the host's donut: part 0 is the outer boundary curve, the other parts are the holes (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEDonut extends FMEGeometry implements IFMEDonut
{
   FMEDonut(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitDonut(this);
   }
}
