/*
 * Creates the spatial reader and writer for the cloud-hosted HANA service, each with its own
 * logger, coordinate-system resolver, converter and cloud settings builder. Reading uses
 * SapHanaBackendHelper, whose geometry handling already decodes EWKB columns, while writing uses
 * SapHanaSpatialBackendHelper. The chosen helper is then wrapped in a JdbcReader or JdbcWriter.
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
 * SapHanaCloudSpatial exists to support the SAP Cloud Platform service
 * instance of SAP HANA
 */
public final class SapHanaCloudSpatial implements IFMEReaderCreator, IFMEWriterCreator {

    /**
     * The reader creator method is called when FME needs to read an format. This
     * method will return a {@link IFMEReader} object.
     */
    @Override
    public IFMEReader createReader (IFMEMappingFile map, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String datasetName, String keyword) throws Exception {
        JdbcLogger logger = new JdbcLogger(logFile, "SAP Cloud Platform HANA Service Spatial Reader");
        SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);

        // The reader is wired exactly as in the non-spatial creator; only the logger label
        // differs.
        JdbcBackendHelper backendHelper = new SapHanaBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new SapHanaConverter(), coordSysResolver,
                                                                   new SapHanaCloudConnectionSettingsBuilder(new JdbcMappingFileReader()));
        return new JdbcReader(map, logFile, session, backendHelper, logger);
    }

    @Override
    public IFMEWriter createWriter(IFMEMappingFile map, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String datasetName, String keyword) throws Exception {
        JdbcLogger logger = new JdbcLogger(logFile, "SAP Cloud Platform HANA Service Spatial Writer");
        SapHanaCoordSysResolver coordSysResolver = new SapHanaCoordSysResolver(session, logger);
        // Apart from the label, switching to SapHanaSpatialBackendHelper is the only wiring
        // difference from the non-spatial writer. The SQLStatementCreator below shares this same
        // helper.
        JdbcBackendHelper backendHelper = new SapHanaSpatialBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, new SapHanaConverter(), coordSysResolver,
                                                                          new SapHanaCloudConnectionSettingsBuilder(new JdbcMappingFileReader()));
        return new JdbcWriter(map, session, backendHelper, logger, new SQLStatementCreator(backendHelper, logger, session));
    }
}
