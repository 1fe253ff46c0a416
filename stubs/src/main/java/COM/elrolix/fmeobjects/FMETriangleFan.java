/*
 * Stand-in for the host's triangle fan (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMETriangleFan extends FMEGeometry implements IFMETriangleFan
{
   FMETriangleFan(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitTriangleFan(this);
   }
}
