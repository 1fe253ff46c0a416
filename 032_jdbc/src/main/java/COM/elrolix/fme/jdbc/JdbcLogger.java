package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;

import lombok.RequiredArgsConstructor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * FME log methods, plus caching of counts of messages.
 */
@RequiredArgsConstructor
public class JdbcLogger {

   private final IFMELogFile logFile_;
   private final String msgPrefix_;
   /**
    * Counts logLimitedMessage calls per message code for this instance only.
    */
   private HashMap<Integer, Integer> messageCounts_ = new HashMap<>();

   /**
    * Writes a message to the FME log.
    * @param msgCode Numeric code of the message 
    * @param severity One of the message severity levels: FATAL, WARN, INFORM, DIAGNOSTIC 
    * @param parameters (optional) parameters to the msgCode message
    */
   public void logMessage(int msgCode, int severity, Object... parameters) {
      ArrayList params = new ArrayList();
      // msgPrefix_ is always the first parameter, so caller parameters shift by one. A null
      // parameter is logged as "<null>".
      params.add(msgPrefix_);
      for (Object obj : parameters) {
         if (obj != null) {
            params.add(obj.toString());
         } else {
            params.add("<null>");
         }
      }
      logFile_.logMessage(msgCode, params, severity);
   }

   /**
    * Writes a message to the FME log and caches the message code along with the number of times the message has been
    * written. Only messages up to the given maximum count will be logged.
    * @param msgCode Numeric code of the message 
    * @param severity One of the message severity levels: FATAL, WARN, INFORM, DIAGNOSTIC 
    * @param maxCount The maximum number of times this message may be logged
    * @param parameters (optional) parameters to the msgCode message
    */
   public void logLimitedMessage(int msgCode, int severity, int maxCount, Object... parameters) {
      Integer count = messageCounts_.get(msgCode);
      if (count == null) {
         count = 0;
      }
      // With maxCount 3, calls 1 to 3 log and the notice follows the third; later calls log
      // nothing. A maxCount of 0 or less never logs.
      if (count < maxCount) {
         count = count + 1;
         logMessage(msgCode, severity, parameters);
         messageCounts_.put(msgCode, count);
         if (count == maxCount) {
            logMessage(JdbcPriv.kMsg930040_DoneLoggingMessage, 0, count);
         }
      }
   }

   /**
    * Logs the stack trace of a throwable, one line per message.
    * @param throwable the throwable whose trace is logged
    * @param severity the severity level of the lines
    */
   public void logStackTrace(Throwable throwable, int severity) {
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      for (String line : trace.toString().split("\\R")) {
         logFile_.logMessageString(line, severity);
      }
   }

   /**
    * Logs a feature to the same log file as used for messages.
    * @param fmeFeature The feature to dump to the log
    * @param nVerboseDump the level of detail of the dump
    * @param logLevel the severity level of the dump
    */
   public void logFeature(IFMEFeature fmeFeature, int nVerboseDump, int logLevel) {
      logFile_.logFeature(fmeFeature, nVerboseDump, logLevel);
   }

   /**
    * Logs a message to the same log file as used for messages. You should generally use logMessage instead of this
    * method.
    * @param msg The message text to log
    * @param severity the severity level of the message
    */
   public void logMessageString(String msg, int severity) {
      logFile_.logMessageString(msg, severity);
   }
}
