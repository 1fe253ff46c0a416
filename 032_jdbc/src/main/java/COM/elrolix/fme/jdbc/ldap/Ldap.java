/*
 * Builds LDAP readers by pairing a generic JDBC reader with an LDAP backend helper set to the
 * reader direction, so the shared JDBC reading code runs against LDAP.
 */
package COM.elrolix.fme.jdbc.ldap;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Ldap implements IFMEReaderCreator
{
  public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String readerTypeName, String readerStartupMode) throws Exception
  {
    JdbcLogger logger = new JdbcLogger(logFile, "LDAP Reader");
    // The helper receives the same logger, session and mapping file that the reader gets next, so
    // both log under one label and read one configuration.
    LdapBackendHelper beHelper = new LdapBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, mappingFile);
    return new JdbcReader(mappingFile, logFile, session, beHelper, logger);
  }
}
