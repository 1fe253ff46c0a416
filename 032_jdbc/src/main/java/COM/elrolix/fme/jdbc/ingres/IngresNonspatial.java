/*
 * Factory that the plugin host calls to build Ingres readers and writers that do not write spatial
 * columns. Each call assembles a fresh chain: a logger labelled for the direction, a
 * coordinate-system resolver, a connection-settings builder over a new mapping-file reader, and an
 * IngresBackendHelper set to READER or WRITER. Because every piece is created per call, no state
 * is shared between the readers and writers it returns.
 */
package COM.elrolix.fme.jdbc.ingres;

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

public class IngresNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
 
  public IngresNonspatial() { 
    super();
  }

  @Override
  public IFMEReader createReader(IFMEMappingFile mapfile, IFMELogFile logfile, IFMECoordSysManager coordsysmgr,
      IFMESession session, String feattype, String reserved) throws Exception {
    JdbcLogger logger = new JdbcLogger(logfile, "Ingres Non-Spatial Reader");
    IngresCoordSysResolver coordSysResolver = new IngresCoordSysResolver(session, logger);
    // The one logger goes to both the helper and the reader, so backend and reader messages appear
    // under the same label.
    return new JdbcReader(mapfile, logfile, session,
      new IngresBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, coordSysResolver, new IngresConnectionSettingsBuilder(new JdbcMappingFileReader())),
      logger);
  }

  @Override
  public IFMEWriter createWriter(IFMEMappingFile mapfile, IFMELogFile logfile, IFMECoordSysManager coordsysmgr,
      IFMESession session, String feattype, String reserved) throws Exception {
    JdbcLogger logger = new JdbcLogger(logfile, "Ingres Non-Spatial Writer");
    IngresCoordSysResolver coordSysResolver = new IngresCoordSysResolver(session, logger);
    // One helper instance is handed to both the writer and its statement creator, so statement
    // building and execution work from the same backend object.
    IngresBackendHelper helper = new IngresBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, coordSysResolver, new IngresConnectionSettingsBuilder(new JdbcMappingFileReader()));
    return new JdbcWriter(mapfile, session, helper, logger, new SQLStatementCreator(helper, logger, session));
  }
}
