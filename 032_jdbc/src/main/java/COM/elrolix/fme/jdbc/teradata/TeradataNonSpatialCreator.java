/*
 * Creates the JDBC reader and writer for non-spatial Teradata access. Each call wires a fresh
 * stack: a JdbcLogger named for the direction, a TeradataCoordSysResolver, and a
 * TeradataConnectionSettingsBuilder over a new JdbcMappingFileReader. These feed the base
 * TeradataBackendHelper, which is then wrapped in a JdbcReader or a JdbcWriter. The writer uses
 * the base helper rather than TeradataBackendHelperWithSpatialWriting, so the spatial-writing
 * overrides aren't used.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.CoordSysResolver;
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

public final class TeradataNonSpatialCreator implements IFMEReaderCreator, IFMEWriterCreator {
	public IFMEReader createReader(IFMEMappingFile mf, IFMELogFile log, IFMECoordSysManager cm, IFMESession session, String busPropDirectiveName, String busPropDirectives) throws Exception {
		JdbcLogger jdbcLogger = new JdbcLogger(log, "Teradata Non-Spatial Reader");
		CoordSysResolver coordSysResolver = new TeradataCoordSysResolver(session, jdbcLogger);
		JdbcBackendHelper backend = new TeradataBackendHelper(
				jdbcLogger,
				JdbcBackendHelper.Direction.READER,
				session,
				coordSysResolver,
				new TeradataConnectionSettingsBuilder(new JdbcMappingFileReader()));

		return new JdbcReader(mf, log, session, backend, jdbcLogger);
	}

	public IFMEWriter createWriter(IFMEMappingFile mf, IFMELogFile log, IFMECoordSysManager cm, IFMESession session,
		String busPropDirectiveName, String busPropDirectives) throws Exception {
		JdbcLogger jdbcLogger = new JdbcLogger(log, "Teradata Non-Spatial Writer");
		CoordSysResolver coordSysResolver = new TeradataCoordSysResolver(session, jdbcLogger);
		JdbcBackendHelper backend = new TeradataBackendHelper(
				jdbcLogger,
				JdbcBackendHelper.Direction.WRITER,
				session,
				coordSysResolver,
				new TeradataConnectionSettingsBuilder(new JdbcMappingFileReader()));

		// The writer also gets a SQLStatementCreator built on the same backend, logger and
		// session, so statement generation follows the Teradata helper's types and constraints.
		return new JdbcWriter(mf, session, backend, jdbcLogger, new SQLStatementCreator(backend, jdbcLogger, session));
	}
}
