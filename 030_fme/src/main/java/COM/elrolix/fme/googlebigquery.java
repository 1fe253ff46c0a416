/*
 * Implements both the reader-creator and writer-creator plugin interfaces in one class, and each
 * factory ignores every argument it receives, so a caller gets no object back from either path.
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

// Creator entry point that supplies neither a reader nor a writer; both factories return null.
public final class googlebigquery implements IFMEReaderCreator, IFMEWriterCreator {

  /**
   * Never reads the mapping file, log, coordinate system manager, session, type name or keyword,
   * and although the signature allows Exception, nothing here throws.
   */
  public IFMEReader createReader(IFMEMappingFile iFMEMappingFile, IFMELogFile iFMELogFile,
                                 IFMECoordSysManager iFMECoordSysManager, IFMESession iFMESession,
                                 String readerTypeName, String readerKeyword) throws Exception { return null; }

  /**
   * Mirrors createReader: it consults no argument and raises no exception, whatever writer type or
   * keyword is passed.
   */
  public IFMEWriter createWriter(IFMEMappingFile iFMEMappingFile, IFMELogFile iFMELogFile,
                                 IFMECoordSysManager iFMECoordSysManager, IFMESession iFMESession,
                                 String writerTypeName, String writerKeyword) throws Exception { return null; }
  
}
