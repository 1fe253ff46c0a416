/*
 * Stand-in for the host's IFMEEllipse interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEEllipse extends IFMEArea
{
}
