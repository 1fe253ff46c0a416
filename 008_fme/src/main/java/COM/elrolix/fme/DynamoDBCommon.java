/*
 * Converts between FME features and DynamoDB items and sets up the DynamoDB client that reads or
 * writes them. Connection setup resolves mapping-file keywords first: credentials come from two
 * keyword helpers, then CredentialsFinder, then format parameters, and the endpoint comes from an
 * explicit keyword or is derived from the normalised region. On read, item values become feature
 * attributes, with sets stored as JSON text keyed by the attribute name. On write,
 * putAttributeOnItem parses that same JSON shape back into DynamoDB sets, so the two directions
 * must keep the same layout. Type names map between FME words ("string", "number_set") and
 * DynamoDB codes ("S", "NS").
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEAttributeProperties;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.util.BinaryUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamoDBCommon {
    /**
     * Returns the keyword's text, or null when the keyword is empty, equals "<Unused>", or
     * fetchString throws for any reason, so callers can treat null as "not set". logFile is not
     * used.
     */
    public static String getKeywordValue(
            IFMEMappingFile mappingFile,
            IFMELogFile logFile,
            String name
    ) {
        String s = null;
        try {
            s = mappingFile.fetchString(name);
            if (s.isEmpty() || s.equals("<Unused>")) {
                s = null;
            }
        } catch (Exception e) { }
        return s;
    }

    public static String getWwjdKeywordValue(
            IFMEMappingFile mappingFile,
            IFMELogFile logFile,
            IFMESession session,
            String name
    ) throws Exception {
        // A missing or unused keyword reaches decodeFromFMEParsableText as null; any exception
        // from the decode goes to the caller.
        String keywordValue = getKeywordValue(mappingFile, logFile, name);
        return session.decodeFromFMEParsableText(keywordValue);
    }

    /**
     * Tries credential sources in a fixed order and stops at the first that yields credentials:
     * firstChoiceHelper, then secondChoiceHelper, then CredentialsFinder.get(). The access and
     * secret keys in parameters are used only when CredentialsFinder throws.
     */
    public static AWSCredentials getAWSCredentials(
            IFMEMappingFile mappingFile,
            AwsConnectionHelper firstChoiceHelper,
            AwsConnectionHelper secondChoiceHelper,
            IFMESession session,
            FormatConnectionHelper.AWSParameters parameters
    ) throws Exception {
        AWSCredentials credentials = null;
        credentials = getAWSCredentialsFromHelperAndMappingFile(firstChoiceHelper, mappingFile);
        if (credentials == null) {
            credentials = getAWSCredentialsFromHelperAndMappingFile(secondChoiceHelper, mappingFile);
        }
        if (credentials == null) {
            try {
                credentials = CredentialsFinder.get();
            } catch (Exception e) {
                credentials = new BasicAWSCredentials(parameters.accessKey, parameters.secretKey);
            }
        }
        return credentials;
    }

    /**
     * Returns null, never throws, when the helper fails or reports no credentials, so
     * getAWSCredentials moves on to the next source.
     */
    private static AWSCredentials getAWSCredentialsFromHelperAndMappingFile(
        AwsConnectionHelper helper,
        IFMEMappingFile mappingFile
    ) {
        try {
            helper.process(mappingFile);
            if (!helper.hasCredentials()) {
                return null;
            }

            return new BasicAWSCredentials(helper.getAccessKey(), helper.getSecretKey());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills a fresh parameter object from the format parameters registered under "DYNAMODB";
     * openConnection and getRegion read its accessKey, secretKey and region.
     */
    public static FormatConnectionHelper.AWSParameters getAWSParams(
        IFMEMappingFile mappingFile,
        IFMESession session
    ) throws Exception {
        FormatConnectionHelper.AWSParameters params = new FormatConnectionHelper.AWSParameters();
        FormatConnectionHelper.getAWSCredentialsFromFormatParameters(session, mappingFile, "DYNAMODB", params);
        return params;
    }

    public static AmazonDynamoDB openConnection(
        IFMEMappingFile mappingFile,
        IFMELogFile logFile,
        String endpoint,
        String region,
        IFMESession session,
        FormatConnectionHelper.AWSParameters params
    ) throws Exception {
        // The two helpers share the connection keyword and differ only in their access-key and
        // secret keyword names; the first is tried before the second.
        AwsConnectionHelper AWS3Helper = new AwsConnectionHelper(session, "_AWS_CONNECTION",
            "_AWS_ACCESS_KEY", "_AWS_SECRET");
        AwsConnectionHelper AWS2Helper = new AwsConnectionHelper(session, "_AWS_CONNECTION",
            "_ACCESS_KEY_ID", "_SECRET_ACCESS_KEY");
        AWSCredentials credentials = null;
        try {
            // Any failure while gathering credentials is rethrown with a message telling the user
            // no credentials were found, with the cause kept.
            credentials = getAWSCredentials(mappingFile, AWS3Helper, AWS2Helper, session, params);
        } catch (Exception e) {
            throw new Exception("DynamoDB: No credentials found. Please see the documentation for more details on providing your credentials", e);
        }

        // Network proxy settings come from the session and the credentials are fixed for the
        // client's lifetime.
        AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard()
            .withClientConfiguration(AwsNetworkProxyHelper.getClientConfiguration(session))
            .withCredentials(new AWSStaticCredentialsProvider(credentials));

        // Regions.fromName rejects unknown region names. An empty region is an error; a name
        // unknown to the SDK is used as given, as getEndpointFromRegion does.
        try {
            logFile.logMessageString(
                "DynamoDB: Connecting to Endpoint %0".replace("%0", endpoint),
                0
            );
            Regions.fromName(region);
        } catch (IllegalArgumentException e) {
            if (region == null || region.isEmpty()) {
                throw new Exception("DynamoDB: Error setting the DynamoDB region", e);
            }
            logFile.logMessageString("DynamoDB: Region '%0' is not known to the SDK, using it as given".replace("%0", region), 1);
        }
        // The region is passed as the signing region together with the endpoint, so an endpoint
        // and a region that disagree are still sent as given.
        builder.withEndpointConfiguration(
            new AwsClientBuilder.EndpointConfiguration(endpoint, region)
        );
        return builder.build();
    }

    /**
     * An explicit _ENDPOINT keyword wins. Otherwise the region is resolved and turned into an
     * endpoint, so an endpoint keyword makes every region keyword irrelevant here.
     */
    public static String getEndpointFromCredentialsOrMappingFile(
        FormatConnectionHelper.AWSParameters params,
        IFMEMappingFile mappingFile,
        IFMELogFile logFile
    ) throws Exception {
        String endpoint = DynamoDBCommon.getKeywordValue(mappingFile, logFile, "_ENDPOINT");
        if (endpoint != null) {
            return endpoint;
        }

        String region = getRegion(params, mappingFile, logFile);
        return getEndpointFromRegion(region);
    }

    public static String getRegion(
        FormatConnectionHelper.AWSParameters params,
        IFMEMappingFile mappingFile,
        IFMELogFile logFile
    ) throws Exception {
        // Region precedence is _AWS_REGION, then _REGION, then the region from the format
        // parameters.
        String region = DynamoDBCommon.getKeywordValue(mappingFile, logFile, "_AWS_REGION");
        if (region == null) {
            region = DynamoDBCommon.getKeywordValue(mappingFile, logFile, "_REGION");
            if (region == null) {
                region = params.region;
            }
        }

        // Normalises names to SDK form, e.g. "US_EAST_1" becomes "us-east-1".
        region = region.replace('_', '-');
        region = region.toLowerCase();
        return region;
    }

    // ListTables answers at most 100 names a call; the rest follow from LastEvaluatedTableName.
    public static List<String> listAllTableNames(AmazonDynamoDB client) {
        List<String> names = new ArrayList<String>();
        ListTablesResult result = null;
        do {
            // The first request has no start name, so listing begins at the first table; each
            // later request starts after the last name returned. The loop ends when a page comes
            // back with no LastEvaluatedTableName.
            result = client.listTables(new ListTablesRequest().withExclusiveStartTableName(
                result == null ? null : result.getLastEvaluatedTableName()));
            names.addAll(result.getTableNames());
        } while (result.getLastEvaluatedTableName() != null);
        return names;
    }

    /**
     * Expects the four-part form "dynamodb.<region>.amazonaws.com", e.g.
     * "dynamodb.us-west-2.amazonaws.com" gives "us-west-2". Any other number of dot-separated
     * parts gives "".
     */
    public static String getRegionFromEndpoint(String endpoint) {
        String[] parts = endpoint.split("\\.");
        if (parts.length != 4) {
            return "";
        }
        return parts[1];
    }

    /**
     * Writes one item value onto the feature. Numbers become their string text, and other
     * unrecognised objects fall back to toString.
     */
    public static void putJavaObjectOnFeature(Map.Entry<String, Object> entry, IFMEFeature feature) throws Exception {
        String name = entry.getKey();
        Object value = entry.getValue();

        if (value instanceof byte[]) {
             feature.setByteArrayAttribute(name, (byte[])value);
        } else if (value instanceof Number) {
            feature.setStringAttribute(name, value.toString());
        } else if (value instanceof String) {
            feature.setStringAttribute(name, (String)value);
        } else if (value instanceof Set<?>) {
            // Set members become strings, with binary members as hex. The set is stored as a JSON
            // object keyed by the attribute name, e.g. a number set {1, 2} named "n" becomes
            // {"n":["1","2"]}, which is the shape putAttributeOnItem reads back.
            List<String> strings = new ArrayList<String>();
            for (Object element : (Set<?>)value) {
                if (element instanceof byte[]) {
                    strings.add(BinaryUtils.toHex((byte[])element));
                } else {
                    strings.add(element.toString());
                }
            }
            
            JSONObject setObject = new JSONObject();
            setObject.put(name, strings);
            feature.setStringAttribute(name, setObject.toString());
        } else if (null == value) {
            // A null value stays a typed null string attribute instead of being dropped, so
            // writers can tell it apart from a missing attribute.
            feature.setAttributeNullWithType(name, IFMEFeature.FME_ATTR_STRING);
        } else {
            feature.setStringAttribute(name, value.toString());
        }
    }

    /**
     * Returns true when the attribute was handled: written, written as null, or missing and
     * skipped on purpose. Returns false when the declared type is absent or not writable, the
     * value is an empty string or empty set, a number does not parse, or any exception is raised.
     */
    private static boolean putAttributeOnItem(
        Item item,
        String name,
        IFMEFeature feature,
        Map<String, String> attributeTypes,
        Set<String> writableTypes,
        DynamoDBLogger dLogger
    ) {
        String type = attributeTypes.get(name);
        if (type == null || !writableTypes.contains(type)) {
            dLogger.logMessageString("DynamoDB: Unknown type: " + type, 1);
            return false;
        }

        // Missing and null are checked before the type-specific branches, so those branches always
        // see a real value.
        FMEAttributeProperties attrProps = feature.getAttributeNullMissingAndType(name);
        if (attrProps.isMissing()) {
            // Just skip
            return true;
        }
        if (attrProps.isNull()) {
            item.withNull(name);
            return true;
        }

        try {
            if (type.endsWith("_set")) {
                String setString = feature.getStringAttribute(name);
                // The stored value must be a JSON object whose member named like the attribute is
                // an array, as putJavaObjectOnFeature produces; anything else throws and is logged
                // by the catch below.
                JSONObject setObj = new JSONObject(setString);
                JSONArray setArr = setObj.getJSONArray(name);
                if (type.equals("string_set")) {
                    Set<String> stringMembers = jsonArrayToStringSet(setArr);
                    if (!stringMembers.isEmpty()) {
                        item.withStringSet(name, stringMembers);
                        return true;
                    } else {
                        dLogger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", name);
                        return false;
                    }
                } else if (type.equals("number_set")) {
                    // Members that fail to parse are dropped one by one, so a set whose every
                    // member is bad ends up empty and the attribute is skipped.
                    Set<Number> numberMembers = jsonArrayToNumberSet(setArr, dLogger, name);
                    if (!numberMembers.isEmpty()) {
                        item.withNumberSet(name, numberMembers);
                        return true;
                    } else {
                        dLogger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", name);
                        return false;
                    }
                } else if (type.equals("binary_set")) {
                    Set<byte[]> binaryMembers = jsonArrayToBinarySet(setArr, dLogger, name);
                    if (!binaryMembers.isEmpty()) {
                        item.withBinarySet(name, binaryMembers);
                        return true;
                    } else {
                        dLogger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", name);
                    }
                }
            } else if (type.equals("string")) {
                String s = feature.getStringAttribute(name);
                // An empty string is not written and counts as not written.
                if (!s.isEmpty()) {
                    item.withString(name, s);
                    return true;
                } else {
                    dLogger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty string attribute: %s", name);
                }
            } else if (type.equals("number")) {
                String s = feature.getStringAttribute(name);
                try {
                    // BigDecimal keeps every digit of the text, e.g. "12345678901234567890.5", and
                    // rejects text such as "abc", which is logged and skipped.
                    BigDecimal num = new BigDecimal(s);
                    item.withNumber(name, num);
                    return true;
                } catch (NumberFormatException e) {
                    dLogger.logLimitedMessage(
                        10,
                        1,
                        "DynamoDB: Unable to convert '%s' to a number, skipping number attribute: %s",
                        s,
                        name
                    );
                }
            } else if (type.equals("binary")) {
                byte[] bytes = feature.getByteArrayAttribute(name);
                item.withBinary(name, bytes);
                return true;
            }
        } catch (Exception e) {
            dLogger.logLimitedMessage(10, 1, "DynamoDB: Unable to write attribute '%s' due to %s", name, e);
        }
        return false;
    }

    /**
     * Builds an item from the feature's attributes that have a declared type. Returns null when no
     * attribute was handled, so callers can skip features with nothing to write.
     */
    public static Item getFeatureAsItem(
        IFMEFeature feature,
        Map<String, String> attributeTypeMap,
        Set<String> writableTypes,
        DynamoDBLogger dLogger
    ) {
        Item item = new Item();
        boolean oneWritten = false;
        ArrayList<String> names = new ArrayList<String>();
        feature.getAllAttributeNames(names);
        // Attributes without an entry in the type map are dropped before the loop, so they are
        // never logged as unknown.
        names.retainAll(attributeTypeMap.keySet());
        for (String name : names) {
            boolean thisWritten = putAttributeOnItem(
                item, name,
                feature,
                attributeTypeMap, writableTypes,
                dLogger
            );
            // Once any attribute reports true the flag stays true; later failures do not clear it.
            if (!oneWritten) {
                oneWritten = thisWritten;
            }
        }
        if (oneWritten) {
            return item;
        } else {
            return null;
        }
    }

    /**
     * Turns the key schema into a type map for getFeatureAsItem, so only the key attributes are
     * written.
     */
    public static Item getFeatureKeyAsItem(
            IFMEFeature feature,
            List<AttributeDefinition> primaryKeyValues,
            Set<String> writableTypes,
            DynamoDBLogger dLogger
    ) {
        Map<String, String> primaryKeyMap = new HashMap<String, String>();
        for (final AttributeDefinition ad : primaryKeyValues) {
            String value = null;
            // Key types other than S, N or B map to null, which putAttributeOnItem logs as an
            // unknown type and does not write.
            if (ad.getAttributeType().equals("S")) {
                value = "string";
            } else if (ad.getAttributeType().equals("N")) {
                value = "number";
            } else if (ad.getAttributeType().equals("B")) {
                value = "binary";
            }
            primaryKeyMap.put(ad.getAttributeName(), value);
        }
        return getFeatureAsItem(feature, primaryKeyMap, writableTypes, dLogger);
    }

    /**
     * Converts key text by its DynamoDB scalar type code. Any other code is logged and raised as
     * an exception with no message.
     */
    public static Object AWSKeyAttributeToJavaObject(
            IFMELogFile logFile,
            String attrName, String attrType, String attribute
    ) throws Exception {
        if (attrType.equals("S")) {
            return attribute;
        } else if (attrType.equals("N")) {
            // Key number text is parsed as a BigDecimal so no digits are lost. Non-numeric text
            // throws NumberFormatException to the caller.
            return new BigDecimal(attribute.trim());
        } else if (attrType.equals("B")) {
            // Binary key text must be hex.
            return BinaryUtils.fromHex(attribute);
        } else {
            logFile.logMessageString(
                "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'"
                    .replaceAll("%0", attrName)
                    .replaceAll("%1", attrType),
                2
            );
            throw new Exception();
        }
    }

    /**
     * Guesses a type from plain text: a value that parses as a double wins, then hex binary, then
     * the text itself. For example "42" becomes 42.0, and "hello" fails both and stays a string.
     */
    public static Object AWSKeyAttributeToJavaObject(String aws) {
        Object converted = AWSAttributeToJavaNumber(aws);
        if (converted == null) {
            converted = AWSAttributeToJavaBinary(aws);
        }
        if (converted == null) {
            /* value will be translated into a string */
            return aws;
        }
        return converted;
    }

    /**
     * Returns null instead of throwing for any text Double.parseDouble rejects.
     */
    public static Double AWSAttributeToJavaNumber(String aws) {
        try {
            return Double.parseDouble(aws);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the text is not usable hex.
     */
    public static byte[] AWSAttributeToJavaBinary(String aws) {
        try {
            return BinaryUtils.fromHex(aws);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the six FME type names to DynamoDB codes, e.g. "number_set" becomes "NS". Any other
     * name throws an exception with no message.
     */
    public static String fmeTypeToDynamoType(String fmeType) throws Exception{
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
        } else {
            throw new Exception();
        }
    }

    /**
     * Only the scalar codes accepted by ScalarAttributeType, "S", "N" and "B", pass; set types
     * such as "SS" are rejected.
     */
    public static boolean isValidKeyType(String type) {
        try {
            ScalarAttributeType.fromValue(type);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Set<String> jsonArrayToStringSet(JSONArray arr) {
        // Members that are equal as strings collapse into one.
        Set<String> set = new HashSet<String>();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            String s = arr.get(i).toString();
            set.add(s);
        }
        return set;
    }

    private static Set<Number> jsonArrayToNumberSet(
        JSONArray arr,
        DynamoDBLogger dLogger,
        String attrName
    ) {
        // BigDecimal equality counts scale, so "1" and "1.0" are both kept as separate members.
        Set<Number> set = new HashSet<Number>();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            String s = arr.get(i).toString();
            try {
                BigDecimal num = new BigDecimal(s);
                set.add(num);
            } catch (NumberFormatException e) {
                dLogger.logLimitedMessage(
                    10,
                    1,
                    "DynamoDB: Unable to convert '%s' to number, excluding from attribute %s",
                    s, attrName
                );
            }
        }
        return set;
    }

    private static Set<byte[]> jsonArrayToBinarySet(
        JSONArray arr,
        DynamoDBLogger dLogger,
        String attrName
    ) {
        // Byte arrays compare by identity, so two members with the same hex text stay as separate
        // entries.
        Set<byte[]> set = new HashSet<byte[]>();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            String s = arr.get(i).toString();
            try {
                byte[] bytes = BinaryUtils.fromHex(s);
                set.add(bytes);
            } catch (Exception e) {
                dLogger.logLimitedMessage(
                    10,
                    1,
                    "DynamoDB: Unable to convert '%s' to binary, excluding from attribute %s",
                    s, attrName
                );
            }
        }
        return set;
    }

    /**
     * A region known to the SDK gives its registered dynamodb endpoint. An unknown one gives the
     * standard four-part name, e.g. "xx-test-1" becomes "dynamodb.xx-test-1.amazonaws.com", which
     * getRegionFromEndpoint maps back to the region.
     */
    private static String getEndpointFromRegion(String region) {
        String endpoint = "";
        Region r = RegionUtils.getRegion(region);
        if (r == null) {
            // unknown region is okay:
            // build the standard endpoint name from it.
            endpoint = String.format("dynamodb.%s.amazonaws.com", region);
        } else {
            endpoint = r.getServiceEndpoint("dynamodb");
        }
        return endpoint;
    }
}
