/*
 * Stand-in for the host's IFMECompositeSolid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMECompositeSolid extends IFMESolid
{
}
