/*
 * Stand-in for the host's IFMEArea interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEArea extends IFMEGeometry
{
}
