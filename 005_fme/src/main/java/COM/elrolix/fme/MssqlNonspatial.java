/*
 * Builds the SQL Server reader and writer for non-spatial use. Each method creates a JdbcLogger
 * labelled for its direction. It then passes a MssqlBackendHelper with a new
 * MssqlConnectionPropsBuilder, plus that same logger, to JdbcReader or JdbcWriter. It differs from
 * the Azure non-spatial factory only in the properties builder and the log labels.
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

public final class MssqlNonspatial implements IFMEReaderCreator, IFMEWriterCreator {
    public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String readerTypeName, 
                                   String readerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS SQL Server (JDBC) Reader");
        // The builder reads the _USE_SSPI, _USER_NAME, _PASSWORD and _ENCRYPT_CONNECTION
        // directives when connection properties are requested.
        return new JdbcReader(mappingFile, logFile, session, 
            new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.READER, new MssqlConnectionPropsBuilder()), logger);
    }

    public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, 
                                   IFMECoordSysManager manager, IFMESession session, String writerTypeName, 
                                   String writerKeyword) throws Exception{
        JdbcLogger logger = new JdbcLogger(session, logFile, "MS SQL Server (JDBC) Writer");
        return new JdbcWriter(mappingFile, logFile, session, 
            new MssqlBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, new MssqlConnectionPropsBuilder()), logger);
    }
}
