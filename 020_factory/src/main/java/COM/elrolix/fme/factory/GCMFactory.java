/*
 * Plugin factory that registers its plain keywords, value keywords and output tags with the
 * bridge, then refuses every piece of work. processClause, process and close each log one fixed
 * message number and throw EmptyException, so no feature is ever handled or output. initialize
 * must run first, because logError uses the session and log file stored there. abort does nothing.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;

import java.util.ArrayList;

public class GCMFactory implements IFMEFactory, GCMConstants
{
	private IFMELogFile				logFile_	= null;
	private IFMEFactoryBridge 		bridge_		= null;
	private IFMESession   			session_	= null;
	
	/**
	 * Package-private, so only code in this package can build the factory; it keeps only the
	 * bridge until initialize supplies the rest.
	 */
	GCMFactory(IFMEFactoryBridge bridge) throws Exception
	{
		bridge_ = bridge;
	}
	
	public void initialize(IFMEMappingFile ifmeMappingFile,IFMELogFile ifmeLogFile, IFMECoordSysManager ifmeCoordSysManager, IFMESession ifmeSession) throws Exception {
		logFile_ = ifmeLogFile;
		session_ = ifmeSession;
		
		// Add Generic Keyword Parameters
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add(kKeyAPIKey);
		keywords.add(kKeyMessageContents);
		keywords.add(kKeyDelayWhileIdle);
		keywords.add(kKeyDryRun);
		keywords.add(kKeyOutputType);
		keywords.add(kKeyOutputAttr);
		bridge_.setKeywords(keywords);
		
		// Add User Parameter Keywords
		ArrayList<String> valueKeywords = new ArrayList<String>();
		valueKeywords.add(kKeyCustomJson);
		valueKeywords.add(kKeyDeviceId);
		valueKeywords.add(kKeyCollapseKey);
		valueKeywords.add(kKeyTimeToLive);
		valueKeywords.add(kKeyData);
		valueKeywords.add(kKeyPackageName); // Optional: Unused
		bridge_.setValueKeywords(valueKeywords);
		
		// Add Possible Output Tags
		ArrayList<String> outputTags = new ArrayList<String>();
		outputTags.add(kTagReplace);
		outputTags.add(kTagError);
		outputTags.add(kTagUnregistered);
		outputTags.add(kTagInitiator);
		bridge_.setOutputTags(outputTags);
    }
	
	@Override
	public void processClause(ArrayList<String> param) throws Exception {
		logError(kMsgGoogleAPIDeprecated);
	}
	
	@Override
	public void process(IFMEFeature geometry, String inputTag) throws Exception {
		logError(kMsgGoogleAPIDeprecated);
	}
	
	@Override
	public void abort() throws Exception {
		// nothing to do
	}

	@Override
	public void close() throws Exception {
		logError(kMsgGoogleAPIDeprecated);
	}
	
	// Logs the message with the given parameters, then always aborts by throwing EmptyException
	private void logError(int msg, String... params) throws EmptyException
	{
		// Fails with a NullPointerException if initialize has not yet stored session_ and
		// logFile_.
		IFMEStringArray array = session_.createStringArray();

		for (int i = 0; i < params.length; i++)
		{
			array.append(params[i]);
		}
		
		// Every caller here passes no params, so the string array handed to the log is empty.
		logFile_.logMessage(msg, array, 2);
		// Reached only when logMessage returns normally; if it throws, the array is not disposed.
		array.dispose();
		throw new EmptyException();
	}
}
