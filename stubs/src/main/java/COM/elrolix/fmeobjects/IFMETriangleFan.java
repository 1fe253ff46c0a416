/*
 * Stand-in for the host's IFMETriangleFan interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMETriangleFan extends IFMESimpleSurface
{
}
