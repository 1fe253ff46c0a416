/*
 * Sends numbered messages to a log file at a fixed severity, or formats them into text with
 * getMessage. Each call first maps the key through the optional key map, then builds a string
 * array from the arguments, created by the session when one is given and directly otherwise. That
 * array is disposed once the call is done. All public methods are synchronized, so calls on one
 * instance run one at a time.
 */
package COM.elrolix.utility;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.FMEStringArray;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.utility.ILogger;

import java.util.Map;

public class DesktopLogger implements ILogger {
	private IFMELogFile logFile_ = null;

	private IFMESession session_ = null;

	/**
	 * Stays null unless a constructor taking a key mapping was used; while null, keys pass through
	 * unchanged.
	 */
	private Map<Integer, Integer> msgKeyMap_ = null;

	public DesktopLogger(IFMELogFile logFile, IFMESession session) {
		this.logFile_ = logFile;
		this.session_ = session;
	}

	/**
	 * The session is null here, so argument arrays are built directly as FMEStringArray.
	 */
	public DesktopLogger(IFMELogFile logFile, Map<Integer, Integer> keyMapping) {
		this(logFile, null, keyMapping);
	}

	public DesktopLogger(IFMELogFile logFile, IFMESession session, Map<Integer, Integer> keyMapping) {
		this.logFile_ = logFile;
		this.session_ = session;
		this.msgKeyMap_ = keyMapping;
	}

	// Severity levels passed to the log file: 0 inform, 1 warn, 2 error, 6 debug
	public synchronized void inform(int msgKey, Object... objects) {
		// With no arguments the overload without an array is used, so no array is created or
		// disposed.
		if (objects.length == 0) {
			logFile_.logMessage(replaceMsgKey(msgKey), 0);
		} else {
			IFMEStringArray array = objectsToStringArray(objects);
			logFile_.logMessage(replaceMsgKey(msgKey), array, 0);
			array.dispose();
		}
	}

	public synchronized void error(int msgKey, Object... objects) {
		if (objects.length == 0) {
			logFile_.logMessage(replaceMsgKey(msgKey), 2);
		} else {
			IFMEStringArray array = objectsToStringArray(objects);
			logFile_.logMessage(replaceMsgKey(msgKey), array, 2);
			array.dispose();
		}
	}

	public synchronized void warn(int msgKey, Object... objects) {
		if (objects.length == 0) {
			logFile_.logMessage(replaceMsgKey(msgKey), 1);
		} else {
			IFMEStringArray array = objectsToStringArray(objects);
			logFile_.logMessage(replaceMsgKey(msgKey), array, 1);
			array.dispose();
		}
	}

	public synchronized void debug(int msgKey, Object... objects) {
		if (objects.length == 0) {
			logFile_.logMessage(replaceMsgKey(msgKey), 6);
		} else {
			IFMEStringArray array = objectsToStringArray(objects);
			logFile_.logMessage(replaceMsgKey(msgKey), array, 6);
			array.dispose();
		}
	}

	public synchronized String getMessage(int msgKey, Object... objects) {
		IFMEStringArray array = objectsToStringArray(objects);
		// Stays empty if the lookup throws FMEException, which is swallowed.
		String message = "";
		try {
			message = logFile_.getMessage(replaceMsgKey(msgKey), array);
		} catch (FMEException e) {
		}
		// Runs whether or not the lookup failed.
		array.dispose();
		return message;
	}
	
	// Translates the key through the optional key mapping, if it has an entry
	private int replaceMsgKey(Integer msgKey) {
		// With a mapping {5→105}, key 5 becomes 105, while key 7 has no entry and stays 7.
		if (msgKeyMap_ != null && msgKeyMap_.containsKey(msgKey)) {
			return msgKeyMap_.get(msgKey);
		} else {
			return msgKey;
		}
	}
	
	private IFMEStringArray objectsToStringArray(Object... objects){
		IFMEStringArray stringArray = session_ != null ? session_.createStringArray() : new FMEStringArray();
		for(Object object:objects){
			// Each argument's toString is appended in order; a null argument throws
			// NullPointerException.
			stringArray.append(object.toString());
		}
		return stringArray;
	}

}
