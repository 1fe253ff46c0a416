/*
 * Stand-in for the host's IFMESimpleSolid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMESimpleSolid extends IFMESolid
{
}
