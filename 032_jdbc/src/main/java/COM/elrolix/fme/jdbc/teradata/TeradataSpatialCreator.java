/*
 * Builds Teradata spatial readers and writers by wiring a logger, a coordinate-system resolver and
 * a backend helper into the generic JDBC reader and writer. Each call makes its own set of these
 * objects, so nothing is shared between calls. The writer path uses a helper type with spatial
 * writing, plus an SQL statement creator.
 */
package COM.elrolix.fme.jdbc.teradata;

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

public class TeradataSpatialCreator implements IFMEWriterCreator, IFMEReaderCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String instanceId, String keyword) throws Exception {
    JdbcLogger logger = new JdbcLogger(logFile, "Teradata Spatial Reader");
    TeradataCoordSysResolver coordSysResolver = new TeradataCoordSysResolver(session, logger);
    // The resolver and the settings builder go into the helper, which is marked as the reader side
    // through the Direction value.
    TeradataBackendHelper backendHelper = new TeradataBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, coordSysResolver, new TeradataConnectionSettingsBuilder(new JdbcMappingFileReader()));
    return new JdbcReader(mappingFile, logFile, session, backendHelper, logger);
  }
  
  /**
   * The helper is built for the writer side with the same logger, resolver and settings-builder
   * pattern as the reader.
   */
  public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager manager, IFMESession session, String formatName, String options) throws Exception {
    JdbcLogger logger = new JdbcLogger(logFile, "Teradata Spatial Writer");
    TeradataCoordSysResolver coordSysResolver = new TeradataCoordSysResolver(session, logger);
    TeradataBackendHelperWithSpatialWriting backendHelper = new TeradataBackendHelperWithSpatialWriting(logger, JdbcBackendHelper.Direction.WRITER, session, coordSysResolver, new TeradataConnectionSettingsBuilder(new JdbcMappingFileReader()));
    // One helper instance is shared by the writer and the statement creator, so both work from the
    // same backend setup.
    return new JdbcWriter(mappingFile, session, backendHelper, logger, new SQLStatementCreator(backendHelper, logger, session));
  }
}
