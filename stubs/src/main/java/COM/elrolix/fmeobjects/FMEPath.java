/*
 * Stand-in for the host's path: a curve made of segments, held as the parts (the host program
 * cannot be had here).
 */
package COM.elrolix.fmeobjects;

class FMEPath extends FMEGeometry implements IFMEPath
{
   FMEPath(FMESession session, long nativeHandle)
   {
      super(session, nativeHandle);
   }

   @Override
   void visit(IFMEGeometryVisitor visitor) throws FMEException
   {
      visitor.visitPath(this);
   }

   @Override
   public IFMESegment getSegmentAt(int index)
   {
      return (IFMESegment) parts_.get(index);
   }

   @Override
   public int numSegments()
   {
      return parts_.size();
   }
}
