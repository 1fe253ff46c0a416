package COM.elrolix.fmeobjects;

import java.util.List;

/**
 * <P>Provides an interface to the FME log file: logging messages and
 * features in a given log category, redirecting the log output to a file,
 * and controlling held, silent and duplicate messages.</P>
 */
final class FMELogFile implements IFMELogFile {

	/**
	 * Returns the unique, 64-bit handle for this native log file object.
	 * If the native FMELogFile has been destroyed then a handle of 0 is
	 * returned.
	 *
	 * @module FME
	 */
	long getNativeHandle() {
		return nativeHandle_;
	}


	/**
	 * The session and the handle of the native FMELogFile. Do not use
	 * in user code.
	 *
	 * @module DT_FME
	 */
	private FMESession session_ = null;
	private long nativeHandle_ = 0;
	/**
	 * Every native call below locks the session rather than this object, so it is serialised with
	 * other objects on the same session; session must be non-null.
	 */
	FMELogFile(FMESession session)
	{
		// Stored before locking because the lock is taken on this field.
		session_ = session;
		synchronized (session_) {
			_jni_initialize();
		}
	}
	private native void _jni_initialize();

	/**
	 * Leaves session_ null, so any method on an instance built this way throws
	 * NullPointerException when it locks.
	 */
	private FMELogFile()
	{
	}

	/**
	 * Removes the FMELogFile associated with this instance.
	 * Actually never releases or deletes the native C++ object.
	 */
	public void dispose()
	{
	}

	/**
	 * Logs a message defined by a message number, its arguments and a log category.
	 * @param logCategory The category for which to log the message.
	 * @deprecated Use {@link #logMessage(int,List,int) logMessage(int logCategory, List&lt;String&gt; stringArray, int count)} instead.
	 */
	@Deprecated
	public
	void logMessage (int messageNumber, IFMEStringArray messageArgs, int logCategory) {
			// Deprecated path taking IFMEStringArray; the List overload below goes through a
			// separate native entry.
			synchronized (session_) {
			_jni_logMessage(messageNumber, messageArgs, logCategory);
		}
	}
	private native void _jni_logMessage(int messageNumber, IFMEStringArray messageArgs,
					int logCategory);


	/**
	 * Logs a message defined by a message number and a log category.
	 * @param logCategory The category for which to log the message.
	 */
	public
	void logMessage (int messageNumber, int logCategory) {
			// Message number only, with no arguments to substitute.
			synchronized (session_) {
			_jni_logMessage(messageNumber, logCategory);
		}
	}		
	private native void _jni_logMessage(int messageNumber, int logCategory);


	/**
	 * Logs an FME feature to the message log.
	 * @param logCategory Category for which to log the message.
	 * @param ftr         The feature whose string representation will be logged.
	 */
	public
	void logFeature (IFMEFeature ftr, int messageNumber, int logCategory) {
			synchronized (session_) {
			_jni_logFeature(ftr, messageNumber, logCategory);
		}
	}
	private native void _jni_logFeature(IFMEFeature ftr, int messageNumber, int logCategory);


	/**
	 * Specifies the message string and category to log.
	 * @param message String to log as a message.
	 * @param logCategory Category in which to log the message.
	 */
	public
	void logMessageString(String message, int logCategory) {
			// Takes literal text, unlike the numbered-message overloads.
			synchronized (session_) {
			_jni_logMessageString(message, logCategory);
		}
	}
	private native void _jni_logMessageString(String message, int logCategory);

			
	/**
	 * Logs an activity message to update FME.
	 * @param activityMsg String to log in activity log.
	 */
	public
	void activityMessage(String activityMsg) {
			synchronized (session_) {
			_jni_activityMessage(activityMsg);
		}
	}
	private native void _jni_activityMessage(String activityMsg);


	/**
	 * Redirects the output of the log file to the filename given.
	 * The filename should be a full path to the desired file.
	 *<p>
	 * If append is true, the rest of the messages logged in this session will
	 * be appended to the original logfile. If append is false, this file is
	 * cleared of existing messages and all subsequent messages logged in this
	 * session will be written to this file.
	 * </p>
	 * @param logfilename name of logfile to use. null for just standard out
	 * @param append when true, append to file/create file if it doesn't exist
	 * @throws FMEException
     */

	public void setFileName(String logfilename, boolean append) throws FMEException {
			// If the native call throws FMEException, leaving the synchronized block releases the
			// session lock.
			synchronized (session_) {
			_jni_setFileName(logfilename, append);
		}
	}
	private native void _jni_setFileName(String logfilename, boolean append)
					throws FMEException;


