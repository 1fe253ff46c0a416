/*
 * Reads mapping-file keywords and turns them into an AWS connection: credentials, region, endpoint
 * and a configured DynamoDB client. It also converts between FME feature attributes and DynamoDB
 * Items. The AWSParameters built by getAWSParams feed getAWSCredentials, getRegion and
 * getEndpointFromCredentialsOrMappingFile as their web-connection fallback. For writing,
 * getFeatureAsItem (or getFeatureKeyAsItem for key attributes only) calls putAttributeOnItem once
 * per attribute, and that method uses the jsonArrayTo*Set helpers for set types. Set values travel
 * on features as JSON objects keyed by the attribute name: putJavaObjectOnFeature writes them and
 * putAttributeOnItem reads them back.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEAttributeProperties;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmewebservices.IFMETokenConnection;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.CredentialsFinder;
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
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.util.BinaryUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// ====================================================================================
// This section is for methods that are used in multiple classes
// ===================================================================================
public class DynamoDBCommon
{
  /**
   * Returns the keyword's value, or null when the value is empty, is the literal "<Unused>", or
   * fetching throws. A null from fetchString also ends as null, because isEmpty then throws inside
   * the try.
   */
  public static String getKeywordValue(IFMEMappingFile mappingFile, IFMELogFile logFile, String keyword) {

    String attrString = null;

    try {
      attrString = mappingFile.fetchString(keyword);
      if (attrString.isEmpty() || attrString.equals("<Unused>"))
      {
        attrString = null;
      }
    }
    catch (Exception e) {
      // Don't do anything, just return null
    }

    return attrString;
  }

  public static String getFMEParsableTextKeywordValue(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session, String keyword) throws Exception
  {
    String attrString = getKeywordValue(mappingFile, logFile, keyword);
    return session.decodeFromFMEParsableText(attrString);
  }

  /**
   * Tries credential sources in order and stops at the first that yields keys: the first helper's
   * keywords, then the second helper's keywords, then CredentialsFinder. The web-connection access
   * and secret keys are used only when CredentialsFinder throws.
   */
  public static AWSCredentials getAWSCredentials(IFMEMappingFile mapFile, AwsConnectionHelper awsKeywordHelper, AwsConnectionHelper genericAwsKeywordHelper, IFMESession session, FormatConnectionHelper.AWSParameters awsParams) throws Exception
  {
    AWSCredentials credentials;

    credentials = getAWSCredentialsFromHelperAndMappingFile(awsKeywordHelper, mapFile);
    if (credentials == null)
    {
      credentials = getAWSCredentialsFromHelperAndMappingFile(genericAwsKeywordHelper, mapFile);
      if (credentials == null)
      {
        try
        {
          credentials = CredentialsFinder.get();
        }
        catch (Exception e)
        { // default to parameters in web connection
          credentials = new BasicAWSCredentials(awsParams.accessKey, awsParams.secretKey);
        }
      }
    }

    return credentials;
  }

  /**
   * Both "no credentials" and any exception during processing give null, so the caller moves on to
   * the next source in either case.
   */
  private static AWSCredentials getAWSCredentialsFromHelperAndMappingFile(AwsConnectionHelper keywordHelper, IFMEMappingFile mapFile) {
    try
      {
        keywordHelper.process(mapFile);
        if (!keywordHelper.hasCredentials()) return null;
        return new BasicAWSCredentials(keywordHelper.getAccessKey(), keywordHelper.getSecretKey());
      }
      catch (Exception e)
      {
        return null;
      }
  }

  /**
   * Fills the parameters from the DYNAMODB format's connection settings. The same object later
   * supplies the last-resort keys and region.
   */
  public static FormatConnectionHelper.AWSParameters getAWSParams(IFMEMappingFile mapFile, IFMESession session) throws Exception {
    FormatConnectionHelper.AWSParameters awsParams = new FormatConnectionHelper.AWSParameters();

    FormatConnectionHelper.getAWSCredentialsFromFormatParameters(session, mapFile, "DYNAMODB", awsParams);

    return awsParams;
  }

  public static AmazonDynamoDB openConnection(IFMEMappingFile mapFile, IFMELogFile logFile, String endpoint, String region, IFMESession session, FormatConnectionHelper.AWSParameters awsParams) throws Exception {
    // Keyword helpers for the format-specific and the generic AWS keywords
    AwsConnectionHelper awsKeywordHelper = new AwsConnectionHelper(session, "_AWS_CONNECTION","_AWS_ACCESS_KEY", "_AWS_SECRET");
    AwsConnectionHelper genericAWSKeywordHelper = new AwsConnectionHelper(session, "_AWS_CONNECTION","_ACCESS_KEY_ID", "_SECRET_ACCESS_KEY");
    AWSCredentials credentials = null;
    try {
      credentials = getAWSCredentials(mapFile, awsKeywordHelper, genericAWSKeywordHelper, session, awsParams);

    } catch (Exception e) {
      // Any failure in the credential chain is rethrown as one exception with a readable message,
      // keeping the cause.
      throw new Exception("DynamoDB: No credentials found. Please see the documentation for more details on providing your credentials", e);
    }

    AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard()
            .withClientConfiguration(AwsNetworkProxyHelper.getClientConfiguration(session))
            .withCredentials(new AWSStaticCredentialsProvider(credentials));

    try {
      logFile.logMessageString("DynamoDB: Connecting to Endpoint %0".replace("%0", endpoint), 0);
      // Called only to validate the name; the returned enum is discarded.
      Regions.fromName(region);
    } catch (IllegalArgumentException e) {  // An empty region is an error; a name unknown to the SDK is used as given
      // Only a null or empty region stops the connection. Any other name the SDK does not know is
      // logged at level 1 and passed on unchanged.
      if (region == null || region.isEmpty()) {
        throw new Exception("DynamoDB: Error setting the DynamoDB region", e);
      }
      logFile.logMessageString("DynamoDB: Region '%0' is not known to the SDK, using it as given".replace("%0", region), 1);
    }
    // The same region string goes into the endpoint configuration, where the SDK uses it as the
    // signing region for requests to the given endpoint.
    builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));

    return builder.build();
  }

  /**
   * Endpoint precedence: the ENDPOINT value of the DYNAMODB web connection, then the _ENDPOINT
   * keyword, and only if both are absent, an endpoint derived from the resolved region.
   */
  public static String getEndpointFromCredentialsOrMappingFile(FormatConnectionHelper.AWSParameters awsParams, IFMESession session, IFMEMappingFile mapFile, IFMELogFile logFile) throws Exception {
    String endpoint;

    // ENDPOINT -- if explicitly provided
    endpoint = getEndpointFromWebServiceParam(session, mapFile);
    if (endpoint != null) return endpoint;
    endpoint = getKeywordValue(mapFile, logFile, "_ENDPOINT");
    if (endpoint != null) return endpoint;
    // no endpoint provided, use region to determine endpoint
    String region = getRegion(awsParams, mapFile, logFile);
    endpoint = getEndpointFromRegion(region);
    return endpoint;
  }

  public static String getRegion(FormatConnectionHelper.AWSParameters awsParams, IFMEMappingFile mapFile, IFMELogFile logFile) throws Exception
  {
    // REGION
    String region = null;

    // Most specific setting wins
    // Try keywords first
    region = getKeywordValue(mapFile, logFile, "_AWS_REGION");
    // The _AWS_REGION keyword wins over _REGION, and either keyword wins over the web connection's
    // region.
    if (region == null) {
      String region2 = getKeywordValue(mapFile, logFile, "_REGION");
      if (region2 != null) region = region2;
    }

    if (region == null) // it wasn't set as a keyword, try the web connection
    {
      region = awsParams.region;
    }
    // Normalises to SDK-style names; for example "US_WEST_2" becomes "us-west-2". If neither
    // keyword is set and awsParams.region is null, this call throws NullPointerException.
    region = region.replace('_', '-');
    region = region.toLowerCase();
    return region;
  }

  public static String getRegionFromEndpoint(String endpoint)
  {
    // "dynamodb.us-west-2.amazonaws.com" splits into four parts and yields "us-west-2". Any other
    // part count, such as a single-part "localhost:8000", yields the empty string.
    String[] a = endpoint.split("\\.");
    if (a.length != 4) return "";
    return a[1];
  }

  public static void putJavaObjectOnFeature(Map.Entry<String, Object> entry, IFMEFeature feature) throws Exception
  {
    String key = entry.getKey();
    Object value = entry.getValue();
    if (value instanceof byte[])
    {
      byte[] b = (byte[]) value;
      feature.setByteArrayAttribute(key, b);
    }
    else if (value instanceof Number)
    {
      // Numbers are stored as their toString text, so a BigDecimal keeps its scale, e.g. "1.50".
      feature.setStringAttribute(key, value.toString());
    }
    else if (value instanceof String)
    {
      feature.setStringAttribute(key, (String)value);
    }
    else if (value instanceof Set)
    {
      // Insert set into attribute as JSON
      List list = new ArrayList<>();
      Iterator i = ((Set)value).iterator();
      while (i.hasNext())
      {
        Object o = i.next();
        if (o instanceof byte[])
        {
          list.add(BinaryUtils.toHex((byte[])o));
        }
        else
        {
          list.add(o.toString());
        }
      }
      JSONObject jo = new JSONObject();
      jo.put(key,list);
      feature.setStringAttribute(key, jo.toString());
    }
    else if (null == value)
    {
      // A null value still gets an attribute, marked null with string type, so it is not treated
      // as missing later.
      feature.setAttributeNullWithType(key, IFMEFeature.FME_ATTR_STRING);
    }
    else // If we don't recognize this type, don't freak out, just write it as a string
    {
        feature.setStringAttribute(key, value.toString());
    }
  }

  /**
   * Returns true when the attribute was written (a value or an explicit null) and also when the
   * feature lacks it. Returns false for an unknown or unsupported type, an empty string or set, an
   * unparsable number, or any exception while converting.
   */
  private static boolean putAttributeOnItem(Item item, String key, IFMEFeature feature, Map<String, String> fmeAttributeTypes, Set<String> supportedTypes, DynamoDBLogger logger)
  {
    String type = fmeAttributeTypes.get(key);

    // The type is null when the key is absent from the map, or when getFeatureKeyAsItem met a key
    // type other than S, N or B.
    if (type == null || !supportedTypes.contains(type))
    {
      logger.logMessageString("DynamoDB: Unknown type: " + type, 1);
      return false;
    }

    FMEAttributeProperties props;
    props = feature.getAttributeNullMissingAndType(key);

    // A missing attribute adds nothing but still counts as success.
    if (props.isMissing())
    {
      return true;
    }
    if (props.isNull())
    {
      item.withNull(key);
      return true;
    }

    try {
      if (type.endsWith("_set")) // Sets are stored as JSON objects keyed by the attribute name
      {
        // Expects the {name:[...]} shape written by putJavaObjectOnFeature. Malformed JSON or a
        // missing name throws, and the catch below logs the error and skips the attribute.
        String jsonString = feature.getStringAttribute(key);
        JSONObject jo = new JSONObject(jsonString);
        JSONArray ja = jo.getJSONArray(key);
        if (type.equals("string_set"))
        {
          Set<String> set = DynamoDBCommon.jsonArrayToStringSet(ja);
          // DynamoDB rejects empty sets, so an empty set is skipped rather than written.
          if (!set.isEmpty())
          {
            item.withStringSet(key, set);
          }
          else
          {
            logger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", key);
            return false;
          }
        }
        else if (type.equals("number_set"))
        {
          // Elements that fail number conversion are dropped inside the helper, so a set with only
          // bad elements arrives here empty and is skipped.
          Set<Number> set = DynamoDBCommon.jsonArrayToNumberSet(ja, logger, key);
          if (!set.isEmpty())
          {
            item.withNumberSet(key, set);
          }
          else
          {
            logger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", key);
            return false;
          }
        }
        else if (type.equals("binary_set"))
        {
          Set<byte []> set = DynamoDBCommon.jsonArrayToBinarySet(ja, logger, key);
          if (!set.isEmpty())
          {
            item.withBinarySet(key, set);
          }
          else
          {
            logger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty set attribute: %s", key);
            return false;
          }
        }
        else
        {
          return false;
        }
      }
      else if (type.equals("string"))
      {
        String value = feature.getStringAttribute(key);
        if (value.isEmpty()) { // Empty strings are not written
          logger.logLimitedMessage(10, 1, "DynamoDB: Skipping empty string attribute: %s", key);
          return false;
        }
        item.withString(key, value);
      }
      else if (type.equals("number"))
      {
        String value = feature.getStringAttribute(key);
        try {
          // BigDecimal keeps the text's exact digits and scale instead of going through double.
          item.withNumber(key, new BigDecimal(value));
        } catch (NumberFormatException e) {
          logger.logLimitedMessage(10, 1, "DynamoDB: Unable to convert '%s' to a number, skipping number attribute: %s", value, key);
          return false;
        }
      }
      else if (type.equals("binary"))
      {
        // The feature's byte-array attribute is written as-is.
        item.withBinary(key, feature.getByteArrayAttribute(key));
      }
      else
      {
        return false;
      }
    } catch (Exception e)
    {
      logger.logLimitedMessage(10, 1, "DynamoDB: Unable to write attribute '%s' due to %s", key, e);
      return false;
    }

    return true;
  }

  // Just add attributes that have correct values and key is one of the attributes that is allowed to be written to this table
  public static Item getFeatureAsItem(IFMEFeature feature, Map<String, String> fmeAttributeTypes, Set<String> supportedTypes, DynamoDBLogger logger) {

    Item item = new Item();
    boolean atLeastOneAttributeGotAdded = false;

    ArrayList<String> allAttributeNames = new ArrayList<>();
    feature.getAllAttributeNames(allAttributeNames);
    // Only names present both on the feature and in the type map are considered, so attributes
    // outside the allowed set are never written.
    allAttributeNames.retainAll(fmeAttributeTypes.keySet()); // Remove attributes not found in fmeAttributeTypes

    Iterator<String> i = allAttributeNames.iterator();
    while (i.hasNext())
    {
      String key = i.next();
      // The call is made before the OR, so every attribute is processed even after one has
      // succeeded.
      boolean thisOneGotAdded = putAttributeOnItem(item, key, feature, fmeAttributeTypes, supportedTypes, logger);
      atLeastOneAttributeGotAdded = atLeastOneAttributeGotAdded || thisOneGotAdded;
    }

    // When no attribute was added, including when no feature attribute matched the map, the result
    // is null rather than an empty Item.
    if (atLeastOneAttributeGotAdded)
    {
      return item;
    }
    else
    { // No attribute was added
      return null;
    }
  }

  // Returns an item containing only attributes that are keys
  public static Item getFeatureKeyAsItem(IFMEFeature feature, List<AttributeDefinition> keyDefinitions, Set<String> supportedTypes, DynamoDBLogger logger) {
    // Builds a type map from the key definitions alone, so the result holds only key attributes. A
    // key type other than S, N or B maps to null, and putAttributeOnItem then rejects it as
    // unknown.
    Map<String, String> fmeAttributeTypes = new HashMap<>();

    // Build attribute-types map
    for (AttributeDefinition a : keyDefinitions)
    {
      String type = null;
      if (a.getAttributeType().equals("S"))
      {
        type = "string";
      }
      else if (a.getAttributeType().equals("N"))
      {
        type = "number";
      }
      else if (a.getAttributeType().equals("B"))
      {
        type = "binary";
      }
      fmeAttributeTypes.put(a.getAttributeName(), type);
    }

    return getFeatureAsItem(feature, fmeAttributeTypes, supportedTypes, logger);
  }

  /**
   * Converts a key value by its declared DynamoDB type. "N" is trimmed before parsing, so " 42 "
   * gives BigDecimal 42. "B" is hex-decoded. Any other type is logged at level 2 and then raises
   * an exception without a message.
   */
  public static Object AWSKeyAttributeToJavaObject(IFMELogFile logFile, String AWSKeyName,  String AWSType, String AWSValue) throws Exception {
    if (AWSType.equals("S"))
    {
      return AWSValue;
    }
    else if (AWSType.equals("N"))
    {
      return new BigDecimal(AWSValue.trim());
    }
    else if (AWSType.equals("B"))
    {
      return BinaryUtils.fromHex(AWSValue);
    }
    else
    {
      logFile.logMessageString(
              "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'"
                      .replaceAll("%0", AWSKeyName)
                      .replaceAll("%1", AWSType),
              2);
      throw new Exception();
    }
  }

  /**
   * Without a type, tries the conversions in order. "12" becomes Double 12.0 before hex is tried,
   * a non-numeric hex string becomes bytes, and text with non-hex characters such as "hello" fails
   * both and stays a String.
   */
  public static Object AWSKeyAttributeToJavaObject(String value)
  {  // Try a number first, then binary, otherwise keep the string
    Object v = null;
    v = AWSAttributeToJavaNumber(value);
    if (v == null) v = AWSAttributeToJavaBinary(value);
    if (v == null) v = value; // Strings are not sniffed
    return v;
  }

  public static Double AWSAttributeToJavaNumber(String value)
  {  // Sniff out numbers
    try
    {
      // The result is a double, so "1e3" gives 1000.0 and a 20-digit integer loses its low digits.
      return Double.parseDouble(value);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] AWSAttributeToJavaBinary(String value)
  {  // Sniff out binary
    try
    {
      return BinaryUtils.fromHex(value);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Maps the six FME type names to DynamoDB type codes. Any other name, including a name in
   * different case, throws an exception without a message.
   */
  public static String fmeTypeToDynamoType(String fmeType) throws Exception {
    if (fmeType.equals("string"))
    {
      return "S";
    }
    else if (fmeType.equals("number"))
    {
      return "N";
    }
    else if (fmeType.equals("binary"))
    {
      return "B";
    }
    else if (fmeType.equals("string_set"))
    {
      return "SS";
    }
    else if (fmeType.equals("number_set"))
    {
      return "NS";
    }
    else if (fmeType.equals("binary_set"))
    {
      return "BS";
    }
    throw new Exception();  // Unknown type
  }

  public static boolean isValidKeyType(String AWSKeyType)
  {
    try
    {
      // Accepts only names from the SDK's scalar attribute type enum; any other value makes
      // fromValue throw, which gives false.
      ScalarAttributeType.fromValue(AWSKeyType);
      return true;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  private static Set<String> jsonArrayToStringSet(JSONArray ja)
  {
    // Every element is stored as its toString text, and duplicates collapse into one entry.
    Set<String> hashSet = new HashSet<String>();
    final int len = ja.length();
    for (int i = 0; i < len; i++)
    {
      hashSet.add(ja.get(i).toString());
    }
    return hashSet;
  }

  private static Set<Number> jsonArrayToNumberSet(JSONArray ja, DynamoDBLogger logger, String key)
  {
    Set<Number> hashSet = new HashSet<Number>();
    final int len = ja.length();
    for (int i = 0; i < len; i++)
    {
      String value = ja.get(i).toString();
      try
      {
        // BigDecimal equality includes scale, so "1.0" and "1.00" both stay in the set as separate
        // elements.
        hashSet.add(new BigDecimal(value));
      }
      catch (NumberFormatException e)
      {
        logger.logLimitedMessage(10, 1, "DynamoDB: Unable to convert '%s' to number, excluding from attribute %s", value, key);
      }

    }
    return hashSet;
  }

  private static Set<byte []> jsonArrayToBinarySet(JSONArray ja, DynamoDBLogger logger, String key)
  {
    // Byte arrays compare by identity, so two elements with the same hex each stay in the set.
    Set<byte []> hashSet = new HashSet<byte []>();
    final int len = ja.length();
    for (int i = 0; i < len; i++)
    {
      String value = ja.get(i).toString();
      try
      {
        hashSet.add(BinaryUtils.fromHex(value));
      }
      catch (Exception e)
      {
        logger.logLimitedMessage(10, 1, "DynamoDB: Unable to convert '%s' to binary, excluding from attribute %s", value, key);
      }
    }
    return hashSet;
  }

  private static String getEndpointFromRegion(String region) {

    // RegionUtils returns null for a region name absent from the SDK's region metadata.
    com.amazonaws.regions.Region fancyRegion = RegionUtils.getRegion(region);
    if (fancyRegion == null)
    {// Region unknown to the SDK, build the endpoint from the usual pattern
      region = String.format("dynamodb.%s.amazonaws.com", region);
      return region;
    }

    return fancyRegion.getServiceEndpoint("dynamodb");
  }

  // Returns null if not set
  private static String getEndpointFromWebServiceParam(IFMESession session, IFMEMappingFile fmeMappingFile) throws Exception {
    // Returns null when no DYNAMODB connection is configured; otherwise the connection must be an
    // IFMETokenConnection for the cast to hold.
    IFMETokenConnection dynamoConnection = (IFMETokenConnection) FormatConnectionHelper.getConnectionFromFormatParameters(
            session,
            fmeMappingFile,
            "DYNAMODB"
    );

    if (dynamoConnection == null) {
      return null;
    }

    String webEndpoint = dynamoConnection.getKeyValues().get("ENDPOINT");

    // An empty ENDPOINT counts as unset, so the caller falls back to the keyword or the region.
    if (webEndpoint == null || webEndpoint.isEmpty()) {
      return null;
    } else {
      return webEndpoint;
    }
  }
}
