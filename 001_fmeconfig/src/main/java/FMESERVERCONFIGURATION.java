import COM.elrolix.fme.fmeconfig.reader.ReaderWrapper;
import COM.elrolix.fme.fmeconfig.writer.Writer;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fme.pluginbuilder.IFMEReaderCreator;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fme.pluginbuilder.IFMEWriterCreator;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

/**
 * FME Server Configuration READER/WRITER
 * 
 */
public final class FMESERVERCONFIGURATION implements IFMEReaderCreator, IFMEWriterCreator {

	/**
	 * {@link IFMEReaderCreator} interface implementation
	 * 
	 * @param mappingFile
	 * @param logFile
	 * @param coordSysMan
	 * @param session
	 * @param readerTypeName - source format name
	 * @param readerKeyword - dataset keyword
	 * @return {@link IFMEReader} reader object
	 * @throws Exception
	 */
	@Override
	public IFMEReader createReader(IFMEMappingFile mappingFile, 
			IFMELogFile logFile, IFMECoordSysManager coordSysMan, 
			IFMESession session, String readerTypeName, String readerKeyword) throws Exception {
		// The coordinate system manager is not passed on. The reader gets only the format name,
		// keyword, mapping file, log and session.
		return new ReaderWrapper(readerTypeName, readerKeyword, mappingFile, logFile, session);			
	}

	/**
	 * {@link IFMEWriterCreator} interface implementation
	 * 
	 * @param mappingFile
	 * @param logFile
	 * @param coordSysMan
	 * @param session
	 * @param writerTypeName - target format name
	 * @param writerKeyword - dataset keyword
	 * @return {@link IFMEWriter} writer object
	 * @throws Exception
	 */
	@Override
	public IFMEWriter createWriter(IFMEMappingFile mappingFile, 
			IFMELogFile logFile, IFMECoordSysManager coordSysMan, 
			IFMESession session, String writerTypeName, String writerKeyword) throws Exception {		
		// A new writer is built for each call, so writers share no state through this creator.
		return new Writer(writerTypeName, writerKeyword, mappingFile, logFile, session);			
	}
}
