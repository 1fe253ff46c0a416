/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;
import java.util.Iterator;

public interface IFMEMappingFile
{
   String fetchString(String key) throws Exception;

   boolean fetchBoolean(String key) throws Exception;

   int fetchInt(String key) throws Exception;

   ArrayList<String> fetchStringArray(String key) throws Exception;

   Iterator<ArrayList<String>> fetchDefLines();
}
