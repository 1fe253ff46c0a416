/*
 * Stand-in for the server library's configuration package (the library cannot be had here): the
 * top-level items (one per category) and the package's version properties. Called members only.
 */
package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

public interface IFMEConfigurationPackage extends IFMEConfigurationItemParent
{
   void addItem(IFMEConfigurationItem item);

   void removeItem(IFMEConfigurationItem item);

   IFMEPropertyAccessor getProperties();

   /** The item with this URI anywhere in the tree, or null. */
   IFMEConfigurationItem getItemFromURI(String uri);
}
