/*
 * Checked exception whose text is picked by a numeric code from a static table and filled with
 * positional arguments when it is built. The constructor calls buildMessage. That method fills the
 * table on first use, looks up the template and replaces each %N token with the Nth argument. The
 * result is stored in msg_ and returned by toString. FMEServerConnectionException,
 * FMEServerException and FMEServerSecurityException pass their arguments straight to this
 * constructor, so all of them share the one table. printStackTrace is silenced, so the exception
 * shows itself only through its string form.
 */
package COM.elrolix.fme.fmeconfig.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMEException extends Exception
{
    /**
     * Code-to-template table shared by every instance and subclass. It is null until the first
     * message is built, then filled once by generateMap. Keys run from 926250 to 926299.
     */
    private static Map<Integer, String> msgMap_; 
    /**
     * Matches a percent sign followed by one or more digits. Group 1 holds the digits, which index
     * into the values array.
     */
    private static Pattern tokenPattern = Pattern.compile("%([0-9]+)");
    
    /**
     * Fully substituted text, set once in the constructor and returned by toString.
     */
    private String msg_;

    /**
     * The message is built right away, so an unknown code or a short values array shows up in the
     * text here rather than later. values may be left out for templates without tokens.
     */
    public FMEException(int msg, String ... values)
	{
		this.msg_ = FMEException.buildMessage(msg, values);
	}

	/**
	 * Empty body, so calls that would normally print the trace print nothing. The text is still
	 * available through toString.
	 */
	public void printStackTrace()
	{
		// do nothing
	}

	/**
	 * Returns only the built text, without the class-name prefix of the default Throwable form.
	 * The superclass gets no detail message, so getMessage does not carry this text.
	 */
	public String toString()
	{
		return msg_;
	}
	
	private static String buildMessage(int msg, String ... values)
	{
	    // Lazy setup: the first call fills msgMap_ and later calls reuse it.
	    if (msgMap_ == null)
	    {
	        generateMap();
	    }
	    String message = msgMap_.get(msg);
	    // A code with no entry gives just the common prefix, so the caller still gets a non-null
	    // message. The prefix-only entries in the table produce the same result.
	    if (message == null)
	    {
	        return "FME Server Configuration : ";
	    }
	    // With no arguments the template is returned as is, so its %N tokens stay visible. For
	    // example, code 926251 gives a message ending in `%0'.
	    if (values == null || values.length <= 0)
	    {
	        return message;
	    }
        // replace each %N token with values[N] when such a value exists
        int start = 0, end = 0;
        // start marks the first character not yet copied, and end is the end of the latest match.
        // Both begin at 0, so a template without tokens is copied whole by the tail step below.
        StringBuilder builder = new StringBuilder();
	    Matcher matcher = tokenPattern.matcher(message);
	    // Worked example for code 926271 with values ("3", "2", "roads"): %2 becomes roads, %0
	    // becomes 3 and %1 becomes 2, giving "...item `roads' provides `3' files but `2' were
	    // expected". Token order in the template need not follow argument order.
	    while (matcher.find())
        {
	        end = matcher.end();
	        int pos = Integer.valueOf(matcher.group(1));
	        // An index past the end of values keeps the token as written. With only ("3") for
	        // 926271, %0 becomes 3 while %2 and %1 stay unchanged.
	        if (pos < values.length)
	        {
	            // Copies the literal text between the previous match and this one, then the
	            // argument. StringBuilder appends a null argument as the text null.
	            builder.append(message.substring(start, matcher.start()));
	            builder.append(values[pos]);
	        }
	        else
	        {
	            // Copies the gap and the unreplaced token together in one substring.
	            builder.append(message.substring(start, end));
	        }
	        start = end;
        }
	    // Appends any text after the last token, such as the closing quote. When the template ends
	    // with a token, end equals the length and nothing is added.
	    if (end < message.length())
	    {
	        builder.append(message.substring(end));
	    }
	    return builder.toString();
	}
	
	/**
	 * Fills the table with one template per code; the trailing comments give each entry's constant
	 * name. Every template starts with the same prefix, and tokens %0 to %2 mark argument
	 * positions. put replaces, so a repeated key would keep only the later template.
	 */
	private static void generateMap()
    {
	    msgMap_ = new HashMap<Integer, String>();
        msgMap_.put(926250, "FME Server Configuration : Unable to connect to FME Server, please verify the provided URL and ensure "
                + "that the target server and its REST service are running.  The error was `%0'");                                                          // kUNABLE_TO_CONNECT_TO_SERVER
        msgMap_.put(926251, "FME Server Configuration : FME Server returned the following error : `%0'");                                                                     // kPUBLISH_UPDATE_ERROR
        msgMap_.put(926252, "FME Server Configuration : Unable to authenticate with FME Server, please verify the provided credentials.  "
                + "The error was `%0'");                                                                // kAUTH_SUBMISSION_ERROR
        msgMap_.put(926253, "FME Server Configuration : Unable to receive response from server. `%0'");                                                                     // kNO_RESPONSE_FROM_SERVER
        msgMap_.put(926254, "FME Server Configuration : Received invalid XML response from server. Request was : `%0'");                                                    // kINVALID_XML_RESPONSE
        msgMap_.put(926255, "FME Server Configuration : Connecting to server `%0'...");                                                                                     // kSERVER_CONNECTION_TITLE
        msgMap_.put(926256, "FME Server Configuration : The Reader/Writer does not recognize this FME Server version. "
                + "Please consult documentation to see supported FME Server versions");                 // kUNSUPPORTED_SERVER_VERSION
        msgMap_.put(926257, "FME Server Configuration : UTF-8 encoding is not supported by the system running FME. "
                + "Please ensure that UTF-8 encoding is supported.");                                   // kUTF8_ENCODING_ERROR
        msgMap_.put(926258, "FME Server Configuration : The SSL certificate of host `%0' could not be verified");                                                          // kUNVERIFIED_CERTIFICATE
        msgMap_.put(926259, "FME Server Configuration : The URL `%0' is incorrectly formatted. "
                + "(Should be [http://|https://]<hostname>:<port>)");                                   // kMALFORMATTED_URL
        // Temporary-folder messages take the folder path as %0 and the cause as %1.
        msgMap_.put(926260, "FME Server Configuration : Unable to create temporary folder `%0'. The error was : `%1'");                                                   // kUNABLE_TO_CREATE_TEMP_FOLDER
        msgMap_.put(926261, "FME Server Configuration : Unable to clear temporary folder `%0'. The error was : `%1'");                                                     // kUNABLE_TO_CLEAR_TEMP_FOLDER
        msgMap_.put(926262, "FME Server Configuration : Unable to assemble FME Server 2013 configuration package. The error was : `%0'");                                  // kUNABLE_TO_ASSEMBLE_2013_PACKAGE
        msgMap_.put(926263, "FME Server Configuration : Error while creating feature for configuration item `%0'. See below for more details.");                           // kFEATURE_CREATION_ERROR
        // Codes 926264 to 926268 carry only the prefix and read the same as an unknown code.
        msgMap_.put(926264, "FME Server Configuration : ");
        msgMap_.put(926265, "FME Server Configuration : ");
        msgMap_.put(926266, "FME Server Configuration : ");
        msgMap_.put(926267, "FME Server Configuration : ");
        msgMap_.put(926268, "FME Server Configuration : ");
        msgMap_.put(926269, "FME Server Configuration : Writing configuration package to `%0'");                                                                           // kINFO_WRITING_FILE
        msgMap_.put(926270, "FME Server Configuration : The feature is missing the mandatory attribute '%0'.  "
                + "Please ensure that valid FME Server Configuration data is provided to the writer");  // kINTEGRITY_MISSING_ATTRIBUTE
        // Tokens appear out of order here: %2 is the item, %0 the count provided and %1 the count
        // expected, so callers must pass arguments in that order.
        msgMap_.put(926271, "FME Server Configuration : The feature for configuration item `%2' provides `%0' files but `%1' were expected");        // kINTEGRITY_FILE_COUNT_MISMATCH
        // %1 is the item and %0 the file, the reverse of their order in the sentence.
        msgMap_.put(926272, "FME Server Configuration : The feature for configuration item `%1' contains file `%0' which is not part of the item");  // kINTEGRITY_FILE_URI_MISMATCH
        msgMap_.put(926273, "FME Server Configuration : Unable to interpret feature's `fmeconfig_content' attribute value to configuration item `%0'. The error was `%1'");        // kJSONYIFICATION_ERROR
        msgMap_.put(926274, "FME Server Configuration : Error while writing file `%0' to filesystem path `%1'");                                                            // kFILE_WRITE_ERROR
        msgMap_.put(926275, "FME Server Configuration : Item `%0' was not received by writer and compromise the integrity of the configuration "
                + "package (parent of item `%1'");                                                      // kITEM_MISSING
        msgMap_.put(926276, "FME Server Configuration : Unable to extract parent URL from item `%0'");                                                                      // kPARENT_EXTRACTION_ERROR
        msgMap_.put(926277, "FME Server Configuration : Assembling configuration package...");                                                                              // kASSEMBLING_PACKAGE
        msgMap_.put(926278, "FME Server Configuration : Importing configuration package to server. Please be patient; this operation "
                + "may take some time if the package contains big files.");                             // kUPLOAD_WAIT
        msgMap_.put(926279, "FME Server Configuration : The writer is unable to write the package content to path `%0'. The error was `%1'");             // kPACKAGE_DISK_WRITE_ERROR
        msgMap_.put(926280, "FME Server Configuration : Retrieving configuration package from server. Please be patient; this operation "
                + "may take some time if the server is hosting big files.");                            // kRETRIEVING_WAIT
        msgMap_.put(926281, "FME Server Configuration : Reading features from configuration package");                                                                      // kREADING_WAIT
        msgMap_.put(926282, "FME Server Configuration : The schedule category requires that you also read the repository category because of dependencies. "
                + "Please select repository category or remove schedule category from categories list");   // kRESCHEDULING
        msgMap_.put(926283, "FME Server Configuration : The repository category was selected without the service category, "
                + "workspace service registration will not be read");                                   // kREREGISTER
        msgMap_.put(926284, "FME Server Configuration : No feature type specified for reader. No item will be read");                                                      // kNO_READ
        msgMap_.put(926285, "FME Server Configuration : The reader is unable to read file `%0' to memory from path `%1'."
                + " The file seems to be missing from configuration package");                          // kREADING_SERVER_FILE_ERROR
        msgMap_.put(926286, "FME Server Configuration : The reader is unable to open the configuration package received from server. "
                + "The error was `%0'");                                                                // kREADING_CONTENT_OF_PACKAGE_ERROR
        msgMap_.put(926287, "FME Server Configuration : The reader is unable to open the configuration package `%0'. "
                + "The error was `%1'");                                                                // kREADING_PACKAGE_ERROR
        // %0 is the file name and %1 the path of the package that is kept.
        msgMap_.put(926288, "FME Server Configuration : The reader is unable to load file `%0' as a feature attribute because of insufficient "
                + "memory. The configuration package `%1' will be preserved and can be imported to an FME Server version 2014 or later using the "
                + "Migration page of the FME Server Web User Interface. It is also possible to increase the maximum memory available to the reader by "
                + "specifying FME_JVM_MIN_HEAP_SIZE and FME_JVM_MAX_HEAP_SIZE environment variables. "
                + "(See the FME Quick Translator documentation for more details).");                     // kMEMORY_ERROR
        msgMap_.put(926289, "FME Server Configuration : Assembling FME Server 2013 configuration items to package file..");                                               // kASSEMBLING2013PACKAGE
        msgMap_.put(926290, "FME Server Configuration : The feature received by the writer did not have valid configuration package version information. "
                + "Please ensure that valid FME Server Configuration data is provided to the writer"); // kACCEPT_MISSING_VERSION_INFO
        msgMap_.put(926291, "FME Server Configuration : The feature received by the writer had inconsistent configuration package version information "
                + "with respect to the previous features");                                             // kACCEPT_INCONSISTENT_VERSION_INFO
        // %0 is the destination server, %1 the source version and %2 the destination version.
        msgMap_.put(926292, "FME Server Configuration : FME Server `%0' does not support the data provided. "
                + "Please ensure that the data is migrated to a destination FME Server of equal or higher build version "
                + "(source version `%1' > destination version `%2')");                                  // kACCEPT_VERSION_MISMATCH
        msgMap_.put(926293, "FME Server Configuration : The version of FME you are using does not support writing to FME Server 2013. "
                + "Please consult documentation for more details");                                     // kNO_2013_WRITE
        // Codes 926294 to 926299 are prefix-only as well.
        msgMap_.put(926294, "FME Server Configuration : ");
        msgMap_.put(926295, "FME Server Configuration : ");
        msgMap_.put(926296, "FME Server Configuration : ");
        msgMap_.put(926297, "FME Server Configuration : ");
        msgMap_.put(926298, "FME Server Configuration : ");
        msgMap_.put(926299, "FME Server Configuration : ");
    }
}
