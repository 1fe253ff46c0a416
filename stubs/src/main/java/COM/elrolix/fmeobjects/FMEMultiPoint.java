/*
 * Stand-in for the host's multi-point: an aggregate of points (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiPoint extends FMEAggregate implements IFMEMultiPoint
{
   FMEMultiPoint(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiPoint(this);
   }
}
