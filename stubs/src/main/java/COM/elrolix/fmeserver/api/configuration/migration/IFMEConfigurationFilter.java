/*
 * Stand-in for the server library's package filter (the library cannot be had here): a named node
 * whose children name the categories to export. Called members only.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

import java.util.List;

public interface IFMEConfigurationFilter
{
   String getName();

   List<IFMEConfigurationFilter> getChildren();

   /** Adds a child filter with this name and returns it. */
   IFMEConfigurationFilter add(String name);
}
