/*
 * Stand-in for the host's IFMEText interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEText extends IFMEGeometry
{
}
