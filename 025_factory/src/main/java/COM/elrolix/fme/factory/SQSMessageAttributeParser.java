package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.sqs.MessageAttributeWrapper;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.WWJDParser;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class SQSMessageAttributeParser implements ISqsFactoryConstants{
  
  // Constants
  private final static String kDelimiter = " ";
  /**
   * With a split limit of 4, element 3 keeps everything after the third space unsplit, and that
   * holds the following attributes. For example, "a b c d e f" gives ["a","b","c","d e f"].
   */
  private final static int kNumberOfFieldsPlusOne = 4;
  private final static String kFeatureIdentifier = "@";
  
  private SQSMessageAttributeParser(){
    
  }
  
  /**
   * Takes a string of SQSMessage Attributes and converts
   * it into a class which wraps the SQSAttributes into a list.
   * <p>
   * @param messageAttributes - String of message attributes
   * @param feature - IFMEFeature used to evaluate functions if any are passed in parameters
   * @param logger - logger to log messages
   * @return MessageAttributeWrapper
   * @throws Exception
   */
  public static MessageAttributeWrapper FMEStringToSQSAttributeWrapper(
      String messageAttributes, IFMEFeature feature, ILogger logger) throws Exception{
    
      boolean moreAttributes = true;
      MessageAttributeWrapper attributeWrapper 
        = new MessageAttributeWrapper(logger);  
      
      // While there is still data encoded in the parameters
      while(moreAttributes){
        // lets split the message attributes in 4 records
        String[] splitResult = 
            messageAttributes.split(kDelimiter, kNumberOfFieldsPlusOne);
        
        int resultLength = splitResult.length;
        
        // it must be at least a name, dataType and value
        if(resultLength < 3){
          // Any chunk with fewer than three fields aborts the whole parse. An empty string gives
          // [""], and a trailing space leaves "" as the last remainder.
          logger.error(kInvalidAttrFormat, new Object[0]); // error when parsing attribute
          throw new Exception("");
        }
        
        // get value decoded
        String value = getValue(feature, splitResult[2]);
        
        // get datatype
        String dataType = splitResult[1];
        
        // get name decoded if its a feature attribute
        String name = 
            checkIfFeatureAttribute(feature, WWJDParser.wwjdDecode(splitResult[0]));
        
        // Field 0 is the name, field 1 the data type and field 2 the encoded value.
        attributeWrapper.addAttribute(name, dataType, value);
        
        // If the split produced all fields, then there
        // are more attributes to parse
        moreAttributes = (resultLength == kNumberOfFieldsPlusOne);
        
        // The loop ends on a chunk that splits into exactly three fields, such as "n t v".
        if(moreAttributes){
          messageAttributes = splitResult[3];
        }
      }
    return attributeWrapper;
  }
  
  /**
   * Takes the part after the ";" and decodes it. If the value contains "@",
   * it is evaluated as a feature function.
   * <p>
   * @param feature - feature used to call the function
   * @param encodedString - encoded value string
   * @return string value
   * @throws Exception since it involves function parsing
   */
  private static String getValue(IFMEFeature feature, String encodedString) 
              throws Exception{

    // just get the part after the ";" and wwjdDecode it
    String value = encodedString.split(";")[1];
    // The field must have text after a ';'. Only the text between the first and second ';' is
    // kept, and "x;" or "x" throws ArrayIndexOutOfBoundsException.
    value = WWJDParser.wwjdDecode(value);
    return checkIfFeatureAttribute(feature, value);
  }
  
  /**
   * Check if feature attribute
   * <p>
   * @param feature - feature with attribute
   * @param theString - check if theString is an attribute
   * @return theString or evaluated feature method
   * @throws Exception
   */
  private static String checkIfFeatureAttribute(IFMEFeature feature, String theString) 
      throws Exception{
    
    // if the string contains an attribute
    if(theString.contains(kFeatureIdentifier)){
      // Any "@" anywhere in the decoded string makes the whole string go through performFunction;
      // names and values are both checked.
      theString = feature.performFunction(theString);
    } 
    return theString;
  }
  
  /**
   * Converts a MessageAttributeWrapper to an IFMEFeature object.
   * Not implemented; always returns null.
   * <p>
   * @param messageAttributes - attribute wrapper to convert
   * @return null
   */
  private static IFMEFeature SQSAttributeWrapperToIFMEFeature(
      MessageAttributeWrapper messageAttributes){
    
    return null;
  }
}
