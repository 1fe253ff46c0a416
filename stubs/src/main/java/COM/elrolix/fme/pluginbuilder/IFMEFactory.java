/*
 * Stand-in for the host's plug-in API (the host program cannot be had here): called members only.
 */
package COM.elrolix.fme.pluginbuilder;

import java.util.ArrayList;

import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public interface IFMEFactory
{
   void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysMan,
                   IFMESession session) throws Exception;

   void processClause(ArrayList<String> clause) throws Exception;

   void process(IFMEFeature feature, String inputTag) throws Exception;

   void abort() throws Exception;

   void close() throws Exception;
}
