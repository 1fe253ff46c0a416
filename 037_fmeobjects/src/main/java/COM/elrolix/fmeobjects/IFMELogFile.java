package COM.elrolix.fmeobjects;

import java.util.List;

/**
 * Logging interface for FME messages. Every message type argument takes one of the FME_* constants
 * declared at the end. Messages stay held while holdMessages(true) is in effect, and
 * getHeldMessages copies them into a caller-supplied array. silent(true) stops output but keeps
 * the file name set by setFileName.
 */
public interface IFMELogFile
{
        /*
         * -------------------------------------------------------------------------------
         * I N S T A N C E M E T H O D S
         * -------------------------------------------------------------------------------
         */

    /**
     * Releases a FMELogFile object
     */
    public void dispose();

    /**
     * Logs a message of the specified type.
     */
    @Deprecated
    public void logMessage(int messageType, IFMEStringArray s, int nInformReportRate); // Deprecated
    /**
     * Replaces the deprecated IFMEStringArray overload above. It takes the same message type and
     * report rate, with the message arguments passed as a plain List.
     */
    public void logMessage(int messageType, List<String> s, int nInformReportRate);

    /**
     * Logs a message of the specified type.
     * Convenience method for logging messages w/o arguments.
     */
    public void logMessage(int messageType, int nInformReportRate);

    /**
     * Logs the feature metadata in the specified way.
     */
    public void logFeature(IFMEFeature feature, int detailLevel, int nInformReportRate);

    /**
     * Log the supplied message with the suppied type.
     */
    public void logMessageString(String message, int messageType);

    /**
     * Logs an "activity" message, which will appear in the same file as the log
     * file specifed with setFileName, but will appear in a different window.
     */
    public void activityMessage(String message);

    /**
     * Sets the name of the log file on disk.
     */
    public void setFileName(String filename, boolean append)
        throws FMEException;

    /**
     * Gets the filename on disk if a filename is currently set for this
     * log file.
     */
    public String getFileName();


    /**
     * Indicates that messages should be held, not output.
     */
    public void holdMessages(boolean hold);


    /**
     * Copies the held messages into the supplied array.
     */
    public void getHeldMessages(IFMEStringArray sa);

    /**
     * Turns log file output on or off without changing the file name.
     */
    public void silent(boolean silent);

    /**
     * Returns the silent (or not silent) state of the log file.
     */
    public boolean getSilent();

    /**
     * Returns number of features logged.
     */
    public int numFeaturesLogged();

    /**
     * Sets whether a message may be logged more than once.
     */
    public void allowDuplicateMessages(boolean bDuplicate);

    /**
     * Returns whether a message may be logged more than once.
     */
    public boolean getAllowDuplicateMessages();

    /**
     * Formats the message so that it can be displayed.
     * Deprecated interface.
     */
    @Deprecated
    public String getMessage(int messageCode, IFMEStringArray msgParameters) // Deprecated
        throws FMEException;
    /**
     * List form of getMessage. It takes the same message code and parameters as the deprecated
     * IFMEStringArray overload, and callers must handle FMEException.
     */
    public String getMessage(int messageCode, List<String> msgParameters)
        throws FMEException;


    /*
     * -------------------------------------------------------------------------------
     * I N S T A N C E C O N S T A N T S
     * -------------------------------------------------------------------------------
     */

    /** Used by logMessage(...) */
    public static final int FME_INFORM              = 0;
    /**
     * Message types run from 0 to 6 and every value is distinct. A new type must use a value that
     * is not already taken.
     */
    public static final int FME_WARN                = 1;
    public static final int FME_ERROR               = 2;
    public static final int FME_FATAL               = 3;
    public static final int FME_STATISTIC           = 4;
    public static final int FME_STATUSREPORT        = 5;
    public static final int FME_DEBUGMSG            = 6;
}
