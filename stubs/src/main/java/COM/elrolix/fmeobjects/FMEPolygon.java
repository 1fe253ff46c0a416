/*
 * Stand-in for the host's polygon: part 0 is its boundary curve (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEPolygon extends FMEGeometry implements IFMEPolygon
{
   FMEPolygon(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitPolygon(this);
   }
}
