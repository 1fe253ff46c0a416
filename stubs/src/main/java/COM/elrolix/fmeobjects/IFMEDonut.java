/*
 * Stand-in for the host's IFMEDonut interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEDonut extends IFMEArea
{
}
