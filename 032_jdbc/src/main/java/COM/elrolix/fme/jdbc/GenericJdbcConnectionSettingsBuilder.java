package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class GenericJdbcConnectionSettingsBuilder implements IConnectionSettingsBuilder {
   private final JdbcMappingFileReader mappingFileReader_;

   public GenericJdbcConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader) {
      this.mappingFileReader_ = mappingFileReader;
   }

   public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session) {
      return session.decodeFromFMEParsableText(connection).trim();
   }

   public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) {
      Properties properties = new Properties();
      // With a blank user or password directive, that key stays absent rather than set to an empty
      // string.
      this.setPropertyFromMappingFile(mappingFile, session, properties, "user", "_USER_NAME");
      this.setPropertyFromMappingFile(mappingFile, session, properties, "password", "_PASSWORD");
      // Extra connection properties are added after user and password are set.
      this.mappingFileReader_.addConnectionProperties(mappingFile, session, properties);
      return properties;
   }

   // Copies a mapping file directive into the properties only when it is non-empty.
   private void setPropertyFromMappingFile(IFMEMappingFile mappingFile, IFMESession session, Properties properties, String propertyName, String directive) {
      String value = this.mappingFileReader_.getWwjdStringDirective(mappingFile, session, directive, "");
      if (!value.isEmpty()) {
         properties.setProperty(propertyName, value);
      }

   }
}
