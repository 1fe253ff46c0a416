/*
 * Creates the Informix non-spatial reader and writer. Each call builds its own logger with a title
 * for its direction, a new mapping-file reader and settings builder, and an InformixBackendHelper
 * marked READER or WRITER. That helper is then wrapped in the generic JdbcReader or JdbcWriter.
 * Nothing is shared between a reader and a writer, or between two calls.
 */
package COM.elrolix.fme.jdbc.informix;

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

public final class InformixNonspatial implements IFMEReaderCreator, IFMEWriterCreator {

  public IFMEReader createReader(final IFMEMappingFile construct,
                                 final IFMELogFile logFile,
                                 final IFMECoordSysManager coordSysManager,
                                 final IFMESession session,
                                 final String format,
                                 final String keyword) {
    final JdbcLogger logger = new JdbcLogger(logFile, "Informix Non-Spatial (JDBC) Reader");
    // The coordinate-system manager, format and keyword arguments are not used; the Direction
    // value tells the shared base class which side this helper serves.
    JdbcBackendHelper backendHelper = new InformixBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new InformixConnectionSettingsBuilder(new JdbcMappingFileReader()));
    return new JdbcReader(construct, logFile, session, backendHelper, logger);
  }

  public IFMEWriter createWriter(final IFMEMappingFile construct,
                                 final IFMELogFile logFile,
                                 final IFMECoordSysManager coordSysManager,
                                 final IFMESession session,
                                 final String format,
                                 final String keyword) {
    final JdbcLogger logger = new JdbcLogger(logFile, "Informix Non-Spatial (JDBC) Writer");
    JdbcBackendHelper backendHelper = new InformixBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, new InformixConnectionSettingsBuilder(new JdbcMappingFileReader()));
    // The writer also gets a SQLStatementCreator built on the same helper, logger and session, so
    // the statements it creates use this helper's Informix type mapping.
    return new JdbcWriter(construct, session, backendHelper, logger, new SQLStatementCreator(backendHelper, logger, session));
  }

}
