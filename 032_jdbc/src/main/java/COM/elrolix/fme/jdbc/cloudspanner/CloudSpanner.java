/*
 * Builds Cloud Spanner readers and writers on the generic JDBC classes. Each method makes a logger
 * labelled for its direction and a CloudSpannerBackendHelper with that direction and the session.
 * It then passes both to JdbcReader or JdbcWriter.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.JdbcWriter;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class CloudSpanner implements IFMEReaderCreator, IFMEWriterCreator
{
	public IFMEReader createReader(IFMEMappingFile reader, IFMELogFile logfile,
		IFMECoordSysManager coordmgr, IFMESession session, String inputFormatKeyWord,
		String port) throws Exception
	{
		JdbcLogger logger = new JdbcLogger(logfile, "Cloud Spanner Reader");
		CloudSpannerBackendHelper readerHelper = new CloudSpannerBackendHelper(
			logger, JdbcBackendHelper.Direction.READER, session);
		return new JdbcReader(reader, logfile, session, readerHelper, logger);
	}

	public IFMEWriter createWriter(IFMEMappingFile writer, IFMELogFile logfile,
		IFMECoordSysManager coordmgr, IFMESession session, String outputFormatKeyWord, String port)
		throws Exception
	{
		JdbcLogger logger = new JdbcLogger(logfile, "Cloud Spanner Writer");
		CloudSpannerBackendHelper helper = new CloudSpannerBackendHelper(
			logger, JdbcBackendHelper.Direction.WRITER, session);
		// The writer and its statement creator get the same helper and logger instances, so both
		// log under "Cloud Spanner Writer".
		return new JdbcWriter(writer, session, helper,
			logger, new CloudSpannerSQLStatementCreator(helper, logger, session));
	}
}
