/*
 * Stand-in for the host's IFMEMultiText interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEMultiText extends IFMEAggregate
{
}
