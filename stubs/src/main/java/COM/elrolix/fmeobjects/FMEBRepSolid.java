/*
 * Stand-in for the host's boundary-represented solid (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEBRepSolid extends FMEGeometry implements IFMEBRepSolid
{
   FMEBRepSolid(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitBRepSolid(this);
   }
}
