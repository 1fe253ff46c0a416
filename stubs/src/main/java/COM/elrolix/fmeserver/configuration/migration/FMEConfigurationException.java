/*
 * Stand-in for the server library's configuration package (the library cannot be had here): a
 * package, item or filter that cannot be read or written.
 */
package COM.elrolix.fmeserver.configuration.migration;

public class FMEConfigurationException extends Exception
{
   public FMEConfigurationException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
