/*
 * Builds the Azure SQL Database spatial reader and writer, both connecting through
 * MssqlAzureConnectionPropsBuilder. Each method creates a direction-labelled JdbcLogger and shares
 * it between the helper and the reader or writer. Reading uses the plain MssqlBackendHelper, which
 * matches the non-spatial Azure reader except for the log label. Writing uses
 * MssqlSpatialBackendHelper, which also receives the session and mapping file when it is
 * constructed.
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

public final class MssqlAzureSpatial implements IFMEReaderCreator, IFMEWriterCreator {
    public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String readerTypeName, 
                                   String readerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Azure SQL Database Spatial (JDBC) Reader");
        return new JdbcReader(mappingFile, logFile, session, 
            new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.READER, new MssqlAzureConnectionPropsBuilder()), logger);
    }

    public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String writerTypeName, 
                                   String writerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Azure SQL Database Spatial (JDBC) Writer");
        // The session and mapping file are given to the helper here as well as to JdbcWriter
        // itself.
        return new JdbcWriter(mappingFile, logFile, session, 
            new MssqlSpatialBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, mappingFile, 
                                          new MssqlAzureConnectionPropsBuilder()), logger);
    }
}
