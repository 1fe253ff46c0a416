/*
 * Builds the Informix JDBC URL and connection properties from mapping-file directives. When the
 * mapping file carries explicitly specified connection settings, both methods hand the whole job
 * to the mapping-file reader instead. Both test the same condition on the file, so the URL and the
 * properties come from the same source.
 */
package COM.elrolix.fme.jdbc.informix;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class InformixConnectionSettingsBuilder implements IConnectionSettingsBuilder {

  private final JdbcMappingFileReader mappingFileReader_;

  public InformixConnectionSettingsBuilder(final JdbcMappingFileReader mappingFileReader) {
    mappingFileReader_ = mappingFileReader;
  }

  @Override
  public String connectionString(final String host,
                                 final IFMEMappingFile file,
                                 final IFMESession session) {
    if (mappingFileReader_.isSpecifiedConnectionSettings(file)) {
      return mappingFileReader_.getConnectionString(file, session);
    }

    final String parsedHost = session.decodeFromFMEParsableText(host).trim();
    final String port = mappingFileReader_.getStringDirective(file, "_PORT", "9088");
    final String database = mappingFileReader_.getWwjdStringDirective(file, session, "_DATABASE", "");

    return "jdbc:informix-sqli://" + parsedHost + ":" + port + "/" + database;
  }

  @Override
  public Properties connectionProperties(final String host,
                                         final IFMEMappingFile file,
                                         final IFMESession session) {
    final Properties props = new Properties();

    if (mappingFileReader_.isSpecifiedConnectionSettings(file)) {
      mappingFileReader_.addConnectionProperties(file, session, props);
    } else {
      // User and password default to empty strings and are set even when empty. DELIMIDENT is
      // added only on this path, not when explicit settings are used.
      final String user = mappingFileReader_.getWwjdStringDirective(file, session, "_USER_NAME", "");
      props.setProperty("user", user);

      final String password = mappingFileReader_.getWwjdStringDirective(file, session, "_PASSWORD", "");
      props.setProperty("password", password);

      // using delimiters in identifiers,
      // due to case sensitivity of identifiers
      props.setProperty("DELIMIDENT", "Y");
    }

    return props;
  }

}
