/*
 * Stand-in for the host's IFMEExtrusion interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEExtrusion extends IFMESimpleSolid
{
}
