/*
 * Stand-in for the host's multi-curve: an aggregate of curves (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiCurve extends FMEAggregate implements IFMEMultiCurve
{
   FMEMultiCurve(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiCurve(this);
   }
}
