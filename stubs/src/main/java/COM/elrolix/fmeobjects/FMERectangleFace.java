/*
 * Stand-in for the host's rectangle face (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMERectangleFace extends FMEGeometry implements IFMERectangleFace
{
   FMERectangleFace(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitRectangleFace(this);
   }
}
