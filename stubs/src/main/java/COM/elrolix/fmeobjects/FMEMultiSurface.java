/*
 * Stand-in for the host's multi-surface: an aggregate of surfaces (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiSurface extends FMEAggregate implements IFMEMultiSurface
{
   FMEMultiSurface(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiSurface(this);
   }
}
