/*
 * Stand-in for the server library's configuration package (the library cannot be had here): one
 * item: type, name and URI (pairs of /type/name from the category down), its dependencies, its files
 * and its child items. Called members only.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;

public interface IFMEConfigurationItem extends IFMEConfigurationItemParent
{
   String getName();

   String getType();

   String getURI();

   List<IFMEConfigurationItemDependency> getDependencies();

   List<IFMEConfigurationItemFile> getFiles();

   /** The file of this type and name, or null. */
   IFMEConfigurationItemFile getFile(String type, String name);

   void addItem(IFMEConfigurationItem item);
}
