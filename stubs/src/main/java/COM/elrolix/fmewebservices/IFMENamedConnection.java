/*
 * Stand-in for the host's named-connection API (the host library cannot be had here): a connection
 * kept under a name; callers cast it to the kind they expect.
 */
package COM.elrolix.fmewebservices;

public interface IFMENamedConnection
{
}
