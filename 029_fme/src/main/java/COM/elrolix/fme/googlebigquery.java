/*
 * Serves as both the reader factory and the writer factory for one format, but builds neither.
 * Asking for a reader always throws an exception, and asking for a writer always returns null.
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

/**
 * The class has no fields, so each factory call stands alone and calls may come in any order.
 */
public final class googlebigquery implements IFMEReaderCreator, IFMEWriterCreator {

  /**
   * @see COM.elrolix.fme.pluginbuilder.IFMEReaderCreator#createReader(IFMEMappingFile, IFMELogFile,
   *      IFMECoordSysManager, IFMESession, java.lang.String, java.lang.String)
   */
  @Override
  public IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile,
      IFMECoordSysManager coordSysManager, IFMESession session, String formatDefinitionName,
      String readerKeyword) throws Exception { // NOSONAR
    // None of the arguments are read. Every reader request fails here, so the error shows up as
    // soon as a reader is created, with a message naming the transformer to use instead.
    throw new IllegalStateException(
        "This format has been removed. Please use the GoogleBigQueryConnector transformer instead");
  }

  /**
   * @see COM.elrolix.fme.pluginbuilder.IFMEWriterCreator#createWriter(IFMEMappingFile, IFMELogFile,
   *      IFMECoordSysManager, IFMESession, java.lang.String, java.lang.String)
   */
  @Override
  public IFMEWriter createWriter(IFMEMappingFile mappingFile, IFMELogFile logFile,
      IFMECoordSysManager coordSysManager, IFMESession session, String formatDefinitionName,
      String writerKeyword) throws Exception {
    // None of the arguments are read, and no writer object is built.
    return null;
  }
}
