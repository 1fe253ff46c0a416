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

public class GCMFactory implements IFMEFactory, GCMConstants {
	private IFMELogFile logFile_ = null;
	private IFMEFactoryBridge bridge_ = null;
	private IFMESession session_ = null;
	private String apiKey_ = "";
	private String messageContent_ = "";
	private String customJson_ = "";
	private String collapseKey_ = "";
	private String delayWhileIdle_ = "";
	private String packageName_ = "";
	private String dryRun_ = "";
	private String timeToLive_ = "";
	private String data_ = "";
	private String outputAttr_ = "";
	private String outputType_ = "";
	private ArrayList<String> deviceIds_ = null;

	private static final Random kRandom = new Random();

	// Constructor
	GCMFactory(IFMEFactoryBridge bridge) throws Exception {
		bridge_ = bridge;
	}

	@Override
	public void initialize(IFMEMappingFile ifmeMappingFile,
			IFMELogFile ifmeLogFile, IFMECoordSysManager ifmeCoordSysManager,
			IFMESession ifmeSession) throws Exception {

		logFile_ = ifmeLogFile;
		session_ = ifmeSession;

		// These keywords come from the mapping file once. The value keywords below are evaluated
		// per feature in fetchFeatureParameters.
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add("GCM_API_KEY");
		keywords.add("GCM_MESSAGE_CONTENTS");
		keywords.add("GCM_DELAY_WHILE_IDLE");
		keywords.add("GCM_DRY_RUN");
		keywords.add("OUTPUT_TYPE");
		keywords.add("NEW_ATTR");
		bridge_.setKeywords(keywords);

		ArrayList<String> valueKeywords = new ArrayList<String>();
		valueKeywords.add("GCM_CUSTOM_JSON");
		valueKeywords.add("GCM_DEVICE_ID");
		valueKeywords.add("GCM_COLLAPSE_KEY");
		valueKeywords.add("GCM_TIME_TO_LIVE");
		valueKeywords.add("GCM_DATA");
		valueKeywords.add("GCM_PACKAGE_NAME");
		bridge_.setValueKeywords(valueKeywords);

		// The tags passed to outputFeature must appear in this list.
		ArrayList<String> outputTags = new ArrayList<String>();
		outputTags.add("REPLACE");
		outputTags.add("ERROR");
		outputTags.add("UNREGISTERED");
		outputTags.add("INITIATOR");
		bridge_.setOutputTags(outputTags);
	}

	@Override
	public void processClause(ArrayList<String> factoryClause) throws Exception {
		// 0-Keyword 1-Value
		String keyword = factoryClause.get(0);
		switch (keyword) {
		case "GCM_API_KEY":
			verifyClause(factoryClause, 2);
			apiKey_ = factoryClause.get(1);
			break;
		case "GCM_MESSAGE_CONTENTS":
			verifyClause(factoryClause, 2);
			messageContent_ = factoryClause.get(1);
			break;
		case "GCM_DELAY_WHILE_IDLE":
			verifyClause(factoryClause, 2);
			delayWhileIdle_ = factoryClause.get(1);
			break;
		case "GCM_DRY_RUN":
			verifyClause(factoryClause, 2);
			dryRun_ = factoryClause.get(1);
			break;
		case "OUTPUT_TYPE":
			verifyClause(factoryClause, 2);
			outputType_ = factoryClause.get(1);
			break;
		case "NEW_ATTR":
			verifyClause(factoryClause, 2);
			outputAttr_ = factoryClause.get(1);
			break;
		default:
			// An unknown keyword aborts through logError.
			logError(929551, factoryClause.get(1)); // error
			break;
		}
	}

