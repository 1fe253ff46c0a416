package COM.elrolix.fme.jdbc.sapase;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class SapSybaseAseConnectionSettingsBuilder implements
                                                  IConnectionSettingsBuilder
{
  private final JdbcMappingFileReader mappingFileReader_;

  //////////////////////////////////////////////////////////////////////////
  public SapSybaseAseConnectionSettingsBuilder
    (final JdbcMappingFileReader mappingFileReader)
  {
    mappingFileReader_ = mappingFileReader;
  }

  //////////////////////////////////////////////////////////////////////////
  @Override
  public String connectionString
    (final String mappingFileKeyword, final IFMEMappingFile mappingFile,
     final IFMESession session)
  {
    // If the advanced override option has been chosen rather than the
    // basic settings one, return the connection string override.
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
    {
      // With the override, the server, port and database settings below are ignored.
      return mappingFileReader_.getConnectionString(mappingFile, session);
    }

    // Assemble the connection string:
    final String server
      = session.decodeFromFMEParsableText(mappingFileKeyword).trim();
    // The server comes from the mapping file keyword, decoded from FME parsable text and trimmed.
    // The port is "5000" when _PORT is absent.
    final String port = mappingFileReader_.getStringDirective
      (mappingFile, "_PORT", "5000");

    final String database = mappingFileReader_.getWwjdStringDirective
      (mappingFile, session, "_DATABASE", "");
    // Server "dbhost", the default port and database "gis" give "jdbc:sybase:Tds:dbhost:5000/gis".
    return "jdbc:sybase:Tds:" + server + ":" + port + "/" + database;
  }

  @Override
  public Properties connectionProperties
    (final String mappingFileKeyword, final IFMEMappingFile mappingFile,
     final IFMESession session)
  {
    final Properties connProps = new Properties();
    // If the advanced override option has been chosen rather than the
    // basic settings one, add the properties from the connection properties
    // override file, and return early.
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
    {
      // With the override, the properties come only from the override file. user and password are
      // not set here.
      mappingFileReader_.addConnectionProperties
        (mappingFile, session, connProps);
      return connProps;
    }

    // Assemble the connection properties:
    connProps.setProperty
      ("user", mappingFileReader_.getWwjdStringDirective
              (mappingFile, session, "_USER_NAME", ""));
    // A missing user name or password directive sets an empty string rather than leaving the
    // property out.
    connProps.setProperty
      ("password", mappingFileReader_.getWwjdStringDirective
              (mappingFile, session, "_PASSWORD", ""));

    return connProps;
  }
}
