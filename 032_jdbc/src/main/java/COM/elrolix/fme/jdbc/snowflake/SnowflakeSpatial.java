/*
 * Builds Snowflake spatial readers and writers for the plugin layer. Each call assembles a fresh,
 * unshared chain: a logger, a result set reader, a Snowflake feature binder, connection settings
 * built from the parsed mapping file, and a spatial backend helper set to the matching direction.
 * A Snowflake statement creator is layered on that helper. The whole chain is then wrapped in a
 * generic JdbcReader or JdbcWriter.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.FeatureBinder;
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
 * One class serves as both reader and writer factory, and the two methods differ only in
 * direction, log label and wrapper class.
 */
public class SnowflakeSpatial implements IFMEReaderCreator, IFMEWriterCreator {

  @Override
  public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String readerKeyword,
      String readerFeatureType) {
    // The label differs between reader and writer so log output shows which side produced it.
    JdbcLogger jdbcLogger = new JdbcLogger(logFile, "Snowflake Spatial Reader");
    ResultSetReader resultSetReader = new ResultSetReader(jdbcLogger);
    FeatureBinder featureBinder = new SnowflakeFeatureBinder(jdbcLogger);
    SnowflakeMappingFileReader wwjdMappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
    // The Snowflake mapping-file reader wraps the generic JDBC one, and its model of the mapping
    // file is what the connection settings are built from.
    SnowflakeConnectionSettingsBuilder connectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(wwjdMappingFileReader.getMappingFileModel(mappingFile, session));

    // No CoordSysResolver is supplied here; the helper receives null for it.
    SnowflakeSpatialBackendHelper backendHelper = new SnowflakeSpatialBackendHelper(jdbcLogger, JdbcBackendHelper.Direction.READER, session,
        null, resultSetReader, featureBinder, connectionSettingsBuilder);
    // The statement creator shares the backend helper and logger, so quoting and logging match
    // those used by the reader.
    SQLStatementCreator sqlStatementCreator = new SnowflakeSQLStatementCreator(backendHelper, jdbcLogger, session);

    return new JdbcReader(mappingFile, logFile, session, sqlStatementCreator, backendHelper, jdbcLogger);
  }

  @Override
  public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String writerKeyword,
                                 String writerFeatureType) {

    JdbcLogger jdbcLogger = new JdbcLogger(logFile, "Snowflake Spatial Writer");
    ResultSetReader resultSetReader = new ResultSetReader(jdbcLogger);
    FeatureBinder featureBinder = new SnowflakeFeatureBinder(jdbcLogger);
    SnowflakeMappingFileReader wwjdMappingFileReader = new SnowflakeMappingFileReader(new JdbcMappingFileReader());
    SnowflakeConnectionSettingsBuilder connectionSettingsBuilder = new SnowflakeConnectionSettingsBuilder(wwjdMappingFileReader.getMappingFileModel(mappingFile, session));

    // Same helper as the reader but with WRITER direction, which the JDBC layer uses to tell the
    // two apart.
    SnowflakeSpatialBackendHelper backendHelper = new SnowflakeSpatialBackendHelper(jdbcLogger, JdbcBackendHelper.Direction.WRITER, session,
        null, resultSetReader, featureBinder, connectionSettingsBuilder);
    SQLStatementCreator statementCreator = new SnowflakeSQLStatementCreator(backendHelper, jdbcLogger, session);

    // The writer gets the log file only through jdbcLogger, unlike JdbcReader, which also takes
    // logFile directly.
    return new JdbcWriter(mappingFile, session, backendHelper, jdbcLogger, statementCreator);
  }
}
