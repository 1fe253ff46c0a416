/*
 * Stand-in for the host's FMEArcAttributes class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMEArcAttributes
{
}
