/*
 * Stand-in for the host's extrusion (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEExtrusion extends FMEGeometry implements IFMEExtrusion
{
   FMEExtrusion(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitExtrusion(this);
   }
}
