package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.JdbcWriter;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * This format builds non-spatial readers and writers for Snowflake db. It implements {@link IFMEReaderCreator} and
 * {@link IFMEWriterCreator} interfaces that provide readers and writers.
 */
public final class SnowflakeNonSpatial implements IFMEReaderCreator, IFMEWriterCreator {

    /**
     * Constructor.
     */
    public SnowflakeNonSpatial() {
        // no-op
    }

    /**
     * Returns a new reader instance.
     *
     * @param mappingFile The mapping file.
     * @param logFile The log file.
     * @param coordinateSystemManager The coordinate system manager.
     * @param session The FME session.
	 * @param readerKeyword The reader keyword.
	 * @param readerOptions The reader options.
     * @return The reader instance.
     */
    @Override
    public IFMEReader createReader(IFMEMappingFile mappingFile,
    						       IFMELogFile logFile,
    						       IFMECoordSysManager coordinateSystemManager,
    						       IFMESession session,
    						       String readerKeyword,
        						   String readerOptions) {

    	// The logger name keeps reader messages apart from writer messages in the shared log.
    	JdbcLogger jdbcLogger = new JdbcLogger(logFile, "Snowflake Non-Spatial Reader");
    	
    	// Each reader gets its own collaborators, so no state is shared between reader instances.
    	ResultSetReader resultSetReader = new ResultSetReader(jdbcLogger);
    	SnowflakeFeatureBinder snowflakeFeatureBinder = new SnowflakeFeatureBinder(jdbcLogger);
		// The mapping file is read once, here, so connection settings stay fixed for this reader's
		// lifetime.
		SnowflakeMappingFileReader snowflakeMappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
        SnowflakeConnectionSettingsBuilder snowflakeConnectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(snowflakeMappingFileReader.getMappingFileModel(mappingFile, session));
    	
        // Built the same way as in createWriter except for the Direction, so changes to one
        // usually belong in both.
        SnowflakeBackendHelper backendHelper = new SnowflakeBackendHelper(jdbcLogger,
        																  JdbcBackendHelper.Direction.READER,
        																  session,
        																  null,
        																  resultSetReader,
        																  snowflakeFeatureBinder,
        																  snowflakeConnectionSettingsBuilder);

        return new JdbcReader(mappingFile, logFile, session, backendHelper, jdbcLogger);
    }

    /**
     * Returns a new writer instance.
     *
     * @param mappingFile The mapping file.
     * @param logFile The log file.
     * @param coordinateSystemManager The coordinate system manager.
     * @param session The FME session.
	 * @param writerKeyword The writer keyword.
	 * @param writerOptions The writer options.
     * @return The writer instance.
     */
    @Override
    public IFMEWriter createWriter(IFMEMappingFile mappingFile,
								   IFMELogFile logFile,
								   IFMECoordSysManager coordinateSystemManager,
								   IFMESession session,
								   String writerKeyword,
								   String writerOptions) {

        // The logger name keeps writer messages apart from reader messages in the shared log.
        JdbcLogger jdbcLogger = new JdbcLogger(logFile, "Snowflake Non-Spatial Writer");

    	ResultSetReader resultSetReader = new ResultSetReader(jdbcLogger);
    	SnowflakeFeatureBinder snowflakeFeatureBinder = new SnowflakeFeatureBinder(jdbcLogger);
		// The mapping file is read once, here, so connection settings stay fixed for this writer's
		// lifetime.
		SnowflakeMappingFileReader snowflakeMappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
        SnowflakeConnectionSettingsBuilder snowflakeConnectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(snowflakeMappingFileReader.getMappingFileModel(mappingFile, session));

        // Built the same way as in createReader except for the Direction.
        SnowflakeBackendHelper backendHelper = new SnowflakeBackendHelper(jdbcLogger,
        																  JdbcBackendHelper.Direction.WRITER,
        																  session,
        																  null,
        																  resultSetReader,
        																  snowflakeFeatureBinder,
        																  snowflakeConnectionSettingsBuilder);

        // Only the writer needs a statement creator. It uses the same backend helper and logger
        // that the writer itself gets.
        SQLStatementCreator statementCreator = new SQLStatementCreator(backendHelper, jdbcLogger, session);

        return new JdbcWriter(mappingFile, session, backendHelper, jdbcLogger, statementCreator);
    }
}
