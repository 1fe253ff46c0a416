/*
 * Stand-in for the host's named-connection API (the host library cannot be had here): a connection
 * that holds its settings as key/value pairs (e.g. ACCESS_KEY, SECRET_KEY, REGION, ENDPOINT).
 */
package COM.elrolix.fmewebservices;

import java.util.Map;

public interface IFMETokenConnection extends IFMENamedConnection
{
   Map<String, String> getKeyValues();
}
