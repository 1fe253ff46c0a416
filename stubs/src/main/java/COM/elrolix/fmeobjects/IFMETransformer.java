/*
 * Stand-in for the host's IFMETransformer interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMETransformer
{
}
