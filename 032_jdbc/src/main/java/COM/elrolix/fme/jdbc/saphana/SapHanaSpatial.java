/*
 * Builds the reader and writer for spatially enabled database access, wired the same way as the
 * non-spatial factory: a labelled logger, a coordinate system resolver, a backend helper for the
 * given direction, and a statement creator when writing. Readers get the plain backend helper.
 * Writers get the spatial subclass, which reports spatial writing as supported and supplies
 * SRID-typed geometry column definitions and geometry serialization. Each call builds its own
 * objects, and nothing persists between calls.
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

public final class SapHanaSpatial implements IFMEReaderCreator, IFMEWriterCreator {
  public IFMEReader createReader(IFMEMappingFile mappingFileParams, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String readerType, String readerKeyword) throws Exception {
    JdbcLogger logger = new JdbcLogger(logFile, "SAP HANA Spatial Reader");

    SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);

    // Reading uses the same helper class as the non-spatial reader, so only the log label differs.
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
    JdbcLogger logger = new JdbcLogger(logFile, "SAP HANA Spatial Writer");

    SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);

    // The variable is typed as the base helper but holds the spatial subclass, so the writer and
    // statement creator call the overridden methods.
    SapHanaBackendHelper backendHelper = new SapHanaSpatialBackendHelper(
        logger,
        JdbcBackendHelper.Direction.WRITER,
        session,
        new SapHanaConverter(),
        coordSysResolver,
        new SapHanaConnectionSettingsBuilder(new JdbcMappingFileReader())
    );

    SQLStatementCreator sqlStatementCreator = new SQLStatementCreator(backendHelper, logger, session);

    return new JdbcWriter(mappingFileParams, session, backendHelper, logger, sqlStatementCreator);
  }
}
