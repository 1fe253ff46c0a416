/*
 * Stand-in for the host's composite solid (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMECompositeSolid extends FMEGeometry implements IFMECompositeSolid
{
   FMECompositeSolid(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitCompositeSolid(this);
   }
}
