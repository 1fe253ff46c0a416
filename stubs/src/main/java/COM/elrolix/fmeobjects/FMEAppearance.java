/*
 * Stand-in for the host's FMEAppearance class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMEAppearance implements IFMEAppearance
{
   void setOwnsNative(boolean owns)
   {
   }
}
