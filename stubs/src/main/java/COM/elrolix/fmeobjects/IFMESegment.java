/*
 * Stand-in for the host's IFMESegment interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMESegment extends IFMECurve
{
}
