/*
 * Stand-in for the host's IFMESurface interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMESurface extends IFMEGeometry
{
   public int getGeometryClass();
}