	@Override
	public void process(IFMEFeature feature, String inputTag) throws Exception {
		fetchFeatureParameters(feature);

		// generate a GCM Message as a JSON object, using the current feature
		JSONObject message = generateJson(feature);

		// OUTPUT_ATTRIBUTE only stores the message JSON in outputAttr_. Nothing is sent.
		if (outputType_.equals("OUTPUT_ATTRIBUTE")) {
			if (!deviceIds_.isEmpty()) {
				message.put("registration_ids", new JSONArray(deviceIds_));
			}
			feature.setStringAttribute(outputAttr_, message.toString());

			// output the feature
			bridge_.outputFeature("INITIATOR", feature);
		} else { // send message(s) to GCM and get the response(s)
			List<String> deviceIds = getDeviceList(message);

			// send message(s) to multiple devices if necessary
			JSONArray allResponses;
			// CUSTOM_JSON messages are never split, whatever their recipient count.
			if (!messageContent_.equals("CUSTOM_JSON")
					&& deviceIds.size() > 1000) {
				allResponses = sendMultiMsgs(message, deviceIds);
			} else {
				allResponses = sendMessage(message, deviceIds);
			}

			// store JSON response
			feature.setStringAttribute("_gcm_response", (allResponses
					.length() == 1) ? allResponses.getJSONObject(0).toString()
					: allResponses.toString());

			// output the feature
			bridge_.outputFeature("INITIATOR", feature);
		}
	}

	private JSONArray sendMultiMsgs(JSONObject message, List<String> deviceIds)
			throws Exception {
		int lo = 0, hi = 1000, jump = 1000;
		boolean repeat = true;
		JSONArray allResponses = new JSONArray();

		while (repeat) {
			if (hi >= deviceIds.size()) {
				repeat = false;
				hi = deviceIds.size();
			}
			// Each batch holds at most 1000 IDs. For example, 2500 IDs go out as [0,1000),
			// [1000,2000) and [2000,2500), and the last batch is clipped to the list size.
			List<String> subList = deviceIds.subList(lo, hi);
			// sendMessage writes registration_ids into the shared message for each batch, so every
			// batch overwrites the previous batch's IDs.
			JSONArray response = sendMessage(message, subList);
			for (int i = 0; i < response.length(); i++) {
				allResponses.put(response.getJSONObject(i));
			}
			lo += jump;
			hi += jump;
		}
		return allResponses;
	}

	private List<String> getDeviceList(JSONObject message) throws Exception {
		List<String> deviceIds;

		// Return device IDs found in message, or from DEVICE_ID parameter
		if (messageContent_.equals("CUSTOM_JSON")) {
			JSONArray array = new JSONArray();
			try {
				if (message.has("registration_ids")) {
					array = message.getJSONArray("registration_ids");
				} else { // no devices in message
					// A CUSTOM_JSON message without registration_ids logs a warning at level 1 and
					// continues with an empty device list.
					logFile_.logMessage(929563, 1);
				}
			} catch (JSONException e) {
				logError(929566); // Invalid JSON string
			}
			deviceIds = jsonArrayToList(array);
		} else {
			// With GCM output, an empty device list aborts the run.
			if (deviceIds_.isEmpty() && outputType_.equals("GCM")) {
				logError(929565);
			}
			// sendMessage reassigns only its own list variable, so deviceIds_ itself is not
			// changed while sending.
			deviceIds = new ArrayList<String>(deviceIds_);
		}
		return deviceIds;
	}

