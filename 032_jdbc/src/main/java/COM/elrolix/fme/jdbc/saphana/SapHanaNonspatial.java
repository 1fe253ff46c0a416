/*
 * Builds the reader and writer for non-spatial database access by wiring a labelled logger, a
 * coordinate system resolver and a backend helper into the generic JDBC reader or writer. Every
 * call creates fresh collaborators, so nothing is shared between a reader and a writer or between
 * two calls. The helper is told which direction it serves. The writer also gets a statement
 * creator that reuses the same helper, logger and session.
 */
package COM.elrolix.fme.jdbc.saphana;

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

public final class SapHanaNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFileParams, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String readerType, String readerKeyword) throws Exception {
    // The label tags this reader's messages in the log and keeps them apart from the writer's.
    JdbcLogger logger = new JdbcLogger(logFile, "SAP HANA Non-Spatial Reader");

    SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);

    // The READER direction tells the helper which side it serves, and the settings builder gets
    // its own mapping-file reader.
    SapHanaBackendHelper backendHelper = new SapHanaBackendHelper(
        logger,
        JdbcBackendHelper.Direction.READER,
        session,
        new SapHanaConverter(),
        coordSysResolver,
        new SapHanaConnectionSettingsBuilder(new JdbcMappingFileReader())
    );

    return new JdbcReader(mappingFileParams, logFile, session, backendHelper, logger);
  }

  public IFMEWriter createWriter(IFMEMappingFile mappingFileParams, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String writerType, String writerKeyword) throws Exception {
    // The writer has its own label and its own resolver, separate from any reader built by this
    // factory.
    JdbcLogger logger = new JdbcLogger(logFile, "SAP HANA Non-Spatial Writer");

    SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);

    SapHanaBackendHelper backendHelper = new SapHanaBackendHelper(
        logger,
        JdbcBackendHelper.Direction.WRITER,
        session,
        new SapHanaConverter(),
        coordSysResolver,
        new SapHanaConnectionSettingsBuilder(new JdbcMappingFileReader())
    );

    // The statement creator shares the helper, logger and session that are also handed to the
    // writer.
    SQLStatementCreator sqlStatementCreator = new SQLStatementCreator(backendHelper, logger, session);

    return new JdbcWriter(mappingFileParams, session, backendHelper, logger, sqlStatementCreator);
  }
}
