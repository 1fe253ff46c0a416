/*
 * Builds a TeradataReader or TeradataWriter, passing the type name, mapping file, log, coordinate
 * system manager and session to its constructor and ignoring the keyword. The writer compares that
 * type name with the spatial one to decide whether it writes geometry.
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

public final class teradata implements IFMEReaderCreator, IFMEWriterCreator
{
  public IFMEReader createReader(IFMEMappingFile inAccgFile, IFMELogFile inLogFile, IFMECoordSysManager inCoordSysMan, IFMESession inSession, String inReaderTypeName, String inKeyword) throws Exception
  {
    return new TeradataReader(inReaderTypeName, inAccgFile, inLogFile, inCoordSysMan, inSession);
  }

  public IFMEWriter createWriter(IFMEMappingFile inAccgFile, IFMELogFile inLogFile, IFMECoordSysManager inCoordSysMan, IFMESession inSession, String inWriterTypeName, String inKeyword) throws Exception
  {
    return new TeradataWriter(inWriterTypeName, inAccgFile, inLogFile, inCoordSysMan, inSession);
  }
}
