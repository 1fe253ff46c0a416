/*
 * Stand-in for the host's IFMEAggregate interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEAggregate extends IFMEGeometry
{
   public void appendPart(IFMEGeometry part);

   public IFMEGeometry getPartAt(int index);

   public int numParts();

   public IFMEGeometry removeLastPart();

   public boolean getMultipleGeometryFlag();

   public void setMultipleGeometryFlag(boolean multiple);
}
