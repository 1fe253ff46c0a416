/*
 * Part of the host stand-in in stubs/ (the host program cannot be had here): the log file. There is
 * no message catalogue, so a numbered message is written as "<number>: <parameters>". Every line is
 * printed and kept for the caller.
 */
package COM.elrolix.fme.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMEStringArray;

public class HostLogFile implements IFMELogFile
{
   private static final String[] kSeverity = { "INFORM", "WARN", "ERROR", "FATAL", "STATISTIC", "STATUS", "DEBUG" };

   private final PrintStream out_;
   private final List<String> lines_ = new ArrayList<>();

   public HostLogFile(PrintStream out)
   {
      out_ = out;
   }

   /** Every line logged so far, each as "<SEVERITY> <message>". */
   public synchronized List<String> lines()
   {
      return new ArrayList<>(lines_);
   }

   private static List<String> list(IFMEStringArray s)
   {
      List<String> l = new ArrayList<>();
      for (int i = 0; s != null && i < s.entries(); i++)
      {
         l.add(s.getElement(i));
      }
      return l;
   }

   private synchronized void add(String message, int severity)
   {
      String line = (severity >= 0 && severity < kSeverity.length ? kSeverity[severity] : String.valueOf(severity)) + " " + message;
      lines_.add(line);
      out_.println(line);
   }

   @Override
   public void dispose()
   {
   }

   @Override
   public void logMessage(int messageType, IFMEStringArray s, int nInformReportRate)
   {
      logMessage(messageType, list(s), nInformReportRate);
   }

   @Override
   public void logMessage(int messageType, List<String> s, int nInformReportRate)
   {
      add(getMessage(messageType, s), nInformReportRate);
   }

   @Override
   public void logMessage(int messageType, int nInformReportRate)
   {
      add(String.valueOf(messageType), nInformReportRate);
   }

   @Override
   public void logFeature(IFMEFeature feature, int detailLevel, int nInformReportRate)
   {
      add(Runner.describe(feature), detailLevel); // the callers pass the severity here
   }

   @Override
   public void logMessageString(String message, int messageType)
   {
      add(message, messageType);
   }

   @Override
   public void activityMessage(String message)
   {
      // This call and every call below it except getMessage throw in this stub, whereas the host's
      // log file carries them out.
      throw new UnsupportedOperationException();
   }

   @Override
   public void setFileName(String filename, boolean append) throws FMEException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getFileName()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void holdMessages(boolean hold)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void getHeldMessages(IFMEStringArray sa)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void silent(boolean silent)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean getSilent()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int numFeaturesLogged()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void allowDuplicateMessages(boolean bDuplicate)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean getAllowDuplicateMessages()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getMessage(int messageCode, IFMEStringArray msgParameters) throws FMEException
   {
      return getMessage(messageCode, list(msgParameters));
   }

   @Override
   public String getMessage(int messageCode, List<String> msgParameters)
   {
      return messageCode + (msgParameters == null || msgParameters.isEmpty() ? "" : ": " + String.join(", ", msgParameters));
   }
}
