/*
 * Stand-in for the host's IFMENull interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMENull extends IFMEGeometry
{
}
