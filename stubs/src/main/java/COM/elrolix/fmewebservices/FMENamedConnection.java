/*
 * Stand-in for the host's named-connection store (the host library cannot be had here): a connection
 * defined by a NAMED_CONNECTION line of the mapping file, with its key/value pairs.
 */
package COM.elrolix.fmewebservices;

import java.util.Map;

public class FMENamedConnection implements IFMETokenConnection
{
   private final Map<String, String> keyValues_;

   public FMENamedConnection(Map<String, String> keyValues)
   {
      keyValues_ = keyValues;
   }

   @Override
   public Map<String, String> getKeyValues()
   {
      return keyValues_;
   }
}
