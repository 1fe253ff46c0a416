/*
 * Stand-in for the host's IFMEFace interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEFace extends IFMESimpleSurface
{
}
