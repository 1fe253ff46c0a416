/*
 * Creates the SAP ASE reader and writer plugins by pairing a labelled logger with a
 * SapSybaseAseBackendHelper and handing both to the shared JDBC reader or writer. Reader and
 * writer differ only in the log label, the helper's direction and, for the writer, an added
 * SQLStatementCreator built on the same helper. No state outlives a call, since each call builds
 * its objects afresh.
 */
package COM.elrolix.fme.jdbc.sapase;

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
 * Plugin creator for the native SAP ASE reader and writer.
 *
 * @see SapSybaseAseBackendHelper
 * @see SapSybaseAseFeatureBinder
 * @see SapSybaseAseConnectionSettingsBuilder
 */
public final class SapSybaseAse
  implements IFMEReaderCreator, IFMEWriterCreator
{
  //////////////////////////////////////////////////////////////////////////
  public IFMEReader createReader
    (final IFMEMappingFile mappingFile, final IFMELogFile logFile,
     final IFMECoordSysManager coordSysManager, final IFMESession session,
     final String mappingFileKeyword, final String rawMappingFileKeyword)
    throws Exception
  {
    // Log messages carry this label, which tells reader output from writer output.
    final JdbcLogger logger
      = new JdbcLogger(logFile, "SAP Sybase ASE Reader");
    // Unlike the SQL Server builder, this settings builder takes no keyword at construction; the
    // keyword reaches it later through connectionString, where it is decoded and trimmed into the
    // server name.
    final SapSybaseAseBackendHelper backendHelper
      = new SapSybaseAseBackendHelper
      (logger
      ,JdbcBackendHelper.Direction.READER
      ,session
      ,new SapSybaseAseConnectionSettingsBuilder(new JdbcMappingFileReader()));
    // The reader receives the log file as well as the logger, which the writer does not.
    return new JdbcReader
      (mappingFile, logFile, session, backendHelper, logger);
  }

  //////////////////////////////////////////////////////////////////////////
  public IFMEWriter createWriter
    (final IFMEMappingFile mappingFile, final IFMELogFile logFile,
     final IFMECoordSysManager coordSysManager, final IFMESession session,
     final String mappingFileKeyword, final String rawMappingFileKeyword)
  throws Exception
  {
    final JdbcLogger logger = new JdbcLogger(logFile, "SAP Sybase ASE Writer");
    // Same helper type and settings builder as the reader; only the WRITER direction differs.
    final SapSybaseAseBackendHelper backendHelper
      = new SapSybaseAseBackendHelper
      (logger
      ,JdbcBackendHelper.Direction.WRITER
      ,session
      ,new SapSybaseAseConnectionSettingsBuilder
      (new JdbcMappingFileReader()));
    // The statement creator is built on the same helper and logger that the writer uses.
    return new JdbcWriter
      (mappingFile, session, backendHelper, logger
      ,new SQLStatementCreator(backendHelper, logger, session));
  }
  //////////////////////////////////////////////////////////////////////////
}
