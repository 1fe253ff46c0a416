/*
 * Stand-in for the host's IFMECSGSolid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMECSGSolid extends IFMESimpleSolid
{
}
