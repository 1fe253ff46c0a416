package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Jdbc implements IFMEReaderCreator, IFMEWriterCreator {
   public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String readerTypeName, String readerKeyword) throws Exception {
      JdbcLogger logger = new JdbcLogger(logFile, "JDBC Reader");
      // Always the generic helper, so no URL-based Teradata or Firebird selection happens here.
      GenericJdbcBackendHelper helper = new GenericJdbcBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new GenericJdbcConnectionSettingsBuilder(new JdbcMappingFileReader()));
      return new JdbcReader(mappingFile, logFile, session, helper, logger);
   }

   public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String writerTypeName, String writerKeyword) throws Exception {
      // The writer's label keeps its log lines apart from the reader's.
      JdbcLogger logger = new JdbcLogger(logFile, "JDBC Writer");
      GenericJdbcBackendHelper helper = new GenericJdbcBackendHelper(logger, JdbcBackendHelper.Direction.WRITER, session, new GenericJdbcConnectionSettingsBuilder(new JdbcMappingFileReader()));
      // The statement creator shares the writer's helper and logger instance.
      return new JdbcWriter(mappingFile, session, helper, logger, new SQLStatementCreator(helper, logger, session));
   }
}
