/*
 * Connects the MS Access format to the shared JDBC reader and writer. Each create call builds a
 * JdbcLogger with its own reader or writer label, wraps it in an MsAccessBackendHelper set to the
 * matching direction, and hands both to the generic JdbcReader or JdbcWriter. The helper holds
 * every Access-specific rule, such as the connection URL, driver properties and type mapping. Each
 * call makes a fresh logger and helper, so a reader and a writer share no state.
 */
package COM.elrolix.fme.jdbc.msaccess;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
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

public final class MsAccess implements IFMEReaderCreator, IFMEWriterCreator
{
    public IFMEReader createReader( IFMEMappingFile sMappingFile,
                                    IFMELogFile hLogFile,
                                    IFMECoordSysManager hCoordSysManager,
                                    IFMESession hFMESession,
                                    String sConnectionName,
                                    String sParameters ) throws Exception
    {
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Access (JDBC) Reader");
        // The helper gets the same logger instance as the reader, so messages from both appear
        // under the reader label.
        MsAccessBackendHelper hBackendHelper = new MsAccessBackendHelper(hLogger, JdbcBackendHelper.Direction.READER,
                hFMESession);
        return new JdbcReader(sMappingFile, hLogFile, hFMESession, hBackendHelper, hLogger);
    }

    public IFMEWriter createWriter( IFMEMappingFile sMappingFile,
                                    IFMELogFile hLogFile,
                                    IFMECoordSysManager hCoordSysManager,
                                    IFMESession hFMESession,
                                    String sConnectionName,
                                    String sParameters ) throws Exception
    {
        JdbcLogger hLogger = new JdbcLogger(hLogFile, "MS Access (JDBC) Writer");
        MsAccessBackendHelper hBackendHelper = new MsAccessBackendHelper(hLogger, JdbcBackendHelper.Direction.WRITER,
                hFMESession);
        // The writer also gets a SQLStatementCreator built on the same helper and logger that the
        // writer itself receives.
        return new JdbcWriter(sMappingFile, hFMESession, hBackendHelper, hLogger,
                new SQLStatementCreator(hBackendHelper, hLogger, hFMESession));
    }
}
