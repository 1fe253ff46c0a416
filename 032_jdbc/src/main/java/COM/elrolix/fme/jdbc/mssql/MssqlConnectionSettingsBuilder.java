/*
 * Completes the settings builder. Explicit connection settings bypass everything else; otherwise
 * the base properties gain encryption and multi-subnet failover flags read from the mapping file.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

class MssqlConnectionSettingsBuilder extends MssqlBaseConnectionSettingsBuilder {
  MssqlConnectionSettingsBuilder(String connectionName, JdbcMappingFileReader mappingFileReader) {
    super(connectionName, mappingFileReader);
  }

  @Override
  public Properties connectionProperties(String connectionName, IFMEMappingFile mappingFile, IFMESession session) {
    if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile)) {
      return super.getSpecifiedConnectionProperties(mappingFile, session);
    }

    Properties props = super.baseConnectionProperties(connectionName, mappingFile, session);

    // A missing or unreadable directive leaves encryption off. trustServerCertificate is always
    // the opposite of encrypt, so an encrypted connection checks the server certificate and an
    // unencrypted one trusts it.
    boolean encrypt = false;
    try {
      encrypt = mappingFile.fetchBoolean("_ENCRYPT_CONNECTION");
    } catch (Exception e) {
    }
    props.setProperty("encrypt", Boolean.toString(encrypt));
    props.setProperty("trustServerCertificate", Boolean.valueOf(!encrypt).toString());

    // Failover also stays off when its directive cannot be read.
    boolean multiSubnetFailover = false;
    try {
      multiSubnetFailover = mappingFile.fetchBoolean("_MULTI_SUBNET_FAILOVER");
    } catch (Exception e) {
    }
    props.setProperty("multiSubnetFailover", Boolean.toString(multiSubnetFailover));

    return props;
  }
}
