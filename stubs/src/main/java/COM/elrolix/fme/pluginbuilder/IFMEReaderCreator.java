/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public interface IFMEReaderCreator
{
   IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysMan,
                           IFMESession session, String readerTypeName, String readerKeyword) throws Exception;
}
