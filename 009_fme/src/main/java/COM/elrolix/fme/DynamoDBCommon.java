/*
 * Static helpers that turn mapping-file settings into a configured DynamoDB client and convert
 * values between FME features and DynamoDB items. A connection is made by fetching format
 * parameters with getAWSParams, resolving an endpoint from an explicit keyword or a region, and
 * passing both to openConnection, which tries stored-connection keys before a credentials finder
 * and the format parameters. Writing goes from feature to Item through getFeatureAsItem or
 * getFeatureKeyAsItem, which use a name-to-type map to pick a typed setter for each attribute.
 * Reading goes the other way through putJavaObjectOnFeature, whose JSON encoding of sets is the
 * form putAttributeOnItem parses back. No state is held between calls.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to share methods among several DynamoDB classes
 */
@SuppressWarnings("javadoc")
public class DynamoDBCommon {

    /**
     * Missing values and the "<Unused>" placeholder both come back as null, so callers test only
     * for null; any exception from the fetch, including a null result reaching isEmpty, is
     * swallowed and also yields null.
     */
    public static String getKeywordValue(IFMEMappingFile map, IFMELogFile log, String keyword) {
        String value = null;

        try {
            value = map.fetchString(keyword);

            if (value.isEmpty() || value.equals("<Unused>")) {
                value = null;
            }
        } catch (Exception e) {
            // Don't throw this exception, just return null
        }

        return value;
    }

    /**
     * Does the same lookup as getKeywordValue, then decodes the value from FME parsable text
     * through the session; a missing keyword passes null into the decoder.
     */
    public static String getWwjdKeywordValue(IFMEMappingFile map, IFMELogFile log, IFMESession session, String keyword)
            throws Exception {

        String val = DynamoDBCommon.getKeywordValue(map, log, keyword);
        val = session.decodeFromFMEParsableText(val);

        return val;
    }

    /**
     * Credentials are tried in a fixed order: the primary helper's keys, the fallback helper's
     * keys, the credentials finder, and finally the access and secret keys carried in params. The
     * first source that yields credentials wins, and the params step is reached only when the
     * finder throws.
     */
    public static AWSCredentials getAWSCredentials(IFMEMappingFile map, AwsConnectionHelper helper,
            AwsConnectionHelper fallbackHelper, IFMESession fmeSession, FormatConnectionHelper.AWSParameters params)
            throws Exception {
        AWSCredentials creds = getAWSCredentialsFromHelperAndMappingFile(helper, map);

        if (creds == null) {
            creds = getAWSCredentialsFromHelperAndMappingFile(fallbackHelper, map);

            if (creds == null) {
                // Fall back to the credentials finder, then to the format parameters
                try {
                    creds = CredentialsFinder.get();
                } catch (Exception e) {
                    creds = new BasicAWSCredentials(params.accessKey, params.secretKey);
                }
            }
        }

        return creds;
    }

    /**
     * Returns null rather than throwing when the helper cannot process the mapping file or has no
     * key pair, which is what lets getAWSCredentials move on to its next source.
     */
    private static AWSCredentials getAWSCredentialsFromHelperAndMappingFile(AwsConnectionHelper helper,
            IFMEMappingFile map) {
        try {
            helper.process(map);

            if (helper.hasCredentials()) {
                return new BasicAWSCredentials(helper.getAccessKey(), helper.getSecretKey());
            }
        } catch (Exception e) {
            // No access key and secret key was provided
        }

        return null;
    }

    /**
     * Fills a fresh parameter object from the format parameters stored under the DYNAMODB format
     * name; the result feeds both getEndpointFromCredentialsOrMappingFile and openConnection.
     */
    public static FormatConnectionHelper.AWSParameters getAWSParams(IFMEMappingFile map, IFMESession fmeSession)
            throws Exception {
        FormatConnectionHelper.AWSParameters params = new FormatConnectionHelper.AWSParameters();
        FormatConnectionHelper.getAWSCredentialsFromFormatParameters(fmeSession, map, "DYNAMODB", params);

        return params;
    }

