/*
 * Stand-in for the host's IFMEPolygon interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEPolygon extends IFMEArea
{
}
