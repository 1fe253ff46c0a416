/*
 * Creates the Denodo reader by wiring a JdbcReader to a DenodoBackendHelper in the READER
 * direction. The helper's connection settings come from a DenodoConnectionSettingsBuilder over a
 * new JdbcMappingFileReader.
 */
package COM.elrolix.fme.jdbc.denodo;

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

public final class Denodo implements IFMEReaderCreator
{
    /* ----------------------------------------------------------------------- */

    @Override
    public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, 
            IFMESession session, String formatName, String readerTypeName) throws Exception
    {
        // One logger, labelled "Denodo Reader", is passed to both the backend helper and the
        // reader, so both write under the same label; coordSysManager, formatName and
        // readerTypeName are not used.
        JdbcLogger logger = new JdbcLogger(logFile, "Denodo Reader");
        
        return new JdbcReader(mappingFile, logFile, session, 
                new DenodoBackendHelper(logger, JdbcBackendHelper.Direction.READER, session, new DenodoConnectionSettingsBuilder(new JdbcMappingFileReader())), 
                logger);
    }
    
}
