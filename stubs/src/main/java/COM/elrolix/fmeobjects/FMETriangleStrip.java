/*
 * Stand-in for the host's triangle strip (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMETriangleStrip extends FMEGeometry implements IFMETriangleStrip
{
   FMETriangleStrip(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitTriangleStrip(this);
   }
}
