/*
 * Stand-in for the host's IFMEOrientedArc interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEOrientedArc extends IFMECurve
{
}
