/*
 * Creates SAP HANA readers and writers for the plugin framework. Each call builds its own
 * JdbcLogger, labelled for the reader or the writer. It then wraps a new SapHanaBackendHelper,
 * with the matching direction and a new SapHanaConverter, in the generic JdbcReader or JdbcWriter.
 * The same logger instance goes to both the helper and the reader or writer, so their messages
 * share one label.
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

public final class SapHanaNonspatial implements IFMEReaderCreator, IFMEWriterCreator {

    public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordsysManager,
                                   IFMESession session, String inputName, String format) throws Exception {
        // A logger instance used by internal components.
        JdbcLogger innerLogger = new JdbcLogger(session, logFile, "SAP HANA Non-Spatial Reader");
        // The helper receives the same session as the reader; the helper uses it to create
        // features and resolve coordinate systems.
        return new JdbcReader(mappingFile, logFile, session,
                new SapHanaBackendHelper(innerLogger, JdbcBackendHelper.Direction.READER, session, new SapHanaConverter()), innerLogger);
    }

    public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordsysManager,
                                   IFMESession session, String outputName, String format) throws Exception {
        // A logger instance used by internal components.
        JdbcLogger innerLogger = new JdbcLogger(session, logFile, "SAP HANA Non-Spatial Writer");
        // The writer is put together the same way as the reader, with Direction.WRITER in place of
        // READER.
        return new JdbcWriter(mappingFile, logFile, session,
                new SapHanaBackendHelper(innerLogger, JdbcBackendHelper.Direction.WRITER, session, new SapHanaConverter()), innerLogger);
    }
}
