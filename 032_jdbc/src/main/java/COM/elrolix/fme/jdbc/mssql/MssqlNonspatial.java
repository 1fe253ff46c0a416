/*
 * Creates SQL Server readers and writers through the JDBC layer. Each call builds its own logger,
 * a settings builder with a new mapping-file reader, and a backend helper tagged with the
 * direction. The writer also gets a SQL statement creator that shares that helper and logger. The
 * coordinate-system manager and job ID are accepted but not passed on.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.JdbcWriter;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class MssqlNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
  @Override
  public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager ignored, IFMESession session, String connectionName, String jobID) throws Exception {
    JdbcLogger logger = new JdbcLogger(logFile, "MS SQL Server (JDBC) Reader");
    // The connection name passed here also chooses the settings mode through its _2 suffix.
    MssqlBackendHelper backendHelper = new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new MssqlConnectionSettingsBuilder(connectionName, new JdbcMappingFileReader()));
    return new JdbcReader(mappingFile, logFile, session, backendHelper, logger);
  }

  @Override
  public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager ignored, IFMESession session, String connectionName, String jobID) throws Exception {
    JdbcLogger logger = new JdbcLogger(logFile, "MS SQL Server (JDBC) Writer");
    MssqlBackendHelper backendHelper = new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, new MssqlConnectionSettingsBuilder(connectionName, new JdbcMappingFileReader()));
    // The statement creator is built on the same helper and logger that the writer receives.
    SQLStatementCreator sqlStmtCreator = new SQLStatementCreator(backendHelper, logger, session);
    return new JdbcWriter(mappingFile, session, backendHelper, logger, sqlStmtCreator);
  }
}
