/*
 * Prefixes every numbered message with a fixed label before handing it to the log file, and lets
 * callers cap how often a message number repeats through counts kept per instance.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wrapper class for the application logger so that numbered messages can be
 * logged, and optionally limited in how often they are repeated.
 */
public class JdbcLogger {
        final IFMESession session_;
        final IFMELogFile logFile_;
        final String msgPrefix_;

    private HashMap<Integer, Integer> messageCounts_ = new HashMap<Integer, Integer>();

    public JdbcLogger(IFMESession _session, IFMELogFile _logFile, String _msgPrefix){
        session_ = _session;
        logFile_ = _logFile;
        msgPrefix_ = _msgPrefix;
    }

    /**
     * Nulls become "<null>"; for example, args ("a", null) reach the log file as [prefix, "a",
     * "<null>"].
     */
    public void logMessage(int numericKey, int minSeverity,  Object... args) {
        ArrayList<String> args_ = new ArrayList<String>();
        args_.add(msgPrefix_);
        for (Object o: args) {
            if (o != null) {
                args_.add(o.toString());
            }
            else {
                args_.add("<null>");
            }
        }

        logFile_.logMessage(numericKey, args_, minSeverity);
    }


    /**
     * With limit 3, calls one to three are logged and the third also logs the done notice with
     * count 3; later calls log nothing, and a limit of 0 or less never logs.
     */
    public void logLimitedMessage(int numericKey, int minSeverity, int limit, Object... args) {
        Integer count = messageCounts_.get(numericKey);
        if (count == null) {
            count = 0;
        }
        if (count < limit) {
            count += 1;
            logMessage(numericKey, minSeverity, args);
            messageCounts_.put(numericKey, count);
            if (count == limit) {
                logMessage(JdbcPriv.kMsg930040_DoneLoggingMessage, 0, count);
            }
        }
    }

}
