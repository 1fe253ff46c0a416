/*
 * Creates DB2 readers and writers on the generic JDBC classes. Each call builds its own logger,
 * its own JdbcMappingFileReader and Db2ConnectionSettingsBuilder, and a Db2BackendHelper set to
 * the matching direction. The reader and writer therefore share no state with each other.
 */
package COM.elrolix.fme.jdbc.db2;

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

/*
	DB2 Nonspatial reader and writer creator
*/
public final class Db2Nonspatial implements IFMEReaderCreator, IFMEWriterCreator
{
	public Db2Nonspatial()
	{
	}

	public IFMEReader createReader(IFMEMappingFile reader, IFMELogFile logfile,
		IFMECoordSysManager coordmgr, IFMESession session, String inputFormatKeyWord, String port)
	{
		JdbcLogger logger = new JdbcLogger(logfile, "DB2 (JDBC) Reader");
		// The session and logger given to the helper are the same ones passed on to JdbcReader.
		Db2BackendHelper readerHelper = new Db2BackendHelper(
			logger, JdbcBackendHelper.Direction.READER, session,
			new Db2ConnectionSettingsBuilder(new JdbcMappingFileReader()));
		IFMEReader ret = new JdbcReader(reader, logfile, session, readerHelper, logger);
		return ret;
	}

	public IFMEWriter createWriter(IFMEMappingFile writer, IFMELogFile logfile,
		IFMECoordSysManager coordmgr, IFMESession session, String outputFormatKeyWord, String port)
	{
		JdbcLogger logger = new JdbcLogger(logfile, "DB2 (JDBC) Writer");
		Db2BackendHelper helper = new Db2BackendHelper(
			logger, JdbcBackendHelper.Direction.WRITER, session,
			new Db2ConnectionSettingsBuilder(new JdbcMappingFileReader()));
		// Unlike the Cloud Spanner writer, DB2 uses the generic SQLStatementCreator, built on the
		// same helper and logger as the writer.
		return new JdbcWriter(writer, session, helper, logger,
			new SQLStatementCreator(helper, logger, session));
	}
}
