/*
 * Stand-in for the host library's Dropbox client (the host library cannot be had here): the calls the
 * Dropbox factory and its upload and download helpers make. Paths are Dropbox paths ("/a/b"; "" or
 * "/" is the root). A path that does not exist throws java.io.FileNotFoundException.
 */
package COM.elrolix.fmeserver.plugin.dropbox;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface IDropboxClient
{
   boolean fileExists(String path) throws Exception;

   boolean isFile(String path) throws Exception;

   /** The number of entries directly in the folder. */
   int getNumberOfEntriesInPath(String path) throws Exception;

   void deleteFileOrFolder(String path) throws Exception;

   /** The entries directly in the folder. */
   List<FMEMetadata> listObjectsInPath(String path) throws Exception;

   /** Every entry below the folder, at any depth. */
   List<FMEMetadata> listObjectsInPathRecursive(String path) throws Exception;

   /** Writes the file, replacing one at the same path; missing parent folders are made. */
   void uploadFile(String path, InputStream data) throws Exception;

   /** Makes the folder; an existing folder is left as it is. */
   void createFolder(String path) throws Exception;

   /** The shared link of the file or folder, made if it has none yet. */
   String createSharedLink(String path) throws Exception;

   void downloadFile(String path, OutputStream out) throws Exception;

   /** A file or folder as a listing gives it. */
   class FMEMetadata
   {
      public enum ObjectType
      {
         FILE, FOLDER, OTHER
      }

      public ObjectType type;
      public String name;
      public String path;
      public long numBytes;
      public String revision;
      public Date modTime;
   }
}
