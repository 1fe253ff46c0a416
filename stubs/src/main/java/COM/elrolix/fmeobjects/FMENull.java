/*
 * Stand-in for the host's null geometry (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMENull extends FMEGeometry implements IFMENull
{
   FMENull(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitNull(this);
   }
}
