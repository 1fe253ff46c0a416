/*
 * Stand-in for the host's composite surface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMECompositeSurface extends FMEGeometry implements IFMECompositeSurface
{
   FMECompositeSurface(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitCompositeSurface(this);
   }
}
