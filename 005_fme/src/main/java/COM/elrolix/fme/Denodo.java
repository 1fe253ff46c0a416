/*
 * Builds the Denodo reader: a JdbcLogger labelled "Denodo Reader" is shared by a READER-direction
 * DenodoBackendHelper and the JdbcReader that wraps it. The coordinate system manager, format name
 * and parameter string are ignored.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Denodo implements IFMEReaderCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile,
                                  IFMELogFile logFile,
                                  IFMECoordSysManager mgr,
                                  IFMESession session,
                                  String formatName,
                                  String parms) throws Exception
  {
    JdbcLogger log = new JdbcLogger(session, logFile, "Denodo Reader");
    return new JdbcReader(mappingFile, logFile, session,
                          new DenodoBackendHelper(log, JdbcBackendHelper.Direction.READER),
                          log);
  }
}
