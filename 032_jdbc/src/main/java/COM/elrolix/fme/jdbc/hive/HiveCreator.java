/*
 * Factory for the Hive reader: it builds a JdbcReader around a HiveBackendHelper in the READER
 * direction. The helper's connection settings come from a HiveConnectionSettingsBuilder over a new
 * JdbcMappingFileReader.
 */
package COM.elrolix.fme.jdbc.hive;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public class HiveCreator implements IFMEReaderCreator
{
    /* ----------------------------------------------------------------------- */

    public HiveCreator()
    {
    }

    @Override
    public IFMEReader createReader(IFMEMappingFile baseMappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String formatName, String readerTypeName) throws Exception
    {
        // The same logger, labelled "Hive Reader", goes to both the helper and the reader.
        // coordSysManager, formatName and readerTypeName are ignored, and each call builds a fresh
        // reader with its own helper.
        JdbcLogger logger = new JdbcLogger(logFile, "Hive Reader");
        HiveBackendHelper hiveBackendHelper = new HiveBackendHelper(logger, JdbcBackendHelper.Direction.READER,
                session, new HiveConnectionSettingsBuilder(new JdbcMappingFileReader()));

        return new JdbcReader(baseMappingFile, logFile, session, hiveBackendHelper, logger);
    }
}
