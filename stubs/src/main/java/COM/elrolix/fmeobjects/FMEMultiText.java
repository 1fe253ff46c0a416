/*
 * Stand-in for the host's multi-text: an aggregate of texts (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEMultiText extends FMEAggregate implements IFMEMultiText
{
   FMEMultiText(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitMultiText(this);
   }
}
