/*
 * Stand-in for the server library's configuration package (the library cannot be had here): an
 * item's dependency on the item with another URI, strong or weak. Called members only.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.Locale;

public interface IFMEConfigurationItemDependency
{
   enum Type
   {
      STRONG, WEAK;

      @Override
      public String toString()
      {
         return name().toLowerCase(Locale.ROOT);
      }
   }

   String getURI();

   Type getType();
}
