/*
 * Stand-in for the host's text geometry (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEText extends FMEGeometry implements IFMEText
{
   FMEText(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitText(this);
   }
}
