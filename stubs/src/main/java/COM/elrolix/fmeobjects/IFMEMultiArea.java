/*
 * Stand-in for the host's IFMEMultiArea interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiArea extends IFMEAggregate
{
}
