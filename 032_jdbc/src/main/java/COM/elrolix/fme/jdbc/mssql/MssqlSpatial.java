/*
 * Creates the SQL Server Spatial reader and writer plugins by wiring a labelled logger, a back end
 * helper and a settings builder into the shared JDBC reader or writer. Each call builds fresh
 * objects from the mapping file keyword and a new JdbcMappingFileReader, so reader and writer
 * share no state. The reader gets the plain MssqlBackendHelper, while the writer gets
 * MssqlSpatialBackendHelper, which enables spatial writing and serialises geometry to SQL Server's
 * native binary.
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

/**
 * Plugin creator for the native SQL Server Spatial reader and writer
 */
public final class MssqlSpatial
  implements IFMEReaderCreator, IFMEWriterCreator
{

  public IFMEReader
  createReader
    (final IFMEMappingFile mappingFile, final IFMELogFile logFile,
     final IFMECoordSysManager coordSysManager, final IFMESession session,
     final String mappingFileKeyword, final String rawMappingFileKeyword)
    throws Exception
  {
    // The label names the reader in every message this logger writes.
    final JdbcLogger logger
      = new JdbcLogger(logFile, "MS SQL Server Spatial (JDBC) Reader");
    // The READER direction and the keyword-fed settings builder configure the helper; the reader
    // gets the non-spatial helper.
    final MssqlBackendHelper backendHelper
      = new MssqlBackendHelper
        (logger
        ,JdbcBackendHelper.Direction.READER
        ,session
        ,new MssqlConnectionSettingsBuilder
          (mappingFileKeyword, new JdbcMappingFileReader()));
    return new JdbcReader(mappingFile, logFile, session, backendHelper, logger);
  }

  public IFMEWriter createWriter
    (final IFMEMappingFile mappingFile, final IFMELogFile logFile,
     final IFMECoordSysManager coordSysManager, final IFMESession session,
     final String mappingFileKeyword, final String rawMappingFileKeyword)
    throws Exception
  {
    // A separate label keeps writer messages apart from reader messages.
    final JdbcLogger logger
      = new JdbcLogger(logFile, "MS SQL Server Spatial (JDBC) Writer");
    // The spatial subclass also receives the mapping file, unlike the reader's helper.
    final MssqlSpatialBackendHelper backendHelper
      = new MssqlSpatialBackendHelper
        (logger
        ,JdbcBackendHelper.Direction.WRITER
        ,session
        ,mappingFile
        ,new MssqlConnectionSettingsBuilder
          (mappingFileKeyword, new JdbcMappingFileReader()));
    // The writer and its SQL statement creator are handed the same helper and logger.
    return new JdbcWriter
      (mappingFile, session, backendHelper, logger
      ,new SQLStatementCreator(backendHelper, logger, session));
  }

}
