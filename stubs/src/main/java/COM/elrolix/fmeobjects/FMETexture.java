/*
 * Stand-in for the host's FMETexture class (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public class FMETexture implements IFMETexture
{
   void setOwnsNative(boolean owns)
   {
   }
}
