/*
 * Stand-in for the host's CSG solid (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMECSGSolid extends FMEGeometry implements IFMECSGSolid
{
   FMECSGSolid(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitCSGSolid(this);
   }
}
