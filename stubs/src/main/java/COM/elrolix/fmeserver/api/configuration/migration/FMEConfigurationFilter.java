/*
 * Stand-in for the server library's package filter (the library cannot be had here): a tree of names.
 */
package COM.elrolix.fmeserver.api.configuration.migration;

import java.util.ArrayList;
import java.util.List;

public class FMEConfigurationFilter implements IFMEConfigurationFilter
{
   private final String name_;
   private final List<IFMEConfigurationFilter> children_ = new ArrayList<>();

   public FMEConfigurationFilter(String name)
   {
      name_ = name;
   }

   @Override
   public String getName()
   {
      return name_;
   }

   @Override
   public List<IFMEConfigurationFilter> getChildren()
   {
      return children_;
   }

   @Override
   public IFMEConfigurationFilter add(String name)
   {
      IFMEConfigurationFilter child = new FMEConfigurationFilter(name);
      children_.add(child);
      return child;
   }
}
