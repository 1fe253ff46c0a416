/*
 * Stand-in for the host's oriented arc (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEOrientedArc extends FMEGeometry implements IFMEOrientedArc
{
   FMEOrientedArc(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitOrientedArc(this);
   }
}
