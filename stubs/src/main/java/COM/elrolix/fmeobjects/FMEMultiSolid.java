/*
 * Stand-in for the host's multi-solid: an aggregate of solids (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiSolid extends FMEAggregate implements IFMEMultiSolid
{
   FMEMultiSolid(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiSolid(this);
   }
}
