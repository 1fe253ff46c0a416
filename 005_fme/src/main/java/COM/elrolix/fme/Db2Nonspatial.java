/*
 * Registers DB2 over JDBC as both a reader and a writer format. Each call builds its own
 * JdbcLogger, labelled for reader or writer, and a fresh Db2BackendHelper whose Direction matches,
 * then passes that same logger to the helper and to the returned JdbcReader or JdbcWriter. Nothing
 * is shared between a reader and a writer made here, and the coordinate system manager, format
 * name and parameter string are not consulted.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Db2Nonspatial implements IFMEReaderCreator, IFMEWriterCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile,
                                  IFMELogFile logFile,
                                  IFMECoordSysManager mgr,
                                  IFMESession session,
                                  String formatName,
                                  String parms) throws Exception
  {
    JdbcLogger log = new JdbcLogger(session, logFile, "DB2 (JDBC) Reader");
    return new JdbcReader(mappingFile, logFile, session,
                          new Db2BackendHelper(log, JdbcBackendHelper.Direction.READER),
                          log);
  }

  public IFMEWriter createWriter(IFMEMappingFile mappingFile,
                                  IFMELogFile logFile,
                                  IFMECoordSysManager mgr,
                                  IFMESession session,
                                  String formatName,
                                  String parms) throws Exception
  {
    // Mirrors createReader apart from the log label, the WRITER direction and returning a
    // JdbcWriter.
    JdbcLogger log = new JdbcLogger(session, logFile, "DB2 (JDBC) Writer");
    return new JdbcWriter(mappingFile, logFile, session,
                          new Db2BackendHelper(log, JdbcBackendHelper.Direction.WRITER),
                          log);
  }

}
