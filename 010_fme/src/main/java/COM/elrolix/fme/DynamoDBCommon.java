/*
 * Shared static helpers for the DynamoDB reader and writer: they read mapping-file keywords, build
 * an authenticated DynamoDB client, and convert between FME feature attributes and DynamoDB items
 * and values. For a connection, getEndpointFromMappingFile resolves the endpoint text first, and
 * openConnection then takes it together with credentials and proxy settings. Writing goes from
 * getFeatureAsItem or getFeatureKeyAsItem into putAttributeOnItem, which uses the jsonArrayTo*Set
 * helpers for set types. putJavaObjectOnFeature works the other way and stores each set as a JSON
 * object keyed by the attribute name, which is the same shape putAttributeOnItem parses. No state
 * is kept between calls.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.DesktopLogger;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamoDBCommon
{
    /**
     * Returns the keyword's text from the mapping file, or null when the value is the literal
     * "<Unused>", so callers must be ready for null. Any exception inside the try is rethrown as a
     * new exception carrying the not-found message with the keyword in single quotes, and the
     * original exception is not attached.
     */
    public static String
    getKeywordValue(IFMEMappingFile mappingFile, IFMELogFile log, String keyword)
    throws Exception
    {
        String result;
        try
        {
            result = mappingFile.fetchString(keyword);
            if (result.length() == 0)
                throw new Exception(DynamoDBPriv.kMsgMappingKeywordEmpty +
                                    "'" + keyword + "'");
            else if (result.equals("<Unused>"))
                result = null;
        }
        catch(Exception e)
        {
            throw new Exception(DynamoDBPriv.kMsgMappingKeywordNotFound +
                                "'" + keyword + "'");
        }
        return result;
    }

    /**
     * Reads the keyword through getKeywordValue and then lets the session decode it from FME
     * parsable text, so any failure to read the keyword propagates before the decode step.
     */
    public static String
    getWwjdKeywordValue(IFMEMappingFile mappingFile, IFMELogFile log,
                        IFMESession session, String keyword)
    throws Exception
    {
        String value = DynamoDBCommon.getKeywordValue(mappingFile, log, keyword);
        return session.decodeFromFMEParsableText(value);
    }

    /**
     * aws.process must run first because hasCredentials and the key getters read what it extracted
     * from the mapping file. Explicit keys produce BasicAWSCredentials, and otherwise
     * CredentialsFinder.get() supplies the credentials.
     */
    public static AWSCredentials
    getAWSCredentials(IFMEMappingFile mappingFile, AwsConnectionHelper aws)
    throws Exception
    {
    	aws.process(mappingFile);
    	AWSCredentials result;
    	if (aws.hasCredentials())
    		result = new BasicAWSCredentials(aws.getAccessKey(),
    				                         aws.getSecretKey());
    	else
    		result = CredentialsFinder.get();
    	return result;
    }

    public static AmazonDynamoDBClient
    getDynamoDBClient(AWSCredentials awsCredentials, IFMELogFile log, ClientConfiguration clientConfig)
    {
        return new AmazonDynamoDBClient(awsCredentials, clientConfig);
    }

    /**
     * The steps run in this order: credentials, proxy-aware client configuration, client, then
     * endpoint. A credentials failure is rethrown with the no-credentials message and the cause
     * kept. An IllegalArgumentException from setEndpoint is rethrown with the region message.
     */
    public static AmazonDynamoDBClient
    openConnection(IFMEMappingFile mappingFile, IFMELogFile log, String endpoint,
                   IFMESession session, AwsConnectionHelper aws)
    throws Exception
    {
        AmazonDynamoDBClient dynamoDB = null;
        AWSCredentials awsCredentials = null;

        try
        {
            awsCredentials = DynamoDBCommon.getAWSCredentials(mappingFile, aws);
        }
        catch (Exception e)
        {
            throw new Exception(DynamoDBPriv.kMsgNoCredentials, e);
        }

        // The session fills this array with the network proxy property values, and the array is
        // disposed once the client configuration has been built from it.
        IFMEStringArray networkPropertyValues = session.createStringArray();
        session.getProperties("fme_session_prop_network_proxy_settings", networkPropertyValues);
        ClientConfiguration awsClientConfig = AwsNetworkProxyHelper.getClientConfiguration(networkPropertyValues, new DesktopLogger(log, session));
        networkPropertyValues.dispose();

        dynamoDB = DynamoDBCommon.getDynamoDBClient(awsCredentials, log, awsClientConfig);

        try
        {
            String message =
                DynamoDBPriv.kMsgEndpoint.replace("%0", endpoint);
            // The endpoint is logged before it is applied, so the log names it even when
            // setEndpoint then rejects it.
            log.logMessageString(message, 0);
            dynamoDB.setEndpoint(endpoint);
        }
        catch (IllegalArgumentException e)
        {
            throw new Exception(DynamoDBPriv.kMsgErrorSettingRegion, e);
        }

        return dynamoDB;
    }

    /**
     * If the _REGION keyword holds the literal "_ENDPOINT", the _ENDPOINT keyword's value is used
     * verbatim. Otherwise the region name is normalised and resolved through getEndpoint.
     */
    public static String
    getEndpointFromMappingFile(IFMEMappingFile mappingFile, IFMELogFile log)
    throws Exception
    {
        String keyword = DynamoDBCommon.getKeywordValue(mappingFile,
                                       log, DynamoDBPriv.kRegion);
        String endpoint;
        if (keyword.equals(DynamoDBPriv.kEndpoint))
        {
            keyword = DynamoDBCommon.getKeywordValue(mappingFile,
                                     log, DynamoDBPriv.kEndpoint);
            endpoint = keyword;
        }
        else
        {
            // For example, "US_EAST_1" becomes "US-EAST-1" and then "us-east-1", which is the form
            // RegionUtils looks up.
            keyword = keyword.replace('_', '-');
            keyword = keyword.toLowerCase();
            endpoint = getEndpoint(keyword);
        }

        return endpoint;
    }

    /**
     * byte[] values become byte-array attributes. Numbers and strings become string attributes,
     * and any other non-set object uses toString. A set such as {1, 2} on "tags" becomes the
     * string {"tags":["1","2"]}, with byte[] members written as hex and in the set's iteration
     * order.
     */
    public static void
    putJavaObjectOnFeature(Map.Entry<String, Object> attribute,
                           IFMEFeature feature)
    throws Exception
    {
        String name = attribute.getKey();
        Object obj = attribute.getValue();
        if (obj instanceof byte[])
            feature.setByteArrayAttribute(name, (byte[]) obj);
        else if (obj instanceof Number)
            feature.setStringAttribute(name, obj.toString());
        else if (obj instanceof String)
            feature.setStringAttribute(name, (String) obj);
        else if (obj instanceof Set<?>)
        {
            List<String> l = new ArrayList<String>();
            Set<?> set = (Set<?>)obj;
            Iterator<?> i = set.iterator();
            while (i.hasNext())
            {
                Object o = i.next();
                if (o instanceof byte[])
                    l.add(BinaryUtils.toHex((byte[])o));
                else
                    l.add(o.toString());
            }
            JSONObject json = new JSONObject();
            json.put(name, l);
            feature.setStringAttribute(name, json.toString());
        }
        else
            feature.setStringAttribute(name, obj.toString());
    }

    /**
     * Returns true only when a value was actually added to the item. An attribute whose type is
     * missing or unsupported is logged and returns false. Empty strings, empty numbers and empty
     * sets are skipped. Any exception while reading or parsing, such as malformed JSON or a
     * non-numeric number, is swallowed and also yields false.
     */
    public static boolean
    putAttributeOnItem(Item item, String attrib, IFMEFeature feature,
                       Map<String, String> attribTypes, Set<String> supportedTypes,
                       IFMELogFile log)
    throws Exception
    {
        boolean result = false;
        String type = attribTypes.get(attrib);
        if (type == null || !supportedTypes.contains(type))
        {
            log.logMessageString(DynamoDBPriv.kMsgTypeError + type, 1);
            return result;
        }
        try
        {
            String value;
            // The three set type names all end in "_set". Their value must be a JSON object whose
            // array sits under the attribute's own name, which is the form putJavaObjectOnFeature
            // writes.
            if (type.endsWith("_set"))
            {
                value = feature.getStringAttribute(attrib);
                JSONObject json = new JSONObject(value);
                JSONArray array = json.getJSONArray(attrib);
                if (type.equals(DynamoDBPriv.kStringSet))
                {
                    Set<String> values = DynamoDBCommon.jsonArrayToStringSet(array);
                    if (!values.isEmpty())
                    {
                        item.withStringSet(attrib, values);
                        result = true;
                    }
                }
                else if (type.equals(DynamoDBPriv.kNumberSet))
                {
                    Set<Number> values = DynamoDBCommon.jsonArrayToNumberSet(array);
                    if (!values.isEmpty())
                    {
                        item.withNumberSet(attrib, values);
                        result = true;
                    }
                }
                else if (type.equals(DynamoDBPriv.kBinarySet))
                {
                    Set<byte[]> values = DynamoDBCommon.jsonArrayToBinarySet(array);
                    if (!values.isEmpty())
                    {
                        item.withBinarySet(attrib, values);
                        result = true;
                    }
                }
            }
            else if (type.equals(DynamoDBPriv.kString))
            {
                value = feature.getStringAttribute(attrib);
                if (value.length() > 0)
                {
                    item.withString(attrib, value);
                    result = true;
                }
            }
            else if (type.equals(DynamoDBPriv.kNumber))
            {
                value = feature.getStringAttribute(attrib);
                if (value.length() > 0)
                {
                    // BigDecimal keeps the exact text, so "1.50" is stored with its scale rather
                    // than being rounded through a double.
                    item.withNumber(attrib, new BigDecimal(value));
                    result = true;
                }
            }
            else if (type.equals(DynamoDBPriv.kBinary))
            {
                // Unlike the string and number branches, binary values are added without an
                // emptiness check.
                byte[] bytes = feature.getByteArrayAttribute(attrib);
                item.withBinary(attrib, bytes);
                result = true;
            }
        }
        catch (Exception e)
        {
            // Ignore invalid attributes
        }
        return result;
    }

    /**
     * Only attributes present both on the feature and in attribTypes are tried. Returns null when
     * none of them could be put, so callers get either an item with at least one attribute or
     * null.
     */
    public static Item
    getFeatureAsItem(IFMEFeature feature, Map<String, String> attribTypes,
                     Set<String> supportedTypes, IFMELogFile log)
    throws Exception
    {
        Item item = new Item();
        ArrayList<String> attributes = new ArrayList<String>();
        feature.getAllAttributeNames(attributes);
        attributes.retainAll(attribTypes.keySet());
        boolean putSucceeded = false;
        for (String attribute : attributes)
        {
            boolean success = DynamoDBCommon.putAttributeOnItem(
                    item, attribute, feature, attribTypes, supportedTypes, log);
            // The flag latches on the first success while the loop continues, so every attribute
            // is still attempted.
            if (!putSucceeded)
                putSucceeded = success;
        }
        if (putSucceeded)
            return item;
        else
            return null;
    }


    /**
     * Builds a name-to-type map from the key definitions and reuses getFeatureAsItem. A key whose
     * type is not S, N or B maps to null, which putAttributeOnItem logs and skips.
     */
    public static Item
    getFeatureKeyAsItem(IFMEFeature feature, List<AttributeDefinition> keys,
                        Set<String> supportedTypes, IFMELogFile log)
    throws Exception
    {
        Map<String, String> indexTypes = new HashMap<String, String>();
        for (AttributeDefinition attr : keys)
        {
            // Map the scalar DynamoDB key type to the matching FME type
            String type = null;
            if (attr.getAttributeType().equals("S"))
                type = DynamoDBPriv.kString;
            else if (attr.getAttributeType().equals("N"))
                type = DynamoDBPriv.kNumber;
            else if (attr.getAttributeType().equals("B"))
                type = DynamoDBPriv.kBinary;
            indexTypes.put(attr.getAttributeName(), type);
        }
        return getFeatureAsItem(feature, indexTypes, supportedTypes, log);
    }

    /**
     * Converts key text by its DynamoDB scalar code. For example, N with " 42 " is trimmed and
     * gives BigDecimal 42, and B decodes hex. Any other code logs the bad-key message with name
     * and type substituted, then throws an exception with no message.
     */
    public static Object
    AWSKeyAttributeToJavaObject(IFMELogFile log, String name, String type, String value)
    throws Exception
    {
        Object result;
        if (type.equals("S"))
            result = value;
        else if (type.equals("N"))
            result = new BigDecimal(value.trim());
        else if (type.equals("B"))
            result = BinaryUtils.fromHex(value);
        else
        {
            String message =
                DynamoDBPriv.kMsgBadKeyType
                    .replaceAll("%0", name)
                    .replaceAll("%1", type);
            log.logMessageString(message, 2);
            throw new Exception();
        }
        return result;
    }

    /**
     * Tries number first, then hex binary, then leaves the text as a string. Because number wins,
     * "12" becomes the Double 12.0 rather than a one-byte array.
     */
    public static Object
    AWSKeyAttributeToJavaObject(String value)
    {
        Object result = null;
        result = AWSAttributeToJavaNumber(value);
        if (result == null)
            result = AWSAttributeToJavaBinary(value);
        if (result == null)
            result = value;
        return result;
    }

    /**
     * Returns null instead of throwing when the text does not parse. Exponent forms parse, so
     * "1e3" gives 1000.0.
     */
    public static Double
    AWSAttributeToJavaNumber(String value)
    {
        Double result = null;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns null when BinaryUtils cannot decode the text as hex.
     */
    public static byte[]
    AWSAttributeToJavaBinary(String value)
    {
        byte[] result = null;
        try {
            result = BinaryUtils.fromHex(value);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Maps the six FME type names to the DynamoDB codes S, N, B, SS, NS and BS. Any other name
     * throws an exception with no message.
     */
    public static String
    fmeTypeToDynamoType(String type)
    throws Exception
    {
        String result = null;
        if (type.equals(DynamoDBPriv.kString))
            result = "S";
        else if (type.equals(DynamoDBPriv.kNumber))
            result = "N";
        else if (type.equals(DynamoDBPriv.kBinary))
            result = "B";
        else if (type.equals(DynamoDBPriv.kStringSet))
            result = "SS";
        else if (type.equals(DynamoDBPriv.kNumberSet))
            result = "NS";
        else if (type.equals(DynamoDBPriv.kBinarySet))
            result = "BS";
        else
            throw new Exception();
        return result;
    }

    /**
     * Valid means ScalarAttributeType.fromValue accepts the code (S, N or B); the check relies on
     * that method throwing IllegalArgumentException for anything else.
     */
    public static boolean
    isValidKeyType(String type)
    {
        try
        {
            ScalarAttributeType.fromValue(type);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Each element's toString is kept. Empty strings are dropped and repeated values collapse in
     * the HashSet.
     */
    public static Set<String>
    jsonArrayToStringSet(JSONArray array)
    throws Exception
    {
        Set<String> result = new HashSet<String>();
        int length = array.length();
        for (int i = 0; i < length; i++)
        {
            String value = array.get(i).toString();
            if (value.length() > 0)
                result.add(value);
        }
        return result;
    }

    /**
     * Elements that are not numbers are skipped silently. BigDecimal equality includes scale, so
     * "1" and "1.0" both remain in the set.
     */
    public static Set<Number>
    jsonArrayToNumberSet(JSONArray array)
    throws Exception
    {
        Set<Number> result = new HashSet<Number>();
        int length = array.length();
        for (int i = 0; i < length; i++)
        {
            String value = array.get(i).toString();
            try {
                result.add(new BigDecimal(value));
            } catch (NumberFormatException e) {}
        }
        return result;
    }

    /**
     * Empty elements are dropped and the rest are hex-decoded. byte[] uses identity equality in a
     * HashSet, so two equal hex strings give two entries.
     */
    public static Set<byte[]>
    jsonArrayToBinarySet(JSONArray array)
    throws Exception
    {
        Set<byte[]> result = new HashSet<byte[]>();
        int length = array.length();
        for (int i = 0; i < length; i++)
        {
            String value = array.get(i).toString();
            if (value.length() > 0)
                result.add(BinaryUtils.fromHex(value));
        }
        return result;
    }

    /**
     * A region known to the SDK returns its own DynamoDB endpoint. An unknown name such as
     * "xx-test-1" becomes "dynamodb.xx-test-1.amazonaws.com".
     */
    private static String
    getEndpoint(String regionName)
    {
        String endPoint = null;
        Region region = RegionUtils.getRegion(regionName);
        if (region == null)
        {
            // Unknown region: build the endpoint host from the region name
            endPoint = String.format("dynamodb.%s.amazonaws.com", regionName);
        } else
        {
            endPoint = region.getServiceEndpoint("dynamodb");
        }
        return endPoint;
    }
}
