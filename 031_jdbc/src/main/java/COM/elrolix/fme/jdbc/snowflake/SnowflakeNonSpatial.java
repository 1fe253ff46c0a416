/*
 * Plugin entry point that builds a Snowflake JDBC reader or writer from a mapping file. Each
 * create method assembles its own chain: a named JdbcLogger, a ResultSetReader and a
 * SnowflakeFeatureBinder, then the mapping file read into a model and wrapped in a
 * SnowflakeConnectionSettingsBuilder. All of these are handed to a backend helper with a READER or
 * WRITER direction, and that helper and a SnowflakeSQLStatementCreator drive the returned
 * JdbcReader or JdbcWriter. Nothing is shared between calls.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.jdbc.JdbcWriter;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class SnowflakeNonSpatial
    implements IFMEReaderCreator, IFMEWriterCreator {

    @Override
    public IFMEReader createReader(
        IFMEMappingFile reader_,
        IFMELogFile logFile_,
        IFMECoordSysManager coordSysManager_,
        IFMESession fmeSession_,
        String readerKeyword_,
        String userParamsFile_) {

        // The second argument labels this component's log output as a reader.
        JdbcLogger logger = new JdbcLogger(logFile_, "Snowflake Non-Spatial Reader");
        ResultSetReader resultSetReader = new ResultSetReader(logger);
        SnowflakeFeatureBinder featureBinder = new SnowflakeFeatureBinder(logger);
        SnowflakeMappingFileReader mappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
        // The mapping file is read here, at creation time, so the connection settings are fixed
        // before the reader exists.
        SnowflakeMappingFileModel fileModel = mappingFileReader.getMappingFileModel(reader_, fmeSession_);
        SnowflakeConnectionSettingsBuilder connectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(fileModel);
        // Passes the direction READER and null in the fourth position, with the parts built above.
        SnowflakeSpatialBackendHelper backendHelper = new SnowflakeSpatialBackendHelper(
            logger,
            JdbcBackendHelper.Direction.READER,
            fmeSession_,
            null,
            resultSetReader,
            featureBinder,
            connectionSettingsBuilder);

        // The statement creator and the reader are given the same backendHelper, so SQL building
        // and execution use one connection context.
        return new JdbcReader(
            reader_,
            logFile_,
            fmeSession_,
            new SnowflakeSQLStatementCreator(backendHelper, logger, fmeSession_),
            backendHelper,
            logger);
    }

    @Override
    public IFMEWriter createWriter(
        IFMEMappingFile writer_,
        IFMELogFile logFile_,
        IFMECoordSysManager coordSysManager_,
        IFMESession fmeSession_,
        String writerKeyword_,
        String userParamsFile_) {

        // The second argument labels this component's log output as a writer.
        JdbcLogger logger = new JdbcLogger(logFile_, "Snowflake Non-Spatial Writer");
        ResultSetReader resultSetReader = new ResultSetReader(logger);
        SnowflakeFeatureBinder featureBinder = new SnowflakeFeatureBinder(logger);
        SnowflakeMappingFileReader mappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
        // The model is built from the writer's mapping file through the same path the reader uses.
        SnowflakeMappingFileModel fileModel = mappingFileReader.getMappingFileModel(writer_, fmeSession_);
        SnowflakeConnectionSettingsBuilder connectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(fileModel);
        // Unlike createReader, this builds a SnowflakeBackendHelper, with the direction WRITER.
        SnowflakeBackendHelper backendHelper = new SnowflakeBackendHelper(
            logger,
            JdbcBackendHelper.Direction.WRITER,
            fmeSession_,
            null,
            resultSetReader,
            featureBinder,
            connectionSettingsBuilder);

        // The JdbcWriter constructor takes its arguments in a different order from JdbcReader: the
        // statement creator comes last.
        return new JdbcWriter(
            writer_,
            fmeSession_,
            backendHelper,
            logger,
            new SnowflakeSQLStatementCreator(backendHelper, logger, fmeSession_));
    }

}
