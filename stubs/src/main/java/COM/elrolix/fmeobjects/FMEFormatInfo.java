/*
 * Stand-in for the host's FMEFormatInfo class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMEFormatInfo
{
}
