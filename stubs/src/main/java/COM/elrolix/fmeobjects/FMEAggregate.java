/*
 * Stand-in for the host's aggregate geometry (the host program cannot be had here). The parts are
 * held by reference: appendPart does not copy.
 */
package COM.elrolix.fmeobjects;

class FMEAggregate extends FMEGeometry implements IFMEAggregate
{
   FMEAggregate(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitAggregate(this);
   }

   @Override
   public void appendPart(IFMEGeometry part)
   {
      parts_.add(part);
   }

   @Override
   public IFMEGeometry getPartAt(int index)
   {
      return parts_.get(index);
   }

   @Override
   public int numParts()
   {
      return parts_.size();
   }

   /** Returns null when there is no part. */
   @Override
   public IFMEGeometry removeLastPart()
   {
      return parts_.isEmpty() ? null : parts_.remove(parts_.size() - 1);
   }

   @Override
   public boolean getMultipleGeometryFlag()
   {
      return multiple_;
   }

   @Override
   public void setMultipleGeometryFlag(boolean multiple)
   {
      multiple_ = multiple;
   }
}