	private JSONArray sendMessage(JSONObject message,
			List<String> unsentRegIds) throws Exception {

		// The first retry sleeps 500 to 1499 ms. The base doubles after each retry: 1000, 2000,
		// 4000 and so on.
		int attempt = 0, backOff = 1000;
		boolean tryAgain;
		JSONArray allResponses = new JSONArray();

		// parse and handle GCM response
		do {
			attempt++;
			String response = null;
			int statusCode = 0;

			// make JSON to send and extract GCM JSON response
			if (!messageContent_.equals("CUSTOM_JSON")) {
				// In parameter mode every attempt replaces the recipients with the IDs still
				// unsent. In CUSTOM_JSON mode the user's own array is kept on the first attempt
				// only.
				message.put("registration_ids", unsentRegIds);
			} else if (attempt > 1) {
				// replace array of devices with remaining unsent recipients
				message.remove("registration_ids");
				message.put("registration_ids", unsentRegIds);
			}
			try {
				HttpURLConnection conn = post("https://android.googleapis.com/gcm/send",
						"application/json", message.toString()); // send msg
				statusCode = conn.getResponseCode();

				// handle response code
				switch (statusCode) {
				// logError always throws, so a 400 or 401 ends processing instead of being
				// retried. Any other status leaves response null and counts as a miss.
				case HttpURLConnection.HTTP_OK:
					response = getString(conn.getInputStream());
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					logError(929557);
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					logError(929556);
					break;
				}
			} catch (IOException e) {
				/*
				 * Any IOException leaves the response empty, so the attempt
				 * is treated as missed and retried below.
				 */
			}

			// parse response to retrieve IDs for desired actions (e.g. resend)
			if (response != null) {
				allResponses.put(new JSONObject(response));

				try {
					unsentRegIds = parseResponse(response, unsentRegIds);
				} catch (JSONException e) { // result could not be parsed
					logError(929559, response);
				}
				// A parsed response is retried only if some IDs came back Unavailable, and only
				// while attempt is at most 5. That allows six attempts in all.
				tryAgain = (!unsentRegIds.isEmpty()) && (attempt <= 5);
			} else {
				// GCM missed, resend message
				tryAgain = attempt <= 5;
				// statusCode stays 0 when the IOException happened before any code was read.
				IFMEStringArray array = session_.createStringArray();
				array.append(Integer.toString(statusCode));
				array.append(Integer.toString(attempt));
				logFile_.logMessage(929558, array, 1);
				array.dispose();
			}

			// retry if failed and retry count is not exceeded
			if (tryAgain) {
				// add random value for collision-avoidance
				int sleepTime = backOff / 2 + kRandom.nextInt(backOff);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// restore the interrupted status
					Thread.currentThread().interrupt();
				}
				// The base stops doubling once the next value would reach 500000 ms, so it never
				// goes above 256000.
				if (2 * backOff < 500000) {
					backOff *= 2; // increase backoff exponentially
				}
			}
		} while (tryAgain);

		// if there are still unsent registration IDs, log failure
		if (!unsentRegIds.isEmpty()) {
			// The count of IDs that were still Unavailable after the last attempt goes into the
			// error message.
			logError(929560, Integer.toString(unsentRegIds.size()));
		}

