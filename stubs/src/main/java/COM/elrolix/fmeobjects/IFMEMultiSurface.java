/*
 * Stand-in for the host's IFMEMultiSurface interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiSurface extends IFMEAggregate
{
}
