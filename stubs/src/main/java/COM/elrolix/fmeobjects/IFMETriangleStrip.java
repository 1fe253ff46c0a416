/*
 * Stand-in for the host's IFMETriangleStrip interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMETriangleStrip extends IFMESimpleSurface
{
}