		return allResponses;
	}

	private List<String> jsonArrayToList(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	// returns unsent registration IDs
	private List<String> parseResponse(String response, List<String> idList)
			throws Exception {
		// Entries in results follow the order of idList, so index i in one matches index i in the
		// other.
		JSONObject results = new JSONObject(response);
		int failures = results.getInt("failure");
		int canonicalIds = results.getInt("canonical_ids");
		int success = results.getInt("success");

		IFMEStringArray fmeArray = session_.createStringArray();
		fmeArray.append(Integer.toString(success));
		logFile_.logMessage(929564, fmeArray, 0);
		fmeArray.dispose();

		// When there are no failures and no canonical IDs, nothing needs resending or reporting.
		if (failures == 0 && canonicalIds == 0) {
			return new ArrayList<String>(); // all successful
		} else {
			List<String> unsent = new ArrayList<String>();
			JSONArray array = results.getJSONArray("results");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);

				// A result that has a message_id was delivered. If it also has a registration_id,
				// the device has a new canonical ID.
				if (object.has("message_id")) {
					// if it has registration_id -> send the new registration ID
					// back to the same place
					if (object.has("registration_id")) {
						String newId = object.getString("registration_id");
						String oldId = idList.get(i);
						IFMEFeature newFeature = session_.createFeature();
						newFeature.setStringAttribute("fme_type", "fme_no_geom");
						newFeature.setStringAttribute("_old_id", oldId);
						newFeature.setStringAttribute("_new_id", newId);
						bridge_.outputFeature("REPLACE", newFeature);
					}
				} else // error occurred
				{
					String error = object.getString("error");
					// Only Unavailable is retried. Every other error is reported once on an output
					// tag and then dropped.
					if (error.equals("Unavailable")) {
						// add back to unsent devices so we retry those
						unsent.add(idList.get(i));
					} else if (error.equals("NotRegistered")) {
						// output the unregistered device ID
						IFMEFeature newFeature = session_.createFeature();
						newFeature.setStringAttribute("fme_type", "fme_no_geom");
						newFeature.setStringAttribute("_unregistered_id",
								idList.get(i));
						bridge_.outputFeature("UNREGISTERED", newFeature);
					} else {
						// MissingRegistration, InvalidRegistration,
						// MismatchedRegistration,
						// MessageTooBig, InvalidDataKey, InvalidTtl,
						// MissingCollapseKey
						IFMEFeature newFeature = session_.createFeature();
						newFeature.setStringAttribute("fme_type", "fme_no_geom");
						newFeature.setStringAttribute("_rejected_id",
								idList.get(i));
						newFeature.setStringAttribute("_error_type", error);
						bridge_.outputFeature("ERROR", newFeature);
					}
				}
			}
			return unsent;
		}
	}

	protected HttpURLConnection post(String url, String contentType,
			String body) throws IOException {
		// create HTTP POST request with a JSON body
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// Fixed-length streaming needs the byte count before the write. It is taken from the same
		// bytes that are written.
		conn.setFixedLengthStreamingMode(bytes.length);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		// The API key is sent on every request in this header.
		conn.setRequestProperty("Authorization", "key=" + apiKey_);

		// POST the JSON body
		try (OutputStream out = conn.getOutputStream()) {
			out.write(bytes);
		}
		return conn;
	}

	protected static String getString(InputStream stream) throws IOException {
		// NB: should always be called with a stream from a HTTP OK response
		if (stream == null)
			return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder content = new StringBuilder();
		String newLine;
		do {
			newLine = reader.readLine();
			if (newLine != null)
				content.append(newLine).append('\n');
		} while (newLine != null);
		if (content.length() > 0) {
			// This drops the '\n' added after the last line, so the text matches the body without
			// a trailing newline.
			content.setLength(content.length() - 1);
		}
		return content.toString();
	}

	@Override
	public void abort() throws Exception {
		// do nothing
	}

	@Override
	public void close() throws Exception {
		// do nothing
	}

	// helper method to verify that the parameter is not null or empty/whitespace
	private static boolean isEmpty(String input) {
		// Null or whitespace-only strings count as empty.
		return input == null ? true : input.trim().isEmpty();
	}

	private void verifyClause(ArrayList<String> clause, int size)
			throws Exception {
		// A clause must be exactly the keyword plus its values. For example, size 2 means one
		// value.
		if (clause.size() != size) {
			logError(929550, clause.get(0), Integer.toString(size),
					Integer.toString(clause.size()));
		}
	}

	// attempt to fetch all of the parameters from a feature, set to empty if not found
	private void fetchFeatureParameters(IFMEFeature feature) throws Exception {
		// clear/initialize all parameters
		customJson_ = "";
		// Every feature resets these fields, so values from the previous feature never carry over.
		deviceIds_ = new ArrayList<String>();
		collapseKey_ = "";
		timeToLive_ = "";
		data_ = "";
		packageName_ = "";

		// get information from feature, used only if non-empty
		String customJson = bridge_.getKeywordValue("GCM_CUSTOM_JSON", feature);
		String deviceId = bridge_.getKeywordValue("GCM_DEVICE_ID", feature);
		String collapseKey = bridge_.getKeywordValue("GCM_COLLAPSE_KEY", feature);
		String timeToLive = bridge_.getKeywordValue("GCM_TIME_TO_LIVE", feature);
		String data = bridge_.getKeywordValue("GCM_DATA", feature);
		String packageName = bridge_.getKeywordValue("GCM_PACKAGE_NAME", feature);

		if (!isEmpty(customJson))
			customJson_ = customJson;

		if (!isEmpty(deviceId)) {
			IFMEStringArray deviceIds = session_.createStringArray();
			// The GCM_DEVICE_ID value is the name of a list attribute on the feature, and its
			// elements are the device IDs.
			feature.getListAttribute(deviceId, deviceIds);
			for (int i = 0; i < deviceIds.entries(); i++) {
				deviceIds_.add(deviceIds.getElement(i));
			}
			deviceIds.dispose();
		}

		if (!isEmpty(collapseKey))
			collapseKey_ = collapseKey;

		if (!isEmpty(timeToLive))
			timeToLive_ = timeToLive;

		if (!isEmpty(data))
			data_ = data;

		if (!isEmpty(packageName))
			packageName_ = packageName;
	}

	// method that creates a JSON object containing the GCM message, using the
	// factory parameters and current feature
	private JSONObject generateJson(IFMEFeature feature) throws Exception {

		if (messageContent_.equals("CUSTOM_JSON")) {
			try {
				return new JSONObject(customJson_);
			} catch (JSONException e) {
				logError(929566); // Invalid JSON string
			}
		} else if (messageContent_.equals("PARAMETERS")
				|| outputType_.equals("OUTPUT_ATTRIBUTE")) {
			JSONObject jsonMessage = new JSONObject();

			if (!isEmpty(collapseKey_))
				jsonMessage.put("collapse_key", collapseKey_);

			// Only the exact values TRUE and FALSE are written. Any other value leaves the field
			// out.
			if (!isEmpty(delayWhileIdle_)) {
				if (delayWhileIdle_.equals("FALSE"))
					jsonMessage.put("delay_while_idle", false);
				else if (delayWhileIdle_.equals("TRUE"))
					jsonMessage.put("delay_while_idle", true);
			}

			if (!isEmpty(timeToLive_))
				jsonMessage.put("time_to_live", Integer.parseInt(timeToLive_));

			if (!isEmpty(packageName_))
				jsonMessage.put("restricted_package_name", packageName_);

			if (!isEmpty(dryRun_)) {
				if (dryRun_.equals("TRUE")) {
					jsonMessage.put("dry_run", true);

					// user is attempting to send a message, but it will not reach the device(s)
					// since dry_run is set to true (output to GCM only)
					if (outputType_.equals("GCM")) {
						// This warning is logged at level 1 because the requests are sent but
						// dry_run keeps them from reaching any device.
						logFile_.logMessage(929561, 1);
					}
				} else if (dryRun_.equals("FALSE")) {
					jsonMessage.put("dry_run", false);
				}
			}

			// make a JSON object for the data field if parameter is not empty
			if (!isEmpty(data_)) {
				jsonMessage.put("data", makeDataJson(feature));
			}
			return jsonMessage;
		} else { // messageContent_ is neither CUSTOM_JSON or PARAMETERS
			logError(929552, messageContent_);
		}
		// This is reached only through logError, which always throws.
		return null;
	}

	// makes and returns a JSON object containing the data fields
	private JSONObject makeDataJson(IFMEFeature feature) throws Exception {
		JSONObject data = new JSONObject();
		// The data format is "key}value" pairs separated by '{'. For example, "a}1{b}2" gives
		// {"a":"1","b":"2"}.
		String[] rows = data_.split("\\{");

		for (int i = 0; i < rows.length; i++) {
			String[] pair = rows[i].split("\\}");

			// split drops trailing empty strings, so "a}" gives one part and aborts. An empty
			// value is therefore rejected.
			if (pair.length != 2) {
				// data was improperly entered by user, no '}'
				if (pair.length == 1) {
					logError(929555);
				} else {
					// data was improperly entered by user, extra or missing
					// '}'(s)
					logError(929554, Integer.toString(pair.length));
				}
			} else { // we have a key and a value
				// perform any FME functions the user has written, such as
				// @Substring
				if (pair[0].contains("@"))
					pair[0] = feature.performFunction(pair[0]);

				if (pair[1].contains("@"))
					pair[1] = feature.performFunction(pair[1]);

				// decode the WWJD-encoded key and value
				pair[0] = WWJDParser.wwjdDecode(pair[0]);
				pair[1] = WWJDParser.wwjdDecode(pair[1]);

				data.put(pair[0], pair[1]); // add key-value pair
			}
		}
		return data;
	}

	// logs an error message and aborts with an EmptyException
	private void logError(int msg, String... params) throws EmptyException {
		// The message is logged at severity 2. logError always throws afterwards, so no caller
		// statement after it runs.
		IFMEStringArray array = session_.createStringArray();
		for (int i = 0; i < params.length; i++) {
			array.append(params[i]);
		}
		logFile_.logMessage(msg, array, 2); // 2 indicates error
		array.dispose();
		throw new EmptyException();
	}
}
