/*
 * Stand-in for the host's IFMESimpleSurface interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMESimpleSurface extends IFMESurface
{
}
