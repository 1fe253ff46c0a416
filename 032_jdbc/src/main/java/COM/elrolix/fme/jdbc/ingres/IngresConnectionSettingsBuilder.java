package COM.elrolix.fme.jdbc.ingres;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Builds the Ingres connection settings.
 *
 * If the mapping file specifies connection settings, those are used as given.
 * Otherwise the connection string is built from the _HOST and _PORT directives and
 * the dataset (database name), and the credentials come from the _USER_NAME and
 * _PASSWORD directives.
 */
public class IngresConnectionSettingsBuilder implements IConnectionSettingsBuilder {

  private final JdbcMappingFileReader mappingFileReader_;

  public IngresConnectionSettingsBuilder(final JdbcMappingFileReader mappingFileReader) {
    mappingFileReader_ = mappingFileReader;
  }

  @Override
  public String connectionString(String fme_shape_path, IFMEMappingFile mappingFile, IFMESession session) {
    // Explicit settings in the mapping file take precedence, and the _HOST and _PORT directives
    // are then not read.
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile)) {
      return mappingFileReader_.getConnectionString(mappingFile, session);
    }
    final String host = mappingFileReader_.getTrimmedWwjdStringDirective(mappingFile, session, "_HOST", "");
    // Only the dataset is decoded from FME parsable text. Unlike host and port, it is not trimmed.
    final String db_name = session.decodeFromFMEParsableText(fme_shape_path);
    final String port = mappingFileReader_.getTrimmedWwjdStringDirective(mappingFile, session, "_PORT", "");
    return "jdbc:ingres://" + host + ":" + port  + "/" + db_name + ";auto=multi";
  }

  @Override
  public Properties connectionProperties(String fme_shape_path, IFMEMappingFile mappingFile, IFMESession session) {
    final Properties connProps = new Properties();
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile)) {
      mappingFileReader_.addConnectionProperties(mappingFile, session, connProps);
    }
    else {
      final String username = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
      // Empty values are not set, so the driver sees no user or password property rather than an
      // empty one.
      if (!username.isEmpty()) connProps.setProperty("user", username);
      final String password = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
      if (!password.isEmpty()) connProps.setProperty("password", password);
    }
    return connProps;
  }
}
