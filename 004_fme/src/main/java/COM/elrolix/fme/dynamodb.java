/*
 * Serves as the plugin's entry point: the framework calls it to obtain a reader or a writer for a
 * dataset. Each call builds a new DynamoDBReader or DynamoDBWriter from the dataset name,
 * parameter string, mapping file, log file and session.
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

public final class dynamodb implements IFMEReaderCreator, IFMEWriterCreator {

	/**
	 * The coordinate system manager is accepted to satisfy the interface but is not passed on.
	 */
	public IFMEReader createReader(IFMEMappingFile mappingFile,
								   IFMELogFile logFile,
								   IFMECoordSysManager coordSysManager,
								   IFMESession session,
								   String dataSetName,
								   String parameterString) throws Exception {
		return new DynamoDBReader(dataSetName, parameterString, mappingFile, logFile, session);
	}

	public IFMEWriter createWriter(IFMEMappingFile mappingFile,
								   IFMELogFile logFile,
								   IFMECoordSysManager coordSysManager,
								   IFMESession session,
								   String dataSetName,
								   String parameterString) throws Exception {
		return new DynamoDBWriter(dataSetName, parameterString, mappingFile, logFile, session);
	}

}
