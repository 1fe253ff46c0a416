/*
 * Gives FME one creator for both directions. Each call builds a logger with a direction-specific
 * prefix and a MsAccessBackendHelper, and hands both to the generic JDBC reader or writer.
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

/**
 * Public entry point so FME can engage with the Java code through the pre-defined interface.
 */
public final class MsAccess implements IFMEReaderCreator, IFMEWriterCreator {

    @Override
    public IFMEReader createReader(IFMEMappingFile factory, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String typeName, String mode) throws Exception {
        // The same logger goes to the helper and to the reader, so both log under one prefix.
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Access (JDBC) Reader");
        IFMEReader reader = new JdbcReader(factory, logFile, session, new MsAccessBackendHelper(logger, JdbcBackendHelper.Direction.READER), logger);
        return reader;
    }

    @Override
    public IFMEWriter createWriter(IFMEMappingFile factory, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String typeName, String mode) throws Exception {
        // The helper is built with Direction.WRITER; each writer gets a new logger, and with it a
        // new set of limited-message counts.
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Access (JDBC) Writer");
        IFMEWriter writer = new JdbcWriter(factory, logFile, session, new MsAccessBackendHelper(logger, JdbcBackendHelper.Direction.WRITER), logger);
        return writer;
    }

};
