/*
 * Stand-in for the host's FMEGenerateInfo class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMEGenerateInfo
{
}
