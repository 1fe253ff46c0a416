/*
 * Builds the plugin's JDBC reader and writer on request, each around a generic backend helper set
 * to its direction and a logger bound to the session and log file.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class jdbc implements IFMEReaderCreator, IFMEWriterCreator {

    public jdbc() {}

    public IFMEReader createReader(IFMEMappingFile mapFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager,
    							                IFMESession session, String dataset, String parms) throws Exception {
    	  // A single logger is handed to both the helper and the reader, so their messages share
    	  // the "JDBC Reader" label.
    	  JdbcLogger logger = new JdbcLogger(session, logFile, "JDBC Reader");
        return new JdbcReader(mapFile, logFile, session, new GenericJdbcBackendHelper(logger, JdbcBackendHelper.Direction.READER), logger);
    }

    public IFMEWriter createWriter(IFMEMappingFile mapFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session,
                                   String dataset, String parms) throws Exception {
    	  // As in createReader, the helper and the writer share one logger, here labelled "JDBC
    	  // Writer".
    	  JdbcLogger logger = new JdbcLogger(session, logFile, "JDBC Writer");
        // The WRITER direction tells the helper it serves the writing side.
        return new JdbcWriter(mapFile, logFile, session, new GenericJdbcBackendHelper(logger, JdbcBackendHelper.Direction.WRITER), logger);
    }

}
