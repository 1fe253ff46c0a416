/*
 * Stand-in for the server library's configuration package (the library cannot be had here): a file
 * of an item: its name, type and URI, and where its bytes are on disk. Called members only.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.io.File;

public interface IFMEConfigurationItemFile
{
   String getName();

   String getType();

   String getURI();

   /** The file holding the bytes, or null while they are not on disk. */
   File getFile();

   void setFile(File file);
}
