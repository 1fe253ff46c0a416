/*
 * Stand-in for the host's IFMEPath interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEPath extends IFMECurve
{
   public IFMESegment getSegmentAt(int index);

   public int numSegments();
}
