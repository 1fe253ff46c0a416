/*
 * Reads JDBC connection settings from a mapping file, falling back to a caller-given default
 * whenever fetching a directive throws, and decoding values through the session where needed.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class JdbcMappingFileReader {
   /**
    Fetches the JDBC connection-related properties from the specified
    mapping file and places each one into the given Properties object.
    */
   public void addConnectionProperties(IFMEMappingFile mappingFile, IFMESession session, Properties props) {
      String proplist = getStringDirective(mappingFile, "_CONNECTION_PROPERTIES", "");
      String[] propertyPairs = proplist.split("\\|");
      // Keys and values alternate after splitting on a literal "|", so a trailing key without a
      // value is dropped: "a|1|b" splits into three parts, giving only a=1; an empty directive
      // yields no pairs.
      for (int i = 0; i + 1 < propertyPairs.length; i += 2) {
         // Each key and value is decoded separately, after the split.
         String key = session.decodeFromFMEParsableText(propertyPairs[i]);
         String value = session.decodeFromFMEParsableText(propertyPairs[i + 1]);
         props.setProperty(key, value);
      }
   }

   /**
    Returns the user defined connection string that is recognizable by the JDBC driver.
    */
   public String getConnectionString(IFMEMappingFile mappingFile, IFMESession session) {
      return getTrimmedWwjdStringDirective(mappingFile, session, "_CONNECTION_STRING", "");
   }

   public boolean isSpecifiedConnectionSettings(IFMEMappingFile mappingFile) {
      // A missing directive reads as "", so it counts as not specified; any casing of "Yes" is
      // accepted.
      return "Yes".equalsIgnoreCase(getStringDirective(mappingFile, "_SPECIFY_JDBC_CONN_GROUP", ""));
   }

   public String getTrimmedWwjdStringDirective(IFMEMappingFile mappingFile, IFMESession session, String key, String def) {
      return getWwjdStringDirective(mappingFile, session, key, def).trim();
   }

   public String getWwjdStringDirective(IFMEMappingFile mappingFile, IFMESession session, String key, String def) {
      return session.decodeFromFMEParsableText(getStringDirective(mappingFile, key, def));
   }

   public String getStringDirective(IFMEMappingFile mappingFile, String key, String def) {
      // Any exception, including a missing key, returns def instead.
      try {
         return mappingFile.fetchString(key);
      } catch (Exception e) {
         return def;
      }
   }

   public int getIntDirective(IFMEMappingFile mappingFile, String key, int def) {
      try {
         // Any failure from fetchInt, not only a missing key, yields def.
         return mappingFile.fetchInt(key);
      } catch (Exception e) {
         return def;
      }
   }

}
