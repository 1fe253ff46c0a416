/*
 * Builds the Athena reader. A JdbcLogger labelled "Athena Reader" is created first and handed both
 * to a READER-direction AthenaBackendHelper and to the JdbcReader, so the helper and the reader
 * log through the same object. The coordinate system manager, format name and parameter string are
 * ignored.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Athena implements IFMEReaderCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile,
                                  IFMELogFile logFile,
                                  IFMECoordSysManager mgr,
                                  IFMESession session,
                                  String formatName,
                                  String parms) throws Exception
  {
    JdbcLogger log = new JdbcLogger(session, logFile, "Athena Reader");
    return new JdbcReader(mappingFile, logFile, session,
                          new AthenaBackendHelper(log, JdbcBackendHelper.Direction.READER),
                          log);
  }
}
