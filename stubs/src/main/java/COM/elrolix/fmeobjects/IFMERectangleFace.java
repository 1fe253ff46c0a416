/*
 * Stand-in for the host's IFMERectangleFace interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMERectangleFace extends IFMESimpleSurface
{
}
