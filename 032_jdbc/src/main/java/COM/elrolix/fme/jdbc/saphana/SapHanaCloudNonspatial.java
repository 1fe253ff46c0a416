/*
 * Creates the non-spatial reader and writer for the cloud-hosted HANA service. Each call builds
 * its own logger with a direction-specific label, a coordinate-system resolver, and a
 * SapHanaBackendHelper wired with a fresh converter and the cloud settings builder. That builder's
 * defaults turn on encryption and certificate validation. The helper then backs a JdbcReader or
 * JdbcWriter; both directions use the plain helper, unlike the spatial creator's writer.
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

/**
 * SapHanaCloudNonspatial exists to support the SAP Cloud Platform service
 * instance of SAP HANA
 */
public final class SapHanaCloudNonspatial implements IFMEReaderCreator, IFMEWriterCreator {

    /**
     * Creates a JdbcReader backed by a SapHanaBackendHelper.
     *
     * @param map The mapping file.
     * @param session The current session for the reader.
     *
     * @return The new reader instance.
     * @throws Exception When the new reader instance cannot be created.
     */
    @Override
    public IFMEReader createReader (IFMEMappingFile map, IFMELogFile logFile,  IFMECoordSysManager coordSysManager, IFMESession session, String datasetName, String keyword) throws Exception {
        // The label identifies this reader in log messages.
        JdbcLogger logger = new JdbcLogger(logFile, "SAP Cloud Platform HANA Service Non-Spatial Reader");
        SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);
        // The helper gets the READER direction here; the writer below passes WRITER.
        JdbcBackendHelper jdbcBackend = new SapHanaBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new SapHanaConverter(), coordSysResolver, new SapHanaCloudConnectionSettingsBuilder(new JdbcMappingFileReader()));
        return new JdbcReader(map, logFile, session, jdbcBackend, logger);
    }

    @Override
    public IFMEWriter createWriter(IFMEMappingFile map, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String datasetName, String keyword) throws Exception {
        JdbcLogger logger = new JdbcLogger(logFile, "SAP Cloud Platform HANA Service Non-Spatial Writer");
        SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);
        JdbcBackendHelper jdbcBackend = new SapHanaBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, new SapHanaConverter(), coordSysResolver, new SapHanaCloudConnectionSettingsBuilder(new JdbcMappingFileReader()));
        // The writer also needs an SQLStatementCreator built over the same helper, logger and
        // session.
        return new JdbcWriter(map, session, jdbcBackend, logger, new SQLStatementCreator(jdbcBackend, logger, session));
    }
}
