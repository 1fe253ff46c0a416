/*
 * Wraps an FME log file and limits how often each message is written. Counts are kept per format
 * string, not per formatted text, so one limit covers all parameter values.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMELogFile;

import java.util.HashMap;
import java.util.Map;

public class DynamoDBLogger {

  private final IFMELogFile logFile_;
  private final Map<String, Integer> logCountMap_;

  public DynamoDBLogger(IFMELogFile logFile) {
    logFile_ = logFile;
    logCountMap_ = new HashMap<String, Integer>();
  }

  /**
   * After the maxCount-th write, e.g. the tenth when maxCount is 10, one notice at level 0 says
   * the message is suppressed; later calls return before formatting.
   */
  public void logLimitedMessage(int maxCount, int logLevel, String messageFormat, Object... parameters) {
    int logCount = logCountMap_.getOrDefault(messageFormat, 0);
    if (logCount >= maxCount) {
      return;
    }
    String message = String.format(messageFormat, parameters);
    logFile_.logMessageString(message, logLevel);
    logCountMap_.put(messageFormat, logCount + 1);
    if (logCount + 1 == maxCount) {
      logFile_.logMessageString("Preceding message has been logged " + maxCount + " times and will not be logged again", 0);
    }
  }

  public void logMessageString(String message, int logLevel) {
    logFile_.logMessageString(message, logLevel);
  }
}
