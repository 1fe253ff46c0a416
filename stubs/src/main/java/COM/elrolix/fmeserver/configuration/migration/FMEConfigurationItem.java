/*
 * Stand-in for the server library's configuration package (the library cannot be had here): an
 * item in memory.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FMEConfigurationItem implements IFMEConfigurationItem
{
   private final String type_;
   private final String name_;
   private final String uri_;
   private final List<IFMEConfigurationItemDependency> dependencies_ = new ArrayList<>();
   private final List<IFMEConfigurationItemFile> files_ = new ArrayList<>();
   private final List<IFMEConfigurationItem> items_ = new ArrayList<>();

   /** A top-level item, URI /type/name (e.g. a category: "categories", "repository"). */
   public FMEConfigurationItem(String type, String name)
   {
      this(type, name, "/" + type + "/" + name);
   }

   public FMEConfigurationItem(String type, String name, String uri)
   {
      type_ = type;
      name_ = name;
      uri_ = uri;
   }

   @Override
   public String getName()
   {
      return name_;
   }

   @Override
   public String getType()
   {
      return type_;
   }

   @Override
   public String getURI()
   {
      return uri_;
   }

   @Override
   public List<IFMEConfigurationItemDependency> getDependencies()
   {
      return dependencies_;
   }

   @Override
   public List<IFMEConfigurationItemFile> getFiles()
   {
      return files_;
   }

   @Override
   public IFMEConfigurationItemFile getFile(String type, String name)
   {
      for (IFMEConfigurationItemFile file : files_)
      {
         if (Objects.equals(type, file.getType()) && Objects.equals(name, file.getName()))
         {
            return file;
         }
      }
      return null;
   }

   @Override
   public List<IFMEConfigurationItem> getItems()
   {
      return items_;
   }

   @Override
   public void addItem(IFMEConfigurationItem item)
   {
      items_.add(item);
   }
}
