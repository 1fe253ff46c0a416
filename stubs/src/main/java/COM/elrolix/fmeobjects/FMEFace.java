/*
 * Stand-in for the host's face (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEFace extends FMEGeometry implements IFMEFace
{
   FMEFace(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitFace(this);
   }
}
