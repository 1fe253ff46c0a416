/*
 * Stand-in for the host's IFMEMultiPoint interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiPoint extends IFMEAggregate
{
}
