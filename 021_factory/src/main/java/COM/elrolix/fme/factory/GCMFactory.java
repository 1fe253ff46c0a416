package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.utility.WWJDParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the Google Cloud Messaging (GCM) Java Factory.
 */
public class GCMFactory 
implements IFMEFactory, GCMConstants
{	
	private IFMELogFile logFile_ = null;				//< Log file from Workbench
	private IFMEFactoryBridge bridge_ = null;			//< Used for interfacing with the IFMEFactory C++ factory
	private IFMESession session_ = null;				//< Current session == Workbench
	
	private String apiKey_ = "";						//< Google API Key
	private String messageContent_ = "";				//< Sending parameters or custom JSON
	private String customJson_ = "";					//< Manually written raw JSON
	private String collapseKey_ = "";					//< The type of message that is sent
	private String delayWhileIdle_ = "";				//< Store the message on Google servers when the device is not reachable
	private String packageName_ = "";					//< The destination device's package name (must also be on the device)
	private String dryRun_ = "";						//< Tells the server to not actually send the message, but return errors if any
	private String timeToLive_ = "";					//< The amount of time to store the message on Google's servers before it calls it off
	private String data_ = "";							//< The parameters (key-value pairs) of this message
	private String outputAttr_ = "";					//< The name of the attribute to output to in OUTPUT_ATTRIBUTE mode
	private String outputType_ = "";					//< Chosen output type (GCM or OUTPUT_ATTRIBUTE)
	/**
	 * This list is rebuilt for every feature, so IDs never carry over from one feature to the
	 * next.
	 */
	private ArrayList<String> deviceIds_ = null;		//< List of device IDs that is accumulated during feature processing
	
	// Random jitter for the retry back-off
	private static final Random kRandom = new Random();
	
	// Required constructor
	GCMFactory(IFMEFactoryBridge bridge) throws Exception
	{ bridge_ = bridge; }
	
	// Registers the keywords and output tags of this factory
	public void initialize(IFMEMappingFile ifmeMappingFile, IFMELogFile ifmeLogFile,
			IFMECoordSysManager ifmeCoordSysManager, IFMESession ifmeSession)
					throws Exception
	{
		logFile_ = ifmeLogFile;
		session_ = ifmeSession;
		
		// These six keywords arrive once each through processClause, which handles exactly these.
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add(kKeyAPIKey);
		keywords.add(kKeyMessageContents);
		keywords.add(kKeyDelayWhileIdle);
		keywords.add(kKeyDryRun);
		keywords.add(kKeyOutputType);
		keywords.add(kKeyOutputAttr);
		bridge_.setKeywords(keywords);
		
		// Value keywords are not handled in processClause. They are evaluated against each feature
		// in fetchFeatureParameters.
		ArrayList<String> valueKeywords = new ArrayList<String>();
		valueKeywords.add(kKeyCustomJson);
		valueKeywords.add(kKeyDeviceId);
		valueKeywords.add(kKeyCollapseKey);
		valueKeywords.add(kKeyTimeToLive);
		valueKeywords.add(kKeyData);
		valueKeywords.add(kKeyPackageName);
		bridge_.setValueKeywords(valueKeywords);	
		
		// These are the only tags this factory outputs under.
		ArrayList<String> outputTags = new ArrayList<String>();
		outputTags.add(kTagReplace);
		outputTags.add(kTagError);
		outputTags.add(kTagUnregistered);
		outputTags.add(kTagInitiator);
		bridge_.setOutputTags(outputTags);
	}
	
	// Called every time a new factory clause is read in
	public void processClause(ArrayList<String> factoryClause) throws Exception
	{
		String keyword = factoryClause.get(0);
		switch (keyword) 
		{
		case kKeyAPIKey:
			// Each clause is the keyword followed by exactly one value.
			verifyClause(factoryClause, 2);
			apiKey_ = factoryClause.get(1);
			break;
		case kKeyMessageContents:
			verifyClause(factoryClause, 2);
			messageContent_ = factoryClause.get(1);
			break;
		case kKeyDelayWhileIdle:
			verifyClause(factoryClause, 2);
			delayWhileIdle_ = factoryClause.get(1);
			break;
		case kKeyDryRun:
			verifyClause(factoryClause, 2);
			dryRun_ = factoryClause.get(1);
			break;
		case kKeyOutputType:
			verifyClause(factoryClause, 2);
			outputType_ = factoryClause.get(1);
			break;
		case kKeyOutputAttr:
			verifyClause(factoryClause, 2);
			outputAttr_ = factoryClause.get(1);
			break;
		default:
			logError(kMsgUnknownObjectType, factoryClause.get(1));
			break;
		}
	}
		
	// Called for every feature that comes in
	public void process(IFMEFeature feature, String inputTag) throws Exception
	{		
		// Gather all the feature parameters
		fetchFeatureParameters(feature);
		// Generate the outgoing message
		JSONObject message = generateJson(feature);
		
		JSONArray allResponses;
		// In attribute mode nothing is posted. The JSON is stored on the feature, and
		// registration_ids is added only when IDs were found.
		if (outputType_.equals(kValOutputAttr))
		{
			if (!deviceIds_.isEmpty())
				message.put(kGcmRegistrationIds, new JSONArray(deviceIds_));
			feature.setStringAttribute(outputAttr_, message.toString());
			bridge_.outputFeature(kTagInitiator, feature);
		}
		else
		{
			// Custom JSON is always posted as one request, whatever its ID count. A single
			// response is stored as its object rather than as a one-element array.
			List<String> deviceIds = getDeviceList(message);
			// Send in separate requests when there are too many device IDs for one
			if (messageContent_.equals(kValCustomJson) || deviceIds.size() <= kGcmMaxRegistrationIDs)
				allResponses = sendMessage(message, deviceIds);
			else
				allResponses = sendMultiMsgs(message, deviceIds);
			
			// Output!
			feature.setStringAttribute(kAttrGcmResponse, (allResponses.length() == 1) ?
					allResponses.getJSONObject(0).toString() : allResponses.toString());
			bridge_.outputFeature(kTagInitiator, feature);
		}
	}
	
	// Entry point for sendMessage in the event that there are (possibly) more than 1000 and
	// thus this has to send the list in separate requests.
	private JSONArray sendMultiMsgs(JSONObject message, List<String> deviceIds) throws Exception
	{
		// Windows are [lo, hi) of kGcmMaxRegistrationIDs each, clipped at the end. For example,
		// 2000 IDs give [0,1000) and [1000,2000), and responses are concatenated in that order.
		int lo = 0;
		int hi = kGcmMaxRegistrationIDs;
		int jump = kGcmMaxRegistrationIDs;
		JSONArray allResponses = new JSONArray();
		boolean repeat = true;
		while (repeat)
		{
			if (hi >= deviceIds.size())
			{
				repeat = false;
				hi = deviceIds.size();
			}
			List<String> subList = deviceIds.subList(lo, hi);
			JSONArray response = sendMessage(message, subList);
			for (int i = 0; i < response.length(); i++)
				allResponses.put(response.getJSONObject(i));
			lo += jump;
			hi += jump;
		}
		return allResponses;
	}
	
	// Gets the list of destination device IDs from either the feature in custom JSON
	// or the list accumulated throughout this plugin's processing
	private List<String> getDeviceList(JSONObject message) throws Exception
	{
		// In custom JSON mode the IDs come from the message itself. A message without
		// registration_ids only logs a warning and yields an empty list.
		if (messageContent_.equals(kValCustomJson))
		{
			JSONArray array = new JSONArray();
			try
			{
				if (message.has(kGcmRegistrationIds))
					array = message.getJSONArray(kGcmRegistrationIds);
				else
					logFile_.logMessage(kMsgNoDeviceId, 1);
			}
			catch (JSONException e)
			{ logError(kMsgMalformedCustomJson); }
			return jsonArrayToList(array);
		}
		else if (deviceIds_.isEmpty() && outputType_.equals(kValOutputGcm))
			logError(kMsgEmptyDeviceId);
		// A copy is returned, so deviceIds_ is not touched by sending. An empty list aborts only
		// in GCM output mode.
		return new ArrayList<String>(deviceIds_);
	}
	
	// Sends the actual message to Google servers and parses the response.
	// This method also retries, with exponential back-off, requests that did not succeed.
	private JSONArray sendMessage(JSONObject message, List<String> unsentRegIds)
			throws Exception
	{
		int attempt = 0;
		int backOff = kGcmInitialBackoff;
		boolean tryAgain;
		JSONArray allResponses = new JSONArray();
		do
		{
			attempt++;
			String response = null;
			// Parameter messages get the current ID list on every attempt. Custom JSON keeps its
			// own registration_ids on the first attempt; later attempts replace them with the IDs
			// still unsent.
			if (!messageContent_.equals(kValCustomJson))
				message.put(kGcmRegistrationIds, unsentRegIds);
			else
			{
				if (attempt > 1)
				{
					message.remove(kGcmRegistrationIds);
					message.put(kGcmRegistrationIds, unsentRegIds);	
				}
			}
			
			// Send the message
			int statusCode = 0;
			try
			{
				// A null response means the post failed, either with a non-200 status or an
				// IOException, and the request is retried.
				HttpURLConnection conn = post(System.getProperty("fme.gcm.endpoint", kGcmEndpoint), kGcmContentType, message.toString());
				statusCode = conn.getResponseCode();
				switch (statusCode)
				{
				case kGcmStatusSuccess:
					response = getString(conn.getInputStream());
					break;
				case kGcmStatusMalformedJson:
					logError(kMsgMalformedJson);
				case kGcmStatusInvalidAPIKey:
					logError(kMsgInvalidAPIKey);
					break;
				default:
					// Leave lower in this method (control doesn't flow out)
					break;
				}
			}
			catch (IOException e) {}
			
			// Parse the response
			if (response != null)
			{
				// Put in JSONArray of all responses, valid or not
				allResponses.put(new JSONObject(response));
				// Just in case the parsing goes wrong
				try
				{
					// Only IDs reported Unavailable come back, so each retry goes to fewer
					// devices. Retrying stops when none remain or after kGcmRetries retries.
					unsentRegIds = parseResponse(response, unsentRegIds);
				}
				catch (JSONException e)
				{ logError(kMsgMalformedGcmResponse, response); }
				// Drop a hint to resend the response if there are devices unavailable 
				tryAgain = !unsentRegIds.isEmpty() && attempt <= kGcmRetries;
			}
			else
			{
				// Try again (if there are any retries left)
				tryAgain = attempt <= kGcmRetries;
				// This logs the status (0 after an IOException) and the attempt number.
				IFMEStringArray array = session_.createStringArray();
				array.append(Integer.toString(statusCode));
				array.append(Integer.toString(attempt));
				logFile_.logMessage(kMsgRetryingPost, array, 1);
				array.dispose();
			}
			// Exponential back-off
			if (tryAgain)
			{
				// For example, with backOff 4000 the wait is 2000 to 5999 ms.
				int sleepTime = backOff / 2 + kRandom.nextInt(backOff);
				try
				{
                    // An interrupt cuts the wait short, but the flag is restored so callers can
                    // still see it.
                    Thread.sleep(sleepTime);
				}
                catch (InterruptedException e)
                { Thread.currentThread().interrupt(); }
                if (2 * backOff < kGcmMaxBackoffDelay)
                    backOff *= 2;
			}
		} 
		while (tryAgain);
		
		// IDs still unsent after the last attempt abort processing, with their count logged.
		if (!unsentRegIds.isEmpty())
			logError(kMsgFailedToSendMsg, Integer.toString(unsentRegIds.size()));
		
		return allResponses;
	}
	
	// Convert a JSONArray to an ArrayList<String> because there are more
	// methods available for use with the latter.
	private List<String> jsonArrayToList(JSONArray array) throws JSONException
	{
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getString(i));
		return list;
	}
	
	// Parses the JSON that was returned from Google servers. Checks (in order of successive checks)
	// whether there were any failures, canonical IDs, or results that could not be understood.
	// Each of these cases is handled slightly differently.
	private List<String> parseResponse(String response, List<String> idList) throws Exception
	{
		// Entry i of results answers the ID at position i of idList, so idList must be exactly the
		// list that was posted.
		JSONObject results = new JSONObject(response);
		
		int failures = results.getInt(kResFailure);
		int canonicalIds = results.getInt(kResCannonical);
		int success = results.getInt(kResSuccess);
		
		// Log the number of success messages
		IFMEStringArray fmeArray = session_.createStringArray();
		fmeArray.append(Integer.toString(success));
		logFile_.logMessage(kMsgSuccessfullySent, fmeArray, 0);
		fmeArray.dispose();
		
		// With no failures and no canonical IDs, nothing needs resending or reporting.
		if (failures == 0 && canonicalIds == 0)
			return new ArrayList<String>();
		
		List<String> unsent = new ArrayList<String>();
		
		JSONArray array = results.getJSONArray(kResResults);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			if (object.has(kResMessageId)) // Success
			{
				if (object.has(kResRegistrationId)) // Message sent to a different ID than from what was originally sent
				{
					// Output feature with old and new registration IDs that is tagged with "Replace"
					String newId = object.getString(kResRegistrationId);
					String oldId = idList.get(i);
					IFMEFeature newFeature = session_.createFeature();
					newFeature.setStringAttribute("fme_type", "fme_no_geom");
					newFeature.setStringAttribute(kAttrOldId, oldId);
					newFeature.setStringAttribute(kAttrNewId, newId);
					bridge_.outputFeature(kTagReplace, newFeature);
				}
			}
			else // Something went wrong
			{
				// An entry without message_id must carry error, or getString throws.
				String error = object.getString(kResError);
				if (error.equals(kErrorUnavailable)) // Resend message to this ID later
					unsent.add(idList.get(i));
				else if (error.equals(kErrorNotRegistered)) // No longer using this ID
				{
					IFMEFeature newFeature = session_.createFeature();
					newFeature.setStringAttribute("fme_type", "fme_no_geom");
					newFeature.setStringAttribute(kAttrUnregisteredId, idList.get(i));
					bridge_.outputFeature(kTagUnregistered, newFeature);
				}
				else // Theres a problem with the registration ID or parameter
				{
					IFMEFeature newFeature = session_.createFeature();
					newFeature.setStringAttribute("fme_type", "fme_no_geom");
					newFeature.setStringAttribute(kAttrRejectedId, idList.get(i));
					newFeature.setStringAttribute(kAttrErrorType, error);
					bridge_.outputFeature(kTagError, newFeature);
				}
			}
		}
		
		return unsent;
	}
	
	// Sends a HTTP POST to a given URL. Returns the HTTP connection.
	protected HttpURLConnection post(String url, String contentType, String body)
			throws IOException
	{
		// Fixed-length streaming needs the encoded byte count, not the character count, so the
		// length is taken from these bytes.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setFixedLengthStreamingMode(bytes.length);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		conn.setRequestProperty("Authorization", "key=" + apiKey_);
		try (OutputStream out = conn.getOutputStream())
		{ out.write(bytes); }
		return conn;
	}
	
	// Converts a InputStream into a String
	protected static String getString(InputStream stream) throws IOException
	{
		// A missing stream reads as empty. The newline appended after the last line is removed, so
		// lines "a" and "b" give "a\nb".
		if (stream == null)
			return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder content = new StringBuilder();
		String newLine;
		do
		{
			newLine = reader.readLine();
			if (newLine != null)
				content.append(newLine).append('\n');
		}
		while (newLine != null);
		if (content.length() > 0)
			content.setLength(content.length() - 1);
		return content.toString();
	}
	
	// Basic interface methods required
	public void abort() throws Exception {}
	public void close() throws Exception {}
		
	private static boolean isEmpty(String input)
	{
		if (input == null)
			return true;
		else
			return input.trim().isEmpty();
	}

	private void verifyClause(ArrayList<String> clause, int size) throws Exception
	{
		// A wrong clause size logs the expected and actual counts and aborts.
		if(clause.size() != size)
			logError(kMsgFactoryClauseValues, clause.get(0), Integer.toString(size),
					Integer.toString(clause.size()));
	}	
	
	private void fetchFeatureParameters(IFMEFeature feature)
			throws Exception
	{
		// These are reset first so that a parameter left empty on this feature does not reuse the
		// previous feature's value.
		customJson_ = "";
		deviceIds_ = new ArrayList<String>();
		collapseKey_ = "";
		timeToLive_ = "";
		data_ = "";
		packageName_ = "";
		
		// Get all the feature parameters (not templated if a table attribute)
		String customJson = bridge_.getKeywordValue(kKeyCustomJson, feature);
		String deviceId = bridge_.getKeywordValue(kKeyDeviceId, feature);
		String collapseKey = bridge_.getKeywordValue(kKeyCollapseKey, feature);
		String timeToLive = bridge_.getKeywordValue(kKeyTimeToLive, feature);
		String data = bridge_.getKeywordValue(kKeyData, feature);
		String packageName = bridge_.getKeywordValue(kKeyPackageName, feature);
	
		// Custom JSON
		if (!isEmpty(customJson))
			customJson_ = customJson;
		
		// Device ID
		if (!isEmpty(deviceId))
		{
			// The device ID keyword names a list attribute, and every element becomes one ID.
			IFMEStringArray deviceIds = session_.createStringArray();
			feature.getListAttribute(deviceId, deviceIds);
			for (int i = 0; i < deviceIds.entries(); i++)
				deviceIds_.add(deviceIds.getElement(i));
			deviceIds.dispose();
		}
		
		// Collapse key
		if (!isEmpty(collapseKey))
			collapseKey_ = collapseKey;
		if (!isEmpty(timeToLive))
			timeToLive_ = timeToLive;
		if (!isEmpty(data))
			data_ = data;
		if (!isEmpty(packageName))
			packageName_ = packageName;
	}
	
	private JSONObject generateJson(IFMEFeature feature) throws Exception
	{
		// Custom JSON wins. Any other content setting still builds from parameters when the output
		// is an attribute.
		if (messageContent_.equals(kValCustomJson))
		{
			try
			{ return new JSONObject(customJson_); }
            catch(JSONException e)
			{
            	logError(kMsgMalformedCustomJson);
            	return null;
			}
		}
		else if (messageContent_.equals(kValParameters) || outputType_.equals(kValOutputAttr))
		{
			JSONObject jsonMessage = new JSONObject();
			if (!isEmpty(collapseKey_))
				jsonMessage.put(kGcmCollapseKey, collapseKey_);
			if (!isEmpty(delayWhileIdle_))
			{
				if (delayWhileIdle_.equals(kValFalse))
					jsonMessage.put(kGcmDelayWhileIdle, kFalse);
				else if (delayWhileIdle_.equals(kValTrue))
					jsonMessage.put(kGcmDelayWhileIdle, kTrue);
			}
			// Integer.parseInt throws NumberFormatException on a non-integer time to live.
			if (!isEmpty(timeToLive_))
				jsonMessage.put(kGcmTimeToLive, Integer.parseInt(timeToLive_));
			if (!isEmpty(packageName_))
				jsonMessage.put(kGcmPackageName, packageName_);
			// A dry run in GCM mode also logs a warning.
			if (!isEmpty(dryRun_))
			{
				if (dryRun_.equals(kValTrue))
				{
					jsonMessage.put(kGcmDryRun, kTrue);
					if (outputType_.equals(kValOutputGcm))
						logFile_.logMessage(kMsgDryRunTrue, 1);
				}
				else if (dryRun_.equals(kValFalse))
					jsonMessage.put(kGcmDryRun, kFalse);
			}
			if (!isEmpty(data_))
				jsonMessage.put(kGcmData, makeDataJson(feature));
			return jsonMessage;
		}
		else
		{
			logError(kMsgUnknownUseCustomJson, messageContent_);
			return null;
		}
	}
	
	private JSONObject makeDataJson(IFMEFeature feature) throws Exception
	{
		JSONObject data = new JSONObject();
		// For example, "title}Hi{body}Text" gives {"title":"Hi","body":"Text"}.
		String[] rows = data_.split(kRowDelim);
		for (int i = 0; i < rows.length; i++)
		{
			String[] pair = rows[i].split(kColDelim);
			
			// A row without exactly one key and one value aborts. This includes the empty row from
			// a leading "{", and "k}", where split drops the trailing empty value.
			if (pair.length != 2)
			{
				if (pair.length == 1)
					logError(kMsgOnlyOneTableValue);
				else
					logError(kMsgTooManyTableValues, Integer.toString(pair.length));
			}
			else
			{
				// Parts containing "@" are evaluated against the feature before both parts are
				// decoded.
				if (pair[0].contains("@")) 
		            pair[0] = feature.performFunction(pair[0]);
		        if (pair[1].contains("@")) 
		            pair[1] = feature.performFunction(pair[1]);
		        // A repeated key overwrites the earlier value.
		        data.put(WWJDParser.wwjdDecode(pair[0]), WWJDParser.wwjdDecode(pair[1]));
			}
		}	
		return data;
	}	
	
	/**
	 * This logs at severity 2 and always throws EmptyException, so no call to it returns normally.
	 */
	private void logError(int msg, String... params)
			throws EmptyException
	{
		IFMEStringArray array = session_.createStringArray();
		for (int i = 0; i < params.length; i++)
			array.append(params[i]);
		logFile_.logMessage(msg, array, 2);
		array.dispose();
		throw new EmptyException();
	}
}
