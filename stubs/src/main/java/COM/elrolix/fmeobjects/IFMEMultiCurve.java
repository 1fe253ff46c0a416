/*
 * Stand-in for the host's IFMEMultiCurve interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiCurve extends IFMEAggregate
{
}
