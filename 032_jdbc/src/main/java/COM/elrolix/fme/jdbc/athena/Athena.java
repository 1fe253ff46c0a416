/*
 * Builds an Athena reader by creating a JdbcLogger with the "Athena Reader" label over the log
 * file, then passing it to an AthenaBackendHelper set to the READER direction and to the
 * JdbcReader that drives that helper.
 */
package COM.elrolix.fme.jdbc.athena;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

public final class Athena implements IFMEReaderCreator
{
   @Override
   public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session, String dataset,
         String parameters) throws Exception
   {
      JdbcLogger logger = new JdbcLogger(logFile, "Athena Reader");
      // The same logger instance goes to both the helper and the reader, so messages from either
      // carry one label.
      return new JdbcReader(mappingFile, logFile, session, new AthenaBackendHelper(logger, JdbcBackendHelper.Direction.READER, session),
            logger);
   }
}