    public static AmazonDynamoDBClient getDynamoDBClient(AWSCredentials creds, IFMELogFile log,
            ClientConfiguration config) {
        return new AmazonDynamoDBClient(creds, config);
    }

    /**
     * Builds an authenticated client and points it at the given endpoint; any failure in the
     * credential chain is rewrapped with a user-facing message that keeps the original exception
     * as its cause.
     */
    public static AmazonDynamoDBClient openConnection(IFMEMappingFile map, IFMELogFile log, String endpoint,
            IFMESession fmeSession, FormatConnectionHelper.AWSParameters params) throws Exception {
        // Both helpers read the same stored-connection keyword but look for the key pair under
        // different keyword names, so either naming in the mapping file is accepted.
        AwsConnectionHelper helper = new AwsConnectionHelper(fmeSession, "_AWS_CONNECTION", "_AWS_ACCESS_KEY",
                "_AWS_SECRET");
        AwsConnectionHelper fallbackHelper = new AwsConnectionHelper(fmeSession, "_AWS_CONNECTION", "_ACCESS_KEY_ID",
                "_SECRET_ACCESS_KEY");

        AmazonDynamoDBClient dynamoDBClient = null;
        // Try to get access key and secret key from a stored connection
        AWSCredentials creds;
        try {
            creds = DynamoDBCommon.getAWSCredentials(map, helper, fallbackHelper, fmeSession, params);
        } catch (Exception e) // Couldn't set credentials because there are none in the saved connection or the
                              // mapping file
        {
            // Create a new exception with a better message to return to the user
            throw new Exception(
                    "DynamoDB: No credentials found. Please see the documentation for more details on providing your credentials",
                    e);
        }

        // The client takes its proxy settings from the session's network configuration before the
        // endpoint is set.
        dynamoDBClient = getDynamoDBClient(creds, log, AwsNetworkProxyHelper.getClientConfiguration(fmeSession));

        try {
            log.logMessageString("DynamoDB: Connecting to Endpoint %0".replace("%0", endpoint), 0);
            // A malformed endpoint surfaces here as an IllegalArgumentException, which is
            // rewrapped as a checked Exception that names the region.
            dynamoDBClient.setEndpoint(endpoint);
        } catch (IllegalArgumentException e) {
            throw new Exception("DynamoDB: Error setting the DynamoDB region", e);
        }

        return dynamoDBClient;
    }

    /**
     * An explicit _ENDPOINT keyword overrides everything; otherwise the region is resolved and
     * mapped to the SDK's DynamoDB endpoint for that region.
     */
    public static String getEndpointFromCredentialsOrMappingFile(FormatConnectionHelper.AWSParameters params,
            IFMEMappingFile map, IFMELogFile log) throws Exception {
        String endpoint = DynamoDBCommon.getKeywordValue(map, log, "_ENDPOINT");
        if (null != endpoint) {
            return endpoint;
        }

        String region = DynamoDBCommon.getRegion(params, map, log);

        return DynamoDBCommon.getEndpointFromRegion(region);
    }

    /**
     * Precedence is _AWS_REGION, then _REGION, then the region in params; the chosen value is
     * normalised, so "US_WEST_2" becomes "us-west-2".
     */
    private static String getRegion(FormatConnectionHelper.AWSParameters params, IFMEMappingFile map,
            IFMELogFile log) throws Exception {
        // First we try to look at the _AWS_REGION
        String region = DynamoDBCommon.getKeywordValue(map, log, "_AWS_REGION");
        // Next we try _REGION
        if (null == region) {
            region = DynamoDBCommon.getKeywordValue(map, log, "_REGION");
            // Lastly we try whatever region we got from the format parameters
            if (null == region) {
                region = params.region;
            }
        }

        // Format the region name to the standard format
        region = region.replace('_', '-').toLowerCase();

        return region;
    }

