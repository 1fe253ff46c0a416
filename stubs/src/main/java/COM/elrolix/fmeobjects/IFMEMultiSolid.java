/*
 * Stand-in for the host's IFMEMultiSolid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiSolid extends IFMEAggregate
{
}
