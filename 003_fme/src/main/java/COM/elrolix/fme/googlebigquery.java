/*
 * Entry point FME calls to obtain this format's reader. createReader passes only the mapping file,
 * log and session to a new BigQueryReader; the coordinate system manager, type and dataset are not
 * used.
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

// Creates the Google BigQuery reader; no writer is provided
public final class googlebigquery implements IFMEReaderCreator, IFMEWriterCreator
{
    public IFMEReader createReader(IFMEMappingFile mappingFile,
                                   IFMELogFile logFile,
                                   IFMECoordSysManager coordSysManager,
                                   IFMESession session,
                                   String type,
                                   String dataset) throws Exception
    {
        // A new reader per call, so separate reads share no state.
        return new BigQueryReader(mappingFile, logFile, session);
    }

    public IFMEWriter createWriter(IFMEMappingFile mappingFile,
                                   IFMELogFile logFile,
                                   IFMECoordSysManager coordSysManager,
                                   IFMESession session,
                                   String type,
                                   String dataset) throws Exception
    {
        // Null for every call.
        return null;
    }
}