    /**
     * Expects a four-part host name: "dynamodb.us-west-2.amazonaws.com" splits on dots into four
     * pieces and yields "us-west-2"; any other piece count returns the empty string rather than
     * throwing.
     */
    public static String getRegionFromEndpoint(String endpoint) {
        String[] parts = endpoint.split("\\.");
        if (parts.length != 4) {
            return "";
        }

        return parts[1];
    }

    /**
     * Scalars become string or byte-array attributes, with numbers in their toString form, so a
     * BigDecimal may appear in exponent form such as 1E+3. A set is written as a JSON object keyed
     * by the attribute name, such as {"tags":["a","b"]}, with byte arrays hex-encoded, which is
     * the shape putAttributeOnItem reads back for the set types.
     */
    public static void putJavaObjectOnFeature(Map.Entry<String, Object> entry, IFMEFeature feature) throws Exception {
        String name = entry.getKey();
        Object value = entry.getValue();

        if (value instanceof byte[]) {
            feature.setByteArrayAttribute(name, (byte[]) value);
        } else if (value instanceof Number) {
            feature.setStringAttribute(name, value.toString());
        } else if (value instanceof String) {
            feature.setStringAttribute(name, (String) value);
        } else if (value instanceof Set) {
            List<String> valuesArray = new ArrayList<String>();

            Set<?> values = (Set<?>) value;
            for (Object o : values) {
                if (o instanceof byte[]) {
                    valuesArray.add(BinaryUtils.toHex((byte[]) o));
                }
                // If we have no other option we just convert everything else to string
                else {
                    valuesArray.add(o.toString());
                }
            }

            JSONObject response = new JSONObject();
            response.put(name, valuesArray);

            feature.setStringAttribute(name, response.toString());
        } else // If we have no other option we just convert everything else to string
        {
            feature.setStringAttribute(name, value.toString());
        }
    }

