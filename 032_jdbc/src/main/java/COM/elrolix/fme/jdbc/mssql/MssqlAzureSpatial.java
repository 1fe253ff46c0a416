/*
 * Connects the Azure SQL Database spatial format to the shared JDBC reader and writer, with the
 * same wiring as the non-spatial Azure format but spatial log labels. The writer uses
 * MssqlSpatialBackendHelper, which also receives the mapping file. The reader still uses the plain
 * MssqlBackendHelper. Both directions build their helper around an
 * MssqlAzureConnectionSettingsBuilder made from the connection name and a new
 * JdbcMappingFileReader. Each call creates its own logger, helper and settings builder.
 */
package COM.elrolix.fme.jdbc.mssql;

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

public final class MssqlAzureSpatial implements IFMEReaderCreator, IFMEWriterCreator
{
    public IFMEReader createReader( IFMEMappingFile sMappingFile,
                                    IFMELogFile hLogFile,
                                    IFMECoordSysManager hCoordSysManager,
                                    IFMESession hFMESession,
                                    String sConnectionName,
                                    String sParameters ) throws Exception
    {
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Azure SQL Database Spatial (JDBC) Reader");
        // Reading uses the same MssqlBackendHelper as the non-spatial format, so here only the log
        // label differs.
        MssqlBackendHelper hBackendHelper = new MssqlBackendHelper(hLogger, JdbcBackendHelper.Direction.READER,
                hFMESession, new MssqlAzureConnectionSettingsBuilder(sConnectionName, new JdbcMappingFileReader()));
        return new JdbcReader(sMappingFile, hLogFile, hFMESession, hBackendHelper, hLogger);
    }

    public IFMEWriter createWriter( IFMEMappingFile sMappingFile,
                                    IFMELogFile hLogFile,
                                    IFMECoordSysManager hCoordSysManager,
                                    IFMESession hFMESession,
                                    String sConnectionName,
                                    String sParameters ) throws Exception
    {
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Azure SQL Database Spatial (JDBC) Writer");
        // The spatial helper takes the mapping file in its constructor, placed between the session
        // and the settings builder, unlike the reader's helper.
        MssqlSpatialBackendHelper hBackendHelper = new MssqlSpatialBackendHelper(hLogger,
                JdbcBackendHelper.Direction.WRITER, hFMESession, sMappingFile,
                new MssqlAzureConnectionSettingsBuilder(sConnectionName, new JdbcMappingFileReader()));
        // The writer and its SQLStatementCreator both receive this spatial helper and the same
        // logger.
        return new JdbcWriter(sMappingFile, hFMESession, hBackendHelper, hLogger,
                new SQLStatementCreator(hBackendHelper, hLogger, hFMESession));
    }
}
