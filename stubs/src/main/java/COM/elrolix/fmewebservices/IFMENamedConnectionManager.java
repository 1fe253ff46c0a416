/*
 * Stand-in for the host's named-connection API (the host library cannot be had here): finds a
 * connection by name; null when there is none.
 */
package COM.elrolix.fmewebservices;

public interface IFMENamedConnectionManager
{
   IFMENamedConnection getNamedConnection(String name, Object context);
}
