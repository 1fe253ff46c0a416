/*
 * Stand-in for the host's IFMELine interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMELine extends IFMESegment
{
}
