/*
 * Stand-in for the server library's configuration package (the library cannot be had here): a file
 * descriptor in memory.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.io.File;

public class FMEConfigurationItemFile implements IFMEConfigurationItemFile
{
   private final String name_;
   private final String type_;
   private final String uri_;
   private File file_;

   public FMEConfigurationItemFile(String name, String type, String uri)
   {
      name_ = name;
      type_ = type;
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
   public File getFile()
   {
      return file_;
   }

   @Override
   public void setFile(File file)
   {
      file_ = file;
   }
}
