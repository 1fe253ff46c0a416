/*
 * Stand-in for the host's IFMETexture interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMETexture
{
}
