/*
 * Stand-in for the server library's property accessor (the library cannot be had here): an
 * in-memory map of category -> name -> value, kept in the order set.
 */
package COM.elrolix.fmeserver.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class FMEPropertyAccessor implements IFMEPropertyAccessor
{
   private final Map<String, Map<String, String>> properties_ = new LinkedHashMap<>();

   @Override
   public String getProperty(String category, String name)
   {
      Map<String, String> values = properties_.get(category);
      return values == null ? null : values.get(name);
   }

   @Override
   public void setProperty(String category, String name, String value)
   {
      properties_.computeIfAbsent(category, c -> new LinkedHashMap<>()).put(name, value);
   }

   /** All properties, category -> name -> value (the package factory writes them out). */
   public Map<String, Map<String, String>> asMap()
   {
      return properties_;
   }
}
