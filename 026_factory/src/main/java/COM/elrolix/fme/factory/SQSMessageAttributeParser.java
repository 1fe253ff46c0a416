/*
 * Turns a space-separated string of SQS message attributes into a MessageAttributeWrapper. Each
 * loop pass takes one name, type and value triple and hands the rest of the string to the next
 * pass. Names and values are parsed-text decoded, and any that contain "@" are evaluated against
 * the given feature before they are added.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.sqs.MessageAttributeWrapper;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.ILogger;

public class SQSMessageAttributeParser implements ISqsFactoryConstants{

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private SQSMessageAttributeParser() {

    }

    private static final String kDelimiter = " ";

    // Parse consecutive attributes in chunks of 4 fields.
    // 3 fields correspond to the attribute's name, type, and value.
    // 1 field is grouped together with the next attribute so it can parse that too.
    private static final int kNumberOfFieldsPlusOne = 4;
    private static final String kFeatureIdentifier = "@";


    /**
     * For "a String x;1 b Number y;2", the first pass adds attribute a with value 1 and continues
     * with "b Number y;2". The second pass splits into three parts, so the loop ends.
     */
    public static MessageAttributeWrapper FMEStringToSQSAttributeWrapper(String messageAttributes, IFMEFeature feature, ILogger logger) throws Exception {
        boolean moreAttributes = true;
        MessageAttributeWrapper attributeWrapper = new MessageAttributeWrapper(logger);
        while(moreAttributes) {
            String[] splitResult = messageAttributes.split(kDelimiter, kNumberOfFieldsPlusOne);
            int resultLength = splitResult.length;
            // Fewer than three parts, such as a trailing name with no type or value, logs the
            // format error and throws an exception with an empty message.
            if(resultLength < 3) {
                logger.error(kInvalidAttrFormat);
                throw new Exception("");
            }
            String decodedValue = getValue(feature, splitResult[2]);
            String type = splitResult[1];
            String decodedName = checkIfFeatureAttribute(feature, FMEParsableTextUtil.FMEParsableTextDecode(splitResult[0]));
            attributeWrapper.addAttribute(decodedName, type, decodedValue);
            moreAttributes = resultLength == kNumberOfFieldsPlusOne;
            if(moreAttributes) {
                messageAttributes = splitResult[3];
            }
        }
        return attributeWrapper;
    }
    
    private static String getValue(IFMEFeature feature, String rawValue) throws Exception{
        // The raw value must contain a ';' with text after it. Only the text between the first and
        // second ';' is kept.
        String value = rawValue.split(";")[1];
        value = FMEParsableTextUtil.FMEParsableTextDecode(value);
        return checkIfFeatureAttribute(feature, value);
    }

    private static String checkIfFeatureAttribute(IFMEFeature feature, String theString) throws Exception{
        // Strings without "@" are returned unchanged.
        if(theString.contains(kFeatureIdentifier)){
            theString = feature.performFunction(theString);
        }
        return theString;
    }

    private static IFMEFeature SQSAttributeWrapperToIFMEFeature(MessageAttributeWrapper messageAttributes) {
        return null;
    }
    
}
