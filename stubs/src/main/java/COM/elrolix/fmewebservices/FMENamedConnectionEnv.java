/*
 * Stand-in for the host's named-connection environment (the host library cannot be had here): one
 * store per process, filled by the runner from the mapping file's lines
 * "NAMED_CONNECTION <name> key=value ...".
 */
package COM.elrolix.fmewebservices;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import COM.elrolix.fme.host.HostLogFile;

public class FMENamedConnectionEnv
{
   private static final FMENamedConnectionEnv kEnv = new FMENamedConnectionEnv();

   private final Map<String, IFMENamedConnection> connections_ = new ConcurrentHashMap<>();
   private final Map<String, String> ownerKeys_ = new ConcurrentHashMap<>();
   private final Logger log_ = new Logger();

   /** The store's log: its lines go to standard output, as "WARN <number>: <parameters>". */
   public static class Logger
   {
      private final HostLogFile log_ = new HostLogFile(System.out);

      public void logWarning(int messageNumber, String[] parameters)
      {
         log_.logMessage(messageNumber, List.of(parameters), 1);
      }
   }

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
      try
      {
         connections_.put(name, values.containsKey("ACCESS_TOKEN") ? new FMEOAuthV2Connection(values) : new FMENamedConnection(values));
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
   }

   /** The store lives in memory (filled by the runner): no database under the installation root is read. */
   public void setInstallationRoot(String root)
   {
   }

   /** The key (Base64 AES-128) that an owner's connection secrets are encrypted with, made at first use. */
   public String getKeyForOwner(String owner)
   {
      return ownerKeys_.computeIfAbsent(owner, o ->
      {
         byte[] key = new byte[16];
         new SecureRandom().nextBytes(key);
         return Base64.getEncoder().encodeToString(key);
      });
   }

   public Logger getLogger()
   {
      return log_;
   }

   public IFMENamedConnectionManager getFMENamedConnectionManager()
   {
      return (name, context) -> name == null ? null : connections_.get(name);
   }
}