    /**
     * Returns true only when a value was actually added to the item. Unknown or unlisted types are
     * logged and skipped, and any exception while reading or parsing the attribute, such as bad
     * JSON or a non-numeric number string, is swallowed as false, so one bad attribute never
     * aborts the whole feature.
     */
    public static boolean putAttributeOnItem(Item item, String key, IFMEFeature feature, Map<String, String> attrTypes,
            Set<String> validTypes, IFMELogFile logFile) throws Exception {
        String type = attrTypes.get(key);

        // Check to make sure we know how to set the type to the value we have, otherwise we ignore it
        if (type == null || !validTypes.contains(type)) {
            // This is an unknown type
            logFile.logMessageString("DynamoDB: Unknown type: " + type, 1);
            return false;
        }

        try {

            // Set types expect the attribute text to be a JSON object holding an array under the
            // attribute's own name, as written by putJavaObjectOnFeature.
            if (type.endsWith("_set")) {
                String attr = feature.getStringAttribute(key);
                JSONObject attrJSON = new JSONObject(attr);
                JSONArray values = attrJSON.getJSONArray(key);

                if (type.equals("string_set")) {
                    Set<String> stringSet = jsonArrayToStringSet(values);
                    // A set whose members were all filtered out is left off the item instead of
                    // being stored empty.
                    if (!stringSet.isEmpty()) {
                        item.withStringSet(key, stringSet);
                        return true;
                    }
                    return false;
                } else if (type.equals("number_set")) {
                    Set<Number> numberSet = jsonArrayToNumberSet(values);
                    if (!numberSet.isEmpty()) {
                        item.withNumberSet(key, numberSet);
                        return true;
                    }
                    return false;
                } else if (type.equals("binary_set")) {
                    // A binary set with no usable members falls through to the final return false.
                    Set<byte[]> binarySet = jsonArrayToBinarySet(values);
                    if (!binarySet.isEmpty()) {
                        item.withBinarySet(key, binarySet);
                        return true;
                    }
                }
            } else if (type.equals("string")) {
                String value = feature.getStringAttribute(key);
                // Make sure we don't insert "" strings
                if (value.length() > 0) {
                    item.withString(key, value);
                    return true;
                }
                return false;
            } else if (type.equals("number")) {
                String value = feature.getStringAttribute(key);
                // Make sure we don't insert "" strings
                if (value.length() > 0) {
                    // BigDecimal keeps the exact decimal text, so "0.10" is stored without binary
                    // rounding.
                    item.withNumber(key, new BigDecimal(value));
                    return true;
                }
                return false;
            } else if (type.equals("binary")) {
                // Binary attributes are copied as they are, with no empty check.
                item.withBinary(key, feature.getByteArrayAttribute(key));
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Only attributes that appear both on the feature and in attrTypes are considered; the item is
     * returned if at least one of them was stored, otherwise null so callers can skip empty items.
     */
    public static Item getFeatureAsItem(IFMEFeature feature, Map<String, String> attrTypes, Set<String> validTypes,
            IFMELogFile log) throws Exception {
        Item item = new Item();

        ArrayList<String> validAttributes = new ArrayList<String>();
        feature.getAllAttributeNames(validAttributes);

        validAttributes.retainAll(attrTypes.keySet());

        boolean putOnItem = false;
        for (String key : validAttributes) {
            // The call sits before the || so it runs for every key; written the other way round,
            // short-circuiting would stop adding attributes after the first success.
            putOnItem = putAttributeOnItem(item, key, feature, attrTypes, validTypes, log) || putOnItem;
        }

        if (putOnItem) {
            return item;
        }

        // We failed to put anything on the item
        return null;
    }

    /**
     * Key schema types S, N and B map to string, number and binary; any other type maps to null,
     * which putAttributeOnItem logs as unknown and skips. The resulting item therefore holds only
     * the feature's key attributes.
     */
    public static Item getFeatureKeyAsItem(IFMEFeature feature, List<AttributeDefinition> keySchema,
            Set<String> validTypes, IFMELogFile log) throws Exception {
        Map<String, String> keyTypes = new HashMap<String, String>();

        for (AttributeDefinition def : keySchema) {
            String type = null;

            if (def.getAttributeType().equals("S")) {
                type = "string";
            } else if (def.getAttributeType().equals("N")) {
                type = "number";
            } else if (def.getAttributeType().equals("B")) {
                type = "binary";
            }

            keyTypes.put(def.getAttributeName(), type);
        }

        return getFeatureAsItem(feature, keyTypes, validTypes, log);
    }

    /**
     * Converts key text into the Java type the document API uses for that scalar type: type "N"
     * with " 42 " gives BigDecimal 42, and type "B" with "0a1b" gives the two bytes 0x0a and 0x1b.
     */
    public static Object AWSKeyAttributeToJavaObject(IFMELogFile log, String attr, String type, String value)
            throws Exception {
        if (type.equals("S")) {
            return value;
        } else if (type.equals("N")) {
            // Numeric key values come back as BigDecimal, so no digits are lost.
            return new BigDecimal(value.trim());
        } else if (type.equals("B")) {
            return BinaryUtils.fromHex(value);
        }

        // Invalid type
        log.logMessageString("DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'".replaceAll("%0",
                attr).replaceAll("%1", type), 2);

        // Unknown types are logged first and then reported by an Exception with no message, so the
        // log entry carries the detail.
        throw new Exception();
    }

    /**
     * Guesses the type of untyped text by trying number, then hex binary, then plain string, so
     * the order decides ambiguous input: "12" becomes the Double 12.0 even though it is also valid
     * hex, while text that parses as neither stays a string.
     */
    public static Object AWSKeyAttributeToJavaObject(String value) {
        Object obj = null;

        // First try to get a number
        obj = AWSAttributeToJavaNumber(value);
        if (obj != null) {
            return obj;
        }

        // Next try to get a byte[]
        obj = AWSAttributeToJavaBinary(value);
        if (obj != null) {
            return obj;
        }

        // Finally let's try to get a string
        return value;
    }

    /**
     * Any parse failure, including null input, returns null instead of throwing, which is the
     * signal AWSKeyAttributeToJavaObject uses to try the next type.
     */
    public static Double AWSAttributeToJavaNumber(String fromStr) {
        try {
            return Double.parseDouble(fromStr);
        } catch (Exception e) {
            // The String could not be parsed as a double
            return null;
        }
    }

    /**
     * Follows the same contract for hex text: a failed decode gives null.
     */
    public static byte[] AWSAttributeToJavaBinary(String fromStr) {
        try {
            return BinaryUtils.fromHex(fromStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the FME type names used in attrTypes to DynamoDB type codes; any other name throws an
     * Exception with no message.
     */
    public static String fmeTypeToDynamoType(String fmeType) throws Exception {
        if (fmeType.equals("string")) {
            return "S";
        } else if (fmeType.equals("number")) {
            return "N";
        } else if (fmeType.equals("binary")) {
            return "B";
        } else if (fmeType.equals("string_set")) {
            return "SS";
        } else if (fmeType.equals("number_set")) {
            return "NS";
        } else if (fmeType.equals("binary_set")) {
            return "BS";
        }

        throw new Exception();
    }

    /**
     * Accepts only the key type codes known to the SDK's ScalarAttributeType enum, so "S" passes
     * while "SS" fails.
     */
    public static boolean isValidKeyType(String val) {
        try {
            ScalarAttributeType.fromValue(val);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Empty strings are dropped, matching the scalar string rule in putAttributeOnItem, and
     * duplicates collapse in the HashSet, so ["a","a",""] yields {"a"}.
     */
    public static Set<String> jsonArrayToStringSet(JSONArray arr) throws Exception {
        Set<String> values = new HashSet<String>();

        int length = arr.length();
        for (int i = 0; i < length; ++i) {
            String value = arr.get(i).toString();
            if (value.length() > 0) {
                values.add(value);
            }
        }

        return values;
    }

    /**
     * Entries that are not valid decimals, including empty strings, are silently dropped;
     * BigDecimal equality includes scale, so "1" and "1.0" stay as two members.
     */
    public static Set<Number> jsonArrayToNumberSet(JSONArray arr) throws Exception {
        Set<Number> values = new HashSet<Number>();

        int length = arr.length();
        for (int i = 0; i < length; ++i) {
            String value = arr.get(i).toString();
            try {
                values.add(new BigDecimal(value));
            } catch (NumberFormatException e) {
            }
        }

        return values;
    }

    /**
     * Each non-empty entry is hex-decoded. Arrays use identity equality, so repeated hex values
     * give separate members rather than collapsing, and a bad hex entry throws, which
     * putAttributeOnItem turns into false.
     */
    public static Set<byte[]> jsonArrayToBinarySet(JSONArray arr) throws Exception {
        Set<byte[]> values = new HashSet<byte[]>();

        int length = arr.length();
        for (int i = 0; i < length; ++i) {
            String value = arr.get(i).toString();
            if (value.length() > 0) {
                values.add(BinaryUtils.fromHex(value));
            }
        }

        return values;
    }

    /**
     * Falls back to the usual DynamoDB host pattern when the SDK does not know the region, so
     * "xx-test-1" gives "dynamodb.xx-test-1.amazonaws.com", a form from which
     * getRegionFromEndpoint can recover the region.
     */
    private static String getEndpointFromRegion(String region) {
        Region reg = RegionUtils.getRegion(region);
        if (reg == null) {
            // We couldn't figure out the endpoint from the region, so we guess what it looks like
            return String.format("dynamodb.%s.amazonaws.com", region);
        }

        return reg.getServiceEndpoint("dynamodb");
    }
};
