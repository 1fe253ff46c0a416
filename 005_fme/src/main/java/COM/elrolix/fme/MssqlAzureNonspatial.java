/*
 * Builds the Azure SQL Database reader and writer for non-spatial use. Each factory method first
 * creates a JdbcLogger whose label names its direction. It then passes a MssqlBackendHelper, given
 * that direction and a new MssqlAzureConnectionPropsBuilder, to the generic JdbcReader or
 * JdbcWriter, and hands the same logger to both. The mapping file, log file and session go
 * straight through, while the coordinate system manager, type name and keyword are not used.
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

public final class MssqlAzureNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
    public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String readerTypeName, 
                                   String readerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Azure SQL Database (JDBC) Reader");
        return new JdbcReader(mappingFile, logFile, session, 
            new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.READER, new MssqlAzureConnectionPropsBuilder()), logger);
    }

    public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String writerTypeName, 
                                   String writerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS Azure SQL Database (JDBC) Writer");
        // Unlike the spatial Azure writer, this writer gets the plain helper, so it has no
        // MssqlSpatialBackendHelper behaviour.
        return new JdbcWriter(mappingFile, logFile, session, 
            new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, new MssqlAzureConnectionPropsBuilder()), logger);
    }
}
