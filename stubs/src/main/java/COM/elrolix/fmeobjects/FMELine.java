/*
 * Stand-in for the host's line: its vertices in order (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMELine extends FMEGeometry implements IFMELine
{
   FMELine(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitLine(this);
   }
}