	/**
	 * Sets whether messages are held instead of being logged.
	 * @param holding True to toggle hold on or false to toggle it off.
	 */
	public
	void holdMessages(boolean holding) {
			// Messages held while this is on are read back through getHeldMessages.
			synchronized (session_) {
			_jni_holdMessages(holding);
		}
	}
	private native void _jni_holdMessages(boolean holding);


	/**
	 * Gets the messages previously logged when the hold function was on.
	 * @param messages String array in which to put all the logged messages.
	 */
	public
	void getHeldMessages(IFMEStringArray messages) {
			// The caller supplies messages; the native side fills it.
			synchronized (session_) {
			_jni_getHeldMessages(messages);
		}
	}
	private native void _jni_getHeldMessages(IFMEStringArray messages);


	/**
	 * Gets the file name of the log file which output is redirected to.
	 * @return The log filename.
	 */
	public
	String getFileName() {
			// The name is read while the session is locked; the lock is released on return.
			synchronized (session_) {
			return _jni_getFileName();
		}
	}		
	private native String _jni_getFileName();


	/**
	 * Sets a flag to indicate if this session is running silent or verbose.
	 * @param silent True if this session is to run silent or false if verbose.
	 */
	public
	void silent(boolean silent) {
			synchronized (session_) {
			_jni_silent(silent);
		}
	}	
	private native void _jni_silent(boolean silent);



	/**
	 * Gets the value of the flag to indicate if this session is running
	 * silently or verbosely.
	 * @return True if this session logs messages silently and false if not.
	 */
	public
	boolean getSilent() {
			synchronized (session_) {
			return _jni_getSilent();
		}
	}
	private native boolean _jni_getSilent();

			
	/**
	 * Gets the number of features this instance has logged.
	 * @return Number of features logged.
	 */
	public
	int numFeaturesLogged() {
			synchronized (session_) {
			return _jni_numFeaturesLogged();
		}
	}		
	private native int _jni_numFeaturesLogged();


	/**
	 * When set to true, allows duplicate messages to be logged.
	 * When set to false, already logged messages are not allowed to repeat.
	 * @param value True to allow duplicate messages and false otherwise.
	 */
	public
	void allowDuplicateMessages(boolean value) {
			synchronized (session_) {
			_jni_allowDuplicateMessages(value);
		}
	}
	private native void _jni_allowDuplicateMessages(boolean value);


	/**
	 * Gets whether or not this instance allows duplicate messages to be logged.
	 * @return True if duplicate messages are allowed and false otherwise.
	 */
	public
	boolean getAllowDuplicateMessages() {
			synchronized (session_) {
			return _jni_getAllowDuplicateMessages();
		}
	}
	private native boolean _jni_getAllowDuplicateMessages();


	/**
	 * Gets the message that corresponds to messageNumber, with its parameters
	 * substituted by the strings in args.
	 * @param messageNumber The number that identifies the designated message.
	 * @param args The strings with which to substitute the parameters in the message.
	 * @return The message that was fetched with this call.
	 * @exception FMEException You should catch this class. Refer to the class for more information.
	 * @deprecated Use {@link #getMessage(int,List) getMessage(int messageID, List&lt;String&gt; stringArray)} instead.
	 */
	@Deprecated
	public
	String getMessage(int messageNumber, IFMEStringArray args)
		throws FMEException {
			synchronized (session_) {
			return _jni_getMessage(messageNumber, args);
		}
	}
	private native String _jni_getMessage(int messageNumber, IFMEStringArray args)
		throws FMEException;

	/**
	 * Replaces the deprecated IFMEStringArray overload; arguments go to the native side as a List
	 * of String through a separate native entry.
	 */
	public
	void logMessage (int messageNumber, List<String> stringArray, int logCategory) {
			synchronized (session_) {
			_jni_logMessageUnicode(messageNumber, stringArray, logCategory);
		}
	}
	private native void _jni_logMessageUnicode(int messageNumber, List<String> stringArray,
					int logCategory);

	/**
	 * Replaces the deprecated getMessage; an FMEException from the native lookup still releases
	 * the session lock.
	 */
	public String getMessage(int messageNumber, List<String> args)
		throws FMEException {
			synchronized (session_) {
			return _jni_getMessageUnicode(messageNumber, args);
		}
	}
	private native String _jni_getMessageUnicode(int messageNumber, List<String> args)
		throws FMEException;
}
