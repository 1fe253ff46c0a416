/*
 * Stand-in for the host's FMECoord2D class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMECoord2D
{
}
