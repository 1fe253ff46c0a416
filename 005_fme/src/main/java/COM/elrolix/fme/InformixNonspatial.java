/*
 * Registers Informix over JDBC as both a reader and a writer. Each call builds its own JdbcLogger,
 * labelled for reader or writer, and a fresh InformixBackendHelper whose Direction matches, then
 * shares that logger between the helper and the returned JdbcReader or JdbcWriter. The coordinate
 * system manager, format name and parameter string are not used.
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

public final class InformixNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile,
                                  IFMELogFile logFile,
                                  IFMECoordSysManager mgr,
                                  IFMESession session,
                                  String formatName,
                                  String parms) throws Exception
  {
    JdbcLogger log = new JdbcLogger(session, logFile, "Informix Non-Spatial (JDBC) Reader");
    return new JdbcReader(mappingFile, logFile, session,
                          new InformixBackendHelper(log, JdbcBackendHelper.Direction.READER),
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
    JdbcLogger log = new JdbcLogger(session, logFile, "Informix Non-Spatial (JDBC) Writer");
    return new JdbcWriter(mappingFile, logFile, session,
                          new InformixBackendHelper(log, JdbcBackendHelper.Direction.WRITER),
                          log);
  }

}
