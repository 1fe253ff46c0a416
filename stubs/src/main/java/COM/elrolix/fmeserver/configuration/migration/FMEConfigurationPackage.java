/*
 * Stand-in for the server library's configuration package (the library cannot be had here): an
 * in-memory tree of items with its properties.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.ArrayList;
import java.util.List;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

public class FMEConfigurationPackage implements IFMEConfigurationPackage
{
   private final IFMEPropertyAccessor properties_;
   private final List<IFMEConfigurationItem> items_ = new ArrayList<>();

   public FMEConfigurationPackage(IFMEPropertyAccessor properties)
   {
      properties_ = properties;
   }

   @Override
   public List<IFMEConfigurationItem> getItems()
   {
      return new ArrayList<>(items_); // a copy, as the library answers: callers remove items while they walk it
   }

   @Override
   public void addItem(IFMEConfigurationItem item)
   {
      items_.add(item);
   }

   @Override
   public void removeItem(IFMEConfigurationItem item)
   {
      items_.remove(item);
   }

   @Override
   public IFMEPropertyAccessor getProperties()
   {
      return properties_;
   }

   @Override
   public IFMEConfigurationItem getItemFromURI(String uri)
   {
      return find(items_, uri);
   }

   private static IFMEConfigurationItem find(List<IFMEConfigurationItem> items, String uri)
   {
      for (IFMEConfigurationItem item : items)
      {
         IFMEConfigurationItem found = uri.equals(item.getURI()) ? item : find(item.getItems(), uri);
         if (found != null)
         {
            return found;
         }
      }
      return null;
   }
}
