/*
 * Builds Azure SQL connection properties from the SQL Server base properties and then overrides
 * three TLS settings, unless the mapping file gives explicit settings. The overrides come after
 * the base call, so they win over any values the base set for the same keys.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Azure SQL Database: the SQL Server settings, with encryption and certificate validation always on.
 */
class MssqlAzureConnectionSettingsBuilder extends MssqlBaseConnectionSettingsBuilder {
  MssqlAzureConnectionSettingsBuilder(String connectionName, JdbcMappingFileReader mappingFileReader) {
    super(connectionName, mappingFileReader);
  }

  @Override
  public Properties connectionProperties(String connectionName, IFMEMappingFile mappingFile, IFMESession session) {
    // Explicit connection settings bypass everything below, as for the other builders.
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile)) {
      return super.getSpecifiedConnectionProperties(mappingFile, session);
    }

    Properties props = super.baseConnectionProperties(connectionName, mappingFile, session);
    props.setProperty("encrypt", "true");
    props.setProperty("trustServerCertificate", "false");
    // The driver matches the server certificate against this wildcard host name rather than
    // against the host in the URL.
    props.setProperty("hostNameInCertificate", "*.database.windows.net");
    return props;
  }
}
