/*
 * Reads rows from Google BigQuery into FME features, one row per read call. open turns reader
 * keywords and DEF lines into per-type query options, gets an OAuth credential from a stored
 * refresh token and builds the Bigquery service. setConstraints can instead replace the type list
 * with a filtered table set, a key-matching join query or a custom SQL statement. read walks
 * inputFeatureTypes_ from the front, starting one query job per type, paging its results through
 * cachedResults_, and dropping the type once its last page is drained. readSchema consumes the
 * same list, so schema and data reading share it.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.Joiner;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BigQueryReader implements IFMEReader {

	private Bigquery bigQuery_ = null;
	private List<String> inputFeatureTypes_ = new ArrayList<String>();
	private Map<String, FeatureTypeOptions> featureTypeOptions_ = new HashMap<String, FeatureTypeOptions>();
	/**
	 * Rows of the current result page not yet turned into features. Null means no job has run for
	 * the head type; empty with a non-null pageToken_ means another page must be fetched.
	 */
	private List<TableRow> cachedResults_ = null;
	/**
	 * Schema of the current page, used to map each TableRow onto a feature; renamed to the
	 * requested attribute names when the type has a schema.
	 */
	private TableSchema currSchema_ = null;
	private String customSQL_ = "";
	private boolean executeCustomSQL_ = false;
	private boolean allProjectNames_ = false;
	private boolean allTableNames_ = false;
	/**
	 * Set by setConstraints so that open keeps the constraint-built type list instead of
	 * rebuilding it from keywords and DEF lines.
	 */
	private boolean setConstraintsSet_ = false;
	/**
	 * True until the query job for the head type has been started; later pages of the same job
	 * reuse queryResults_ instead of starting a new one.
	 */
	private boolean firstFeature_ = true;
	private String refreshToken_ = "";
	private String clientID_ = "YOUR_CLIENT_ID.apps.googleusercontent.com";
	private String clientSecret_ = "";
	/**
	 * Token for the next page of the current job's results; null once the last page has been
	 * fetched.
	 */
	private String pageToken_ = null;
	private String billingProjectId_ = "";
	private Bigquery.Jobs.GetQueryResults queryResults_ = null;

	private final IFMELogFile logFile_;
	private final IFMEMappingFile mappingFile_;
	private final IFMESession session_;

	/**
	 * Created with the reader and shut down in close, after which the reader cannot issue
	 * requests.
	 */
	private HttpTransport httpTransport_ = new NetHttpTransport();
	private JsonFactory jsonFactory_ = new JacksonFactory();

	/**
	 * Per-type query settings, stored in featureTypeOptions_ under the feature type name. When no
	 * DEF line overrides them, the defaults apply: cached results on, large results off,
	 * WRITE_EMPTY, no destination table and an empty schema.
	 */
	private final class FeatureTypeOptions {
		public boolean useCachedResults() {
			return useCachedResults;
		}

		public void setUseCachedResults(boolean useCachedResults) {
			this.useCachedResults = useCachedResults;
		}

		public boolean allowLargeResults() {
			return allowLargeResults;
		}

		public void setAllowLargeResults(boolean allowLargeResults) {
			this.allowLargeResults = allowLargeResults;
		}

		public String getWhereClause() {
			return whereClause;
		}

		public void setWhereClause(String sql) {
			whereClause = sql;
		}

		public LinkedHashMap<String, String> getSchema() {
			return schema;
		}

		/**
		 * Copies into a LinkedHashMap so the key order is fixed from here on. The same key order
		 * drives both the SELECT list and the renaming of result columns, which keeps the two
		 * aligned.
		 */
		public void setSchema(Map<String, String> attrs) {
			schema = new LinkedHashMap<String, String>(attrs);
		}

		public String getWriteDisposition() {
			return writeDisposition;
		}

		public void setWriteDisposition(String disposition) {
			writeDisposition = disposition;
		}

		public String getDestinationTableId() {
			return destinationTableId;
		}

		public void setDestinationTableId(String tableId) {
			destinationTableId = tableId;
		}

		private String whereClause = "";
		private boolean useCachedResults = true;
		private boolean allowLargeResults = false;
		private String writeDisposition = "WRITE_EMPTY";
		private String destinationTableId = "";
		private LinkedHashMap<String, String> schema = new LinkedHashMap<String, String>();
	};

	public BigQueryReader(IFMEMappingFile mappingfile, IFMELogFile logfile,
			IFMESession session) {
		mappingFile_ = mappingfile;
		logFile_ = logfile;
		session_ = session;
	}

	/**
	 * Keywords are fetched first because the refresh token and the ALL flags come from them. The
	 * credential is refreshed here, so a bad token fails in open and not on the first read.
	 */
	public void open(ArrayList<String> featureTypes) throws Exception {
		fetchKeywords(featureTypes);

		String encryptedSecret = BigQueryPriv.kFMEEncryptedClientSecret;
		clientSecret_ = BigQueryCommon.decrypt(encryptedSecret);

		GoogleClientSecrets clientSecrets = BigQueryCommon
				.createClientSecrets(clientID_, clientSecret_);

		TokenResponse tokenResponse = new TokenResponse();
		tokenResponse.setRefreshToken(refreshToken_);
		GoogleCredential credential = BigQueryCommon
				.createCredentialWithRefreshToken(httpTransport_, jsonFactory_,
						clientSecrets, tokenResponse);

		credential.refreshToken();

		bigQuery_ = BigQueryCommon.buildService(httpTransport_, jsonFactory_,
				credential);

		if (!setConstraintsSet_) {
			inputFeatureTypes_ = fetchFeatureTypes(featureTypes);
			// No named types and no listing mode leaves the reader with nothing to read.
			if (inputFeatureTypes_.size() == 0 && !allTableNames_ && !allProjectNames_)
				return;

			// Project IDs are appended after any DEF-line types, while the table-name list
			// replaces them; readSchemaHelper returns these names without a table lookup.
			if (allProjectNames_) {
				ProjectList projects = BigQueryCommon.listProjects(bigQuery_);
				for (ProjectList.Projects cur : BigQueryCommon
						.emptyIfNull(projects.getProjects())) {
					String projId = cur.getProjectReference().getProjectId();
					inputFeatureTypes_.add(projId);
				}
			} else if (allTableNames_) {
				inputFeatureTypes_ = BigQueryCommon.getTableNames(BigQueryCommon
						.listAllTables(bigQuery_));
			}
		}
	}

	/**
	 * featureTypes is read as name/value pairs starting at index 1, or at index 2 when the first
	 * two entries are equal. For example, ["R","R","RETRIEVE_ALL_TABLE_NAMES","yes"] starts at 2
	 * and sets allTableNames_.
	 */
	public void fetchKeywords(ArrayList<String> featureTypes) throws Exception {
		if (featureTypes.size() > 1) {
			// Skip the leading entry pair when the first name is repeated
			int index = 1;
			if (featureTypes.get(0).equals(featureTypes.get(1)))
				index = 2;

			// The bound size()-1 guarantees a value after each name, so a trailing unpaired name
			// is ignored.
			while (index < featureTypes.size() - 1) {
				if (featureTypes.get(index).equals("RETRIEVE_ALL_TABLE_NAMES")
						&& featureTypes.get(index + 1).equalsIgnoreCase("YES")) {
					allTableNames_ = true;
				} else if (featureTypes.get(index).equals(
						"RETRIEVE_ALL_PROJECT_NAMES")
						&& featureTypes.get(index + 1).equals("YES")) {
					allProjectNames_ = true;
				}

				index = index + 2;
			}
		}

		// Any exception from this lookup propagates out of open.
		refreshToken_ = BigQueryCommon.getKeywordValue(mappingFile_,
				"_REFRESH_TOKEN");

		// A missing billing keyword is caught and logged, leaving billingProjectId_ empty;
		// readHelper then runs each job in the project parsed from its own table name.
		if (!allProjectNames_ && !allTableNames_) {
			try {
				billingProjectId_ = BigQueryCommon.getKeywordValue(
						mappingFile_, "_BILLING_PROJECT");
				logFile_.logMessageString(
						"Google BigQuery: Using billing project %0".replaceAll(
								"%0", billingProjectId_),
						0);
			} catch (Exception e) {
				logFile_.logMessageString(
						"Google BigQuery: No billing project specified. Using project ID associated with each feature type as the billing project",
						0);
			}
		}
	}

	/**
	 * Collects type names from "+ID" or "IDs" pairs, in the same pair layout as fetchKeywords, and
	 * from DEF lines. The HashSet drops duplicates, so the returned order need not match the
	 * input. A DEF line replaces any options already made for the same name by an ID pair.
	 */
	public List<String> fetchFeatureTypes(ArrayList<String> featureTypes)
			throws Exception {
		Set<String> types = new HashSet<String>();

		if (featureTypes.size() > 1) {
			// Skip the leading entry pair when the first name is repeated
			int index = 1;
			if (featureTypes.get(0).equals(featureTypes.get(1)))
				index = 2;

			while (index < featureTypes.size() - 1) {
				if (featureTypes.get(index).equals("+ID")
						|| featureTypes.get(index).equals("IDs")) {
					String typeName = featureTypes.get(index + 1);
					types.add(typeName);

					FeatureTypeOptions ftOpts = new FeatureTypeOptions();
					featureTypeOptions_.put(typeName, ftOpts);
				}

				index = index + 2;
			}
		}

		Iterator iter1 = mappingFile_.fetchDefLines();
		while (iter1.hasNext()) {
			ArrayList defLine = (ArrayList) iter1.next();
			// Element 1 of a DEF line is the type name; key/value pairs follow from element 2.
			String typeName = (String) defLine.get(1);

			types.add(typeName);

			FeatureTypeOptions ftOpts = new FeatureTypeOptions();
			featureTypeOptions_.put(typeName, ftOpts);

			Map<String, String> attrMap = new HashMap<String, String>();
			// j < size()-1 stops before an unpaired trailing key.
			for (int j = 2; j < defLine.size() - 1; j = j + 2) {
				String key = (String) defLine.get(j);
				String value = (String) defLine.get(j + 1);

				if (key.equalsIgnoreCase("googlebigquery_type")
						|| key.equalsIgnoreCase("ENABLE_DESTINATION_TABLE")) {
					continue;
				} else if (key
						.equalsIgnoreCase("googlebigquery_sql_where_clause")) {
					// An empty value keeps the default "", so readHelper adds no WHERE clause.
					if (value.length() > 0) {
						String sql = session_
								.decodeFromFMEParsableText(value);

						sql = BigQueryCommon.stripWhere(sql);
						ftOpts.setWhereClause(sql);
					}
				} else if (key
						.equalsIgnoreCase("googlebigquery_use_cached_results")) {
					boolean useCached = value.equalsIgnoreCase("YES");
					ftOpts.setUseCachedResults(useCached);
				} else if (key
						.equalsIgnoreCase("googlebigquery_allow_large_results")) {
					boolean allowLarge = value.equalsIgnoreCase("YES");
					ftOpts.setAllowLargeResults(allowLarge);
				} else if (key
						.equalsIgnoreCase("googlebigquery_write_preference")) {
					// The value is checked without regard to case but stored exactly as given.
					if (!value.equalsIgnoreCase("WRITE_APPEND")
							&& !value.equalsIgnoreCase("WRITE_EMPTY")
							&& !value.equalsIgnoreCase("WRITE_TRUNCATE")) {
						throw new Exception(
								"Google BigQuery: Invalid write preference '%0'. Must be one of {WRITE_EMPTY, WRITE_APPEND, WRITE_TRUNCATE}"
										.replaceAll("%0", value));
					}

					ftOpts.setWriteDisposition(value);
				} else if (key
						.equalsIgnoreCase("googlebigquery_destination_table")) {
					ftOpts.setDestinationTableId(value);
				} else
					attrMap.put(key, value);
			}

			ftOpts.setSchema(attrMap);
		}

		return new ArrayList<String>(types);
	}

	public void abort() throws Exception {
		close();
	}

	/**
	 * After the first call httpTransport_ is null, so a second close or abort skips the shutdown.
	 */
	public void close() throws Exception {
		if (httpTransport_ != null)
			httpTransport_.shutdown();

		httpTransport_ = null;
		jsonFactory_ = null;
		bigQuery_ = null;
	}

	public int id() {
		return 0;
	}

	/**
	 * readHelper either fills and returns the given feature or returns null. The finally block
	 * disposes the feature whenever it is not returned, including on an exception, so the caller
	 * owns only a returned feature.
	 */
	public IFMEFeature read(IFMEFeature feature) throws Exception {
		IFMEFeature res = null;

		try {
			res = readHelper(feature);
		} finally {
			if (res != feature)
				feature.dispose();
		}

		return res;
	}

	/**
	 * Each pass serves the head type. It returns after placing one row, or drops an exhausted head
	 * type and moves on, returning null once the list is empty. A page is fetched when no job has
	 * run yet, or when the page is used up but a page token remains.
	 */
	public IFMEFeature readHelper(IFMEFeature feature) throws Exception {
		while (inputFeatureTypes_.size() > 0) {
			String featureType = inputFeatureTypes_.get(0);
			if (cachedResults_ == null
					|| (cachedResults_.isEmpty() && pageToken_ != null)) {
				FeatureTypeOptions options = featureTypeOptions_
						.get(featureType);
				// Converts the first dot to the colon of the legacy "project:dataset.table" form,
				// e.g. "p.d.t" becomes "p:d.t".
				if (!featureType.contains(":"))
					featureType = featureType.replaceFirst("\\.", ":");

				String jobProjectId = null;
				// Custom SQL has no table name to take a project from, so a billing project is
				// required.
				if (executeCustomSQL_) {
					if (billingProjectId_.equals(""))
						throw new Exception(
								"Google BigQuery: No billing project specified. A billing project must be specified when executing custom queries");

					jobProjectId = billingProjectId_;
				} else {
					// Element 0 of parseTableId is the table's project, which runs the job when no
					// billing project is set.
					jobProjectId = billingProjectId_.equals("") ? BigQueryCommon
							.parseTableId(featureType)[0] : billingProjectId_;
				}

				if (firstFeature_) {
					String sql = "";
					if (executeCustomSQL_) {
						sql = customSQL_;
						logFile_.logMessageString(
								"Google BigQuery: Executing custom SQL: %0"
										.replace("%0", sql),
								0);
					} else {
						String selectClause = "";
						if (options.getSchema().isEmpty())
							selectClause = "*";
						else
							selectClause = Joiner.on(',').join(
									options.getSchema().keySet());

						sql = "SELECT " + selectClause + " FROM [" + featureType
								+ "]";

						// An fme_where attribute on the incoming feature overrides the DEF-line
						// clause; if it is present but empty, no WHERE clause is added at all.
						if (feature.attributeExists("fme_where")) {
							String where = feature
									.getStringAttribute("fme_where");
							if (where.length() > 0) {
								where = BigQueryCommon.stripWhere(where);
								sql = sql + " WHERE " + where;
							}
						} else if (!options.getWhereClause().equals(""))
							sql = sql + " WHERE " + options.getWhereClause();
					}

					logFile_.logMessageString(
							"Google BigQuery: Executing read SQL: %0"
									.replace("%0", sql),
							0);

					try {
						JobReference jobRef = BigQueryCommon.startQuery(
								bigQuery_, jobProjectId, sql,
								options.useCachedResults(),
								options.allowLargeResults(),
								options.getWriteDisposition(),
								options.getDestinationTableId());
						queryResults_ = bigQuery_.jobs().getQueryResults(
								jobProjectId, jobRef.getJobId());
					} catch (IOException e) {
						throw new Exception(
								"Google BigQuery: Unable to run query: %0"
										.replace("%0", sql), e);
					}
				}

				// On the first page pageToken_ is null, so the request starts at the first page.
				if (pageToken_ != null)
					queryResults_.setPageToken(pageToken_);

				GetQueryResultsResponse queryResponse = null;
				try {
					queryResponse = queryResults_.execute();
					// If the job is still running, waits for it, then executes the same request
					// once more.
					if (!queryResponse.getJobComplete()) {
						BigQueryCommon.waitForJob(bigQuery_, jobProjectId,
								queryResults_.getJobId());
						queryResponse = queryResults_.execute();
					}

					// When specific attributes were requested, result columns are renamed to those
					// names in schema order.
					if (options != null && !options.getSchema().isEmpty())
						currSchema_ = BigQueryCommon
								.renameSchemaElements(queryResponse.getSchema(),
										new ArrayList<String>(options
												.getSchema().keySet()));
					else
						currSchema_ = queryResponse.getSchema();

					// A null token marks this as the last page.
					pageToken_ = queryResponse.getPageToken();
					cachedResults_ = BigQueryCommon.emptyIfNull(queryResponse
							.getRows());
				} catch (IOException e) {
					String msg = "Google BigQuery: Error retrieving query results from job '%0' executed on table %1. Provider error: %2"
							.replaceAll("%0", featureType)
							.replaceAll("%1", queryResults_.getJobId())
							.replaceAll("%2", e.getMessage());
					throw new Exception(msg, e);
				}
			}

			// Cleared before the row is placed, so the next call for the same type goes straight
			// to paging and does not start a new job.
			firstFeature_ = false;
			boolean featureReady = false;
			if (!cachedResults_.isEmpty()) {
				BigQueryCommon.putRowOnFeature(cachedResults_.remove(0),
						currSchema_, feature);
				feature.setFeatureType(featureType);

				feature.setStringAttribute("googlebigquery_type",
						"googlebigquery_none");
				featureReady = true;
			}

			// The type is finished when the page is empty and no token remains. Resetting the
			// state lets the next type start a fresh job. A result with no rows removes the type
			// without returning a feature, and the loop continues.
			if (cachedResults_.isEmpty() && pageToken_ == null) {
				inputFeatureTypes_.remove(0);
				currSchema_ = null;
				cachedResults_ = null;
				pageToken_ = null;
				firstFeature_ = true;
			}

			if (featureReady)
				return feature;
		}

		return null;
	}

	/**
	 * Follows the same disposal rule as read.
	 */
	public IFMEFeature readSchema(IFMEFeature feature) throws Exception {
		IFMEFeature res = null;
		try {
			res = readSchemaHelper(feature);
		} finally {
			if (res != feature)
				feature.dispose();
		}

		return res;
	}

	/**
	 * Each call removes one type and returns a feature describing it; returns null when the list
	 * is empty.
	 */
	public IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception {
		if (inputFeatureTypes_.size() == 0)
			return null;

		String typeName = inputFeatureTypes_.remove(0);
		// In listing modes the names are only returned, since project IDs cannot be parsed as
		// table IDs.
		if (!allProjectNames_ && !allTableNames_) {
			String[] ids = BigQueryCommon.parseTableId(typeName);
			String projectId = ids[0];
			String datasetId = ids[1];
			String tableId = ids[2];

			Table table = bigQuery_.tables().get(projectId, datasetId, tableId)
					.execute();
			BigQueryCommon.putFieldsOnFeature(table.getSchema().getFields(),
					feature);

			feature.setStringAttribute("fme_geometry{0}",
					"googlebigquery_none");
		}

		feature.setFeatureType(typeName);

		return feature;
	}

	public boolean spatialEnabled() throws Exception {
		return true;
	}

	/**
	 * Fills values with flat name/value pairs. For example, "fme_execute_sql" gives
	 * ["fme_execute_sql","fme_sql_statement"], and "*" gives every group. An unknown name leaves
	 * values empty and returns false.
	 */
	public boolean getProperties(String nameWanted, ArrayList<String> values)
			throws Exception {
		values.clear();
		boolean setsNameWanted = false;

		if (nameWanted.equals("fme_search_type") ||
			nameWanted.equals("*")) {
			values.add("fme_search_type");
			values.add("fme_all_features");

			values.add("fme_search_type");
			values.add("fme_db_join");

			values.add("fme_search_type");
			values.add("fme_execute_sql");
			setsNameWanted = true;
		}
		
		if (nameWanted.equals("fme_all_features") || nameWanted.equals("*")) {
			values.add("fme_all_features");
			values.add("fme_feature_type");

			values.add("fme_all_features");
			values.add("fme_where");

			values.add("fme_all_features");
			values.add("fme_attribute_list");
			setsNameWanted = true;
		}

		if (nameWanted.equals("fme_execute_sql") || nameWanted.equals("*")) {
			values.add("fme_execute_sql");
			values.add("fme_sql_statement");
			setsNameWanted = true;
		}

		if (nameWanted.equals("fme_db_join") || nameWanted.equals("*")) {
			values.add("fme_db_join");
			values.add("fme_feature_type");

			values.add("fme_db_join");
			values.add("fme_select_columns");

			values.add("fme_db_join");
			values.add("fme_key_columns");

			values.add("fme_db_join");
			values.add("fme_key_values");
			setsNameWanted = true;
		}

		return setsNameWanted;
	}

	/**
	 * Clears the type list and options but not the paging fields (cachedResults_, pageToken_,
	 * firstFeature_).
	 */
	public void resetConstraints() throws Exception {
		setConstraintsSet_ = false;
		customSQL_ = "";
		executeCustomSQL_ = false;
		inputFeatureTypes_.clear();
		featureTypeOptions_.clear();
	}

	/**
	 * Always resets first, so each call replaces the previous constraint. setConstraintsSet_ stays
	 * true even for an unsupported search type; that leaves the list empty, and a later open will
	 * not rebuild it.
	 */
	public void setConstraints(IFMEFeature feature) throws Exception {
		String searchType = feature.getStringAttribute("fme_search_type");

		resetConstraints();
		setConstraintsSet_ = true;

		// Every listed type gets its own options, each with the same where clause and attribute
		// list.
		if (searchType.equals("fme_all_features")) {
			List featureTypes = feature.getListAttribute("fme_feature_type");
			inputFeatureTypes_.clear();

			for (int i = 0; i < featureTypes.size(); i++) {
				String typeName = (String) featureTypes.get(i);

				inputFeatureTypes_.add(typeName);

				FeatureTypeOptions options = new FeatureTypeOptions();
				if (feature.attributeExists("fme_where")) {
					String where = feature
							.getStringAttribute("fme_where");
					if (where.length() > 0) {
						where = BigQueryCommon.stripWhere(where);
						options.setWhereClause(where);
					}
				}

				List attributes = feature.getListAttribute("fme_attribute_list");
				Map<String, String> schema = new HashMap<String, String>();
				// Attribute names become schema keys with empty values; only the keys are used,
				// for the SELECT list and for renaming.
				for (int j = 0; j < attributes.size(); j++)
					schema.put((String) attributes.get(j), "");

				options.setSchema(schema);

				featureTypeOptions_.put(typeName, options);
			}
		} else if (searchType.equals("fme_db_join")) {
			String typeName = feature.getStringAttribute("fme_feature_type{0}");
			if (!typeName.contains(":"))
				typeName = typeName.replaceFirst("\\.", ":");

			inputFeatureTypes_.add(typeName);
			FeatureTypeOptions options = new FeatureTypeOptions();

			// Builds the full query. For example, columns [a,b], keys [k] and values [x] on
			// "p:d.t" give SELECT a,b FROM [p:d.t] WHERE k = 'x'.
			String query = "SELECT ";
			Map<String, String> schema = new HashMap<String, String>();
			try {
				List columns = feature.getListAttribute("fme_select_columns");
				if (columns.size() == 0)
					query = query + "*";
				else
					for (int i = 0; i < columns.size(); i++) {
						if (i > 0)
							query = query + ",";

						query = query + (String) columns.get(i);
						schema.put((String) columns.get(i), "");
					}
			} finally {
				// Registers the options under typeName even if reading the column list throws.
				featureTypeOptions_.put(typeName, options);
			}

			query = query + " FROM [" + typeName + "] WHERE ";

			List keyCols = feature.getListAttribute("fme_key_columns");
			List keyVals = feature.getListAttribute("fme_key_values");
			// keyVals is indexed by each key column's position, so it must be at least as long as
			// keyCols; each column/value pair is joined with AND.
			for (int i = 0; i < keyCols.size(); i++) {
				if (i > 0)
					query = query + " AND ";

				query = query + (String) keyCols.get(i) + " = ";
				// Escape the key value so it stays inside the string literal
				String keyVal = (String) keyVals.get(i);
				if (keyVal != null)
					keyVal = keyVal.replace("\\", "\\\\").replace("'", "\\'");
				query = query + "'" + keyVal + "'";
			}

			customSQL_ = query;
			executeCustomSQL_ = true;
		} else if (searchType.equals("fme_execute_sql")) {
			customSQL_ = feature.getStringAttribute("fme_sql_statement");
			executeCustomSQL_ = true;

			// The SQL text itself serves as the feature type name and as the options key, so every
			// feature read carries the statement as its type.
			inputFeatureTypes_.add(customSQL_);
			featureTypeOptions_.put(customSQL_, new FeatureTypeOptions());
		} else {
			// An unsupported search type is logged at level 2 rather than thrown, leaving nothing
			// to read.
			logFile_.logMessageString(
					"Google BigQuery: setConstraints error: the attribute '%0' was set to the invalid/unsupported value '%1'"
							.replaceAll("%0", "fme_search_type")
							.replaceAll("%1", searchType),
					2);
		}
	}
}
