/*
 * Stand-in for the host's IFMEBRepSolid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEBRepSolid extends IFMESimpleSolid
{
}
