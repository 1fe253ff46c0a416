/*
 * Stand-in for the host's IFMECompositeSurface interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMECompositeSurface extends IFMESurface
{
}
