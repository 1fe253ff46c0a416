/*
 * Stand-in for the host's IFMEClothoid interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMEClothoid extends IFMECurve
{
}
