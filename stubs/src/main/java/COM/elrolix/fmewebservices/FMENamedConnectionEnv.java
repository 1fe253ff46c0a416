/*
 * Stand-in for the host's named-connection environment (the host library cannot be had here): one
 * store per process, filled by the runner from the mapping file's lines
 * "NAMED_CONNECTION <name> key=value ...".
 */
package COM.elrolix.fmewebservices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FMENamedConnectionEnv
{
   private static final FMENamedConnectionEnv kEnv = new FMENamedConnectionEnv();

   private final Map<String, IFMENamedConnection> connections_ = new ConcurrentHashMap<>();

   public static FMENamedConnectionEnv getNamedConnectionEnv()
   {
      return kEnv;
   }

   /** Defines (or replaces) the connection of this name from "key=value" tokens. */
   public void addNamedConnection(String name, List<String> keyValueTokens)
   {
      Map<String, String> values = new LinkedHashMap<>();
      for (String token : keyValueTokens)
      {
         int eq = token.indexOf('=');
         values.put(eq < 0 ? token : token.substring(0, eq), eq < 0 ? "" : token.substring(eq + 1));
      }
      connections_.put(name, new FMENamedConnection(values));
   }

   public IFMENamedConnectionManager getFMENamedConnectionManager()
   {
      return (name, context) -> name == null ? null : connections_.get(name);
   }
}
