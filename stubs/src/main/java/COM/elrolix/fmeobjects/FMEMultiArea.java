/*
 * Stand-in for the host's multi-area: an aggregate of areas (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiArea extends FMEAggregate implements IFMEMultiArea
{
   FMEMultiArea(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiArea(this);
   }
}
