/*
 * Stand-in for the host's IFMEAppearance interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEAppearance
{
}
