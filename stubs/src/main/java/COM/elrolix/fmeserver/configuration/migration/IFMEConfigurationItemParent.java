/*
 * Stand-in for the server library's configuration package (the library cannot be had here): anything
 * that holds configuration items, the package or an item.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;

public interface IFMEConfigurationItemParent
{
   /** The direct children: an item's live list, a package's copy. */
   List<IFMEConfigurationItem> getItems();
}
