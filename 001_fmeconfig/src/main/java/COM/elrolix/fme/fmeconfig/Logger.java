/*
 * Sends numbered messages to the FME log. Each public method fixes a severity and passes the
 * message number and its values to logMessage, which copies the values into a session string
 * array, hands the array to the log file and then disposes of it.
 */
package COM.elrolix.fme.fmeconfig;

import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;

/**
 * Logger wraps the FME log file.
 */
public class Logger {

	IFMELogFile logFile_;
	IFMESession session_;
	
	public Logger(IFMELogFile logFile, IFMESession session) {
		logFile_ = logFile;
		session_ = session;
	}
	
	// Severity: 0 = inform, 1 = warning, 2 = error
	public void logInfo(int msg, String... values) { logMessage(msg, IFMELogFile.FME_INFORM, values); }
	public void logWarn(int msg, String... values) { logMessage(msg, IFMELogFile.FME_WARN, values); }
	public void logError(int msg, String... values) { logMessage(msg, IFMELogFile.FME_ERROR, values); } 
	
	private void logMessage(int msg, int severity, String... values) {
		IFMEStringArray array = session_.createStringArray();
		for(String value : values) {
			array.append(value);
		}
		logFile_.logMessage(msg, array, severity);
		array.dispose();
	}
}
