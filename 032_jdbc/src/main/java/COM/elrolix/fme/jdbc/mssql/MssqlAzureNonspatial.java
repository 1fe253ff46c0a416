/*
 * Connects the Azure SQL Database non-spatial format to the shared JDBC reader and writer. Each
 * call builds a JdbcLogger with its own label and an MssqlBackendHelper for the matching
 * direction. The helper gets an MssqlAzureConnectionSettingsBuilder made from the connection name
 * and a new JdbcMappingFileReader, and the pieces go to JdbcReader or JdbcWriter. The reader and
 * writer use the same helper class and differ in direction, label and the writer's extra
 * SQLStatementCreator. Nothing is kept between calls.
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

public final class MssqlAzureNonspatial implements IFMEReaderCreator, IFMEWriterCreator
{
    public IFMEReader createReader( IFMEMappingFile sMappingFile,
                                    IFMELogFile hLogFile,
                                    IFMECoordSysManager hCoordSysManager,
                                    IFMESession hFMESession,
                                    String sConnectionName,
                                    String sParameters ) throws Exception
    {
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Azure SQL Database (JDBC) Reader");
        // sConnectionName reaches the helper only through the Azure settings builder; each call
        // creates its own builder and mapping-file reader.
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
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Azure SQL Database (JDBC) Writer");
        MssqlBackendHelper hBackendHelper = new MssqlBackendHelper(hLogger, JdbcBackendHelper.Direction.WRITER,
                hFMESession, new MssqlAzureConnectionSettingsBuilder(sConnectionName, new JdbcMappingFileReader()));
        // The statement creator shares the writer's helper and logger, so both work from the same
        // direction and settings builder.
        return new JdbcWriter(sMappingFile, hFMESession, hBackendHelper, hLogger,
                new SQLStatementCreator(hBackendHelper, hLogger, hFMESession));
    }
}
