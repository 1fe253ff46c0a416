/*
 * Stand-in for the host's ellipse (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEEllipse extends FMEGeometry implements IFMEEllipse
{
   FMEEllipse(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitEllipse(this);
   }
}
