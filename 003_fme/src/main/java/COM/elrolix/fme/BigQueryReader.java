/*
 * Reads rows from Google BigQuery tables or queries and hands them to FME one feature per read
 * call; it can also report table schemas or just project and table names. open parses keyword
 * pairs from the feature type list and the mapping file, builds OAuth credentials and a Bigquery
 * client, and then fills a queue of feature type names, unless setConstraints has already filled
 * it. read takes the head of that queue and starts a query job on the first fetch. It pages
 * through results using a shared page token and row cache, and pops the name once the last page is
 * drained. setConstraints replaces the queue and options for all-features, join or raw SQL
 * searches, and close shuts down the HTTP transport.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.OAuthV2ConnectionHelper;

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
import com.google.api.services.bigquery.model.TableFieldSchema;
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

/**
 * Reader state is per feature type and reset between types, so only one query's results are held
 * at a time.
 */
public final class BigQueryReader implements IFMEReader
{
    /**
     * Built in open and nulled in close; every query, listing and table lookup goes through it.
     */
    private Bigquery bigQuery_ = null;
    /**
     * Queue of names still to read or describe; readHelper and readSchemaHelper consume it from
     * index 0, so list order is output order.
     */
    private List<String> inputFeatureTypes_ = new ArrayList<String>();
    /**
     * Keyed by the name exactly as queued; readHelper looks options up before rewriting '.' to
     * ':'.
     */
    private Map<String, FeatureTypeOptions> featureTypeOptions_ = new HashMap<String, FeatureTypeOptions>();
    /**
     * Rows of the current page not yet emitted; null means nothing has been fetched for the head
     * name, and empty with a non-null page token means the next page must be fetched.
     */
    private List<TableRow> cachedResults_ = null;
    /**
     * Schema used to copy cached rows onto features, with fields possibly renamed to the requested
     * attribute names.
     */
    private TableSchema currSchema_ = null;
    private String customSQL_ = "";
    /**
     * When true, readHelper runs customSQL_ instead of building a SELECT from the options.
     */
    private boolean executeCustomSQL_ = false;
    /**
     * Set from the RETRIEVE_ALL_* keyword pairs; either flag makes open list names and makes
     * readSchemaHelper return names without table schemas.
     */
    private boolean allProjectNames_ = false;
    private boolean allTableNames_ = false;
    /**
     * True once setConstraints has run, which stops open from overwriting the queue with names
     * from the mapping file.
     */
    private boolean setConstraintsSet_ = false;
    /**
     * True until the first fetch for the head name; readHelper starts a new query job only while
     * it is set and sets it again when that name is popped.
     */
    private boolean firstFeature_ = true;
    private String refreshToken_ = "";
    private String oauthConnection_ = "";
    /**
     * Kept unless _USE_CUSTOM_CLIENT is on, in which case fetchKeywords replaces it with the
     * mapping file value.
     */
    private String clientID_ = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private String clientSecret_ = "";
    /**
     * Token of the next result page; null once the response carries no further page.
     */
    private String pageToken_ = null;
    /**
     * From _BILLING_PROJECT; empty means each query runs under the project parsed from its table
     * id.
     */
    private String billingProjectId_ = "";
    /**
     * Built once per feature type and re-executed for each page with a new page token.
     */
    private Bigquery.Jobs.GetQueryResults queryResults_ = null;
    /**
     * Shared by the credential and the Bigquery client; close shuts it down and nulls it.
     */
    private HttpTransport httpTransport_ = new NetHttpTransport();
    private JsonFactory jsonFactory_ = new JacksonFactory();
    private final IFMELogFile logFile_;
    private final IFMEMappingFile mappingFile_;
    private final IFMESession session_;

    /**
     * Only stores its collaborators; no network work happens until open.
     */
    public BigQueryReader(IFMEMappingFile mappingFile,
                          IFMELogFile logFile,
                          IFMESession session)
    {
        mappingFile_ = mappingFile;
        logFile_ = logFile;
        session_ = session;
    }

    /**
     * Order matters: fetchKeywords sets the client id, secret and token that getGoogleCredentials
     * needs, and the client must exist before the listing branches call the API.
     */
    public void open(ArrayList<String> featureTypes) throws Exception
    {
        fetchKeywords(featureTypes);

        GoogleCredential credentials = getGoogleCredentials();
        bigQuery_ = BigQueryCommon.buildService(httpTransport_, jsonFactory_, credentials);

        if (!setConstraintsSet_)
        {
            inputFeatureTypes_ = fetchFeatureTypes(featureTypes);

            // With no named types and neither listing flag, the queue stays empty, so read and
            // readSchema return null at once.
            if (inputFeatureTypes_.size() == 0 && 
                !allTableNames_ && !allProjectNames_)
            {
                return;
            }
            else if (allProjectNames_)
            {
                ProjectList projects = BigQueryCommon.listProjects(bigQuery_);

                for (ProjectList.Projects project : 
                     BigQueryCommon.emptyIfNull(projects.getProjects()))
                {
                    String projectId = 
                        project.getProjectReference().getProjectId();

                    // Appended after any names already gathered, since the queue was not cleared
                    // here.
                    inputFeatureTypes_.add(projectId);
                }
            }
            else if (allTableNames_)
            {
                // Replaces the queue outright with every table name found by the listing.
                inputFeatureTypes_ = 
                    BigQueryCommon.getTableNames(
                        BigQueryCommon.listAllTables(bigQuery_));
            }
        }
    }

    /**
     * Builds a credential from the client secrets, then either takes an access token from the
     * named FME OAuth connection or, when there is no connection, seeds the stored refresh token
     * and refreshes it right away so the credential holds an access token before the first
     * request.
     */
    private GoogleCredential getGoogleCredentials() throws Exception
    {
        GoogleClientSecrets clientSecrets =
            BigQueryCommon.createClientSecrets(clientID_, clientSecret_);
        GoogleCredential credentials =
            new GoogleCredential.Builder().setTransport(httpTransport_)
                                          .setJsonFactory(jsonFactory_)
                                          .setClientSecrets(clientSecrets)
                                          .build();
        TokenResponse tokenResponse = new TokenResponse();
        if (!oauthConnection_.isEmpty())
        {
            OAuthV2ConnectionHelper oauthConnectionHelper = 
                new OAuthV2ConnectionHelper(session_);
            String accessToken = 
                oauthConnectionHelper.getValidAccessToken(oauthConnection_);
            tokenResponse.setAccessToken(accessToken);
            credentials.setFromTokenResponse(tokenResponse);
        }
        else
        {
            tokenResponse.setRefreshToken(refreshToken_);
            credentials.setFromTokenResponse(tokenResponse);
            credentials.refreshToken();  
        }
        return credentials;
    }

    /**
     * Per-name query settings. The defaults apply to any name that has no DEF line keywords:
     * cached results on, large results off, WRITE_EMPTY, no destination table, no where clause,
     * and an empty schema that makes readHelper select every column.
     */
    private final class FeatureTypeOptions
    {
        public boolean useCachedResults()
        {
            return useCachedResults;
        }

        public void setUseCachedResults(boolean useCachedResults)
        {
            this.useCachedResults = useCachedResults;
        }

        public boolean allowLargeResults()
        {
            return allowLargeResults;
        }

        public void setAllowLargeResults(boolean allowLargeResults)
        {
            this.allowLargeResults = allowLargeResults;
        }

        public String getWhereClause()
        {
            return whereClause;
        }

        public void setWhereClause(String whereClause)
        {
            this.whereClause = whereClause;
        }

        public LinkedHashMap<String, String> getSchema()
        {
            return schema;
        }

        /**
         * Copied into a LinkedHashMap so the key order seen now stays fixed; that order becomes
         * both the SELECT column order and the order used to rename result fields.
         */
        public void setSchema(Map<String, String> schema)
        {
            this.schema = new LinkedHashMap<String, String>(schema);
        }

        public String getWriteDisposition()
        {
            return writeDisposition;
        }

        public void setWriteDisposition(String writeDisposition)
        {
            this.writeDisposition = writeDisposition;
        }

        public String getDestinationTableId()
        {
            return destinationTableId;
        }

        public void setDestinationTableId(String destinationTableId)
        {
            this.destinationTableId = destinationTableId;
        }

        private String whereClause = "";
        private boolean useCachedResults = true;
        private boolean allowLargeResults = false;
        private String writeDisposition = "WRITE_EMPTY";
        private String destinationTableId = "";
        private LinkedHashMap<String, String> schema =
            new LinkedHashMap<String, String>();
    }

    /**
     * Entries after the first (or after the first two when the first is repeated) are read as
     * keyword/value pairs. For example, ["a","a","RETRIEVE_ALL_TABLE_NAMES","yes"] starts at index
     * 2 and sets allTableNames_. Stopping at size - 1 skips an unpaired trailing entry.
     */
    public void fetchKeywords(ArrayList<String>featureTypes) throws Exception
    {
        // Keyword/value pairs passed in with the feature types
        if (featureTypes.size() > 1)
        {
            int i = 0;
            // Ignore first feature type if it is exactly the same 
            // as second feature type
            i = (featureTypes.get(0).equals(featureTypes.get(1))) ? 2 : 1;

            while (i < featureTypes.size() - 1)
            {
                if (featureTypes.get(i).equals("RETRIEVE_ALL_TABLE_NAMES") &&
                    featureTypes.get(i + 1).equalsIgnoreCase("YES"))
                {
                    allTableNames_ = true;
                }
                else if (featureTypes.get(i).equals(
                         "RETRIEVE_ALL_PROJECT_NAMES") &&
                         featureTypes.get(i + 1).equals("YES"))

                {
                    allProjectNames_ = true;
                }

                i += 2;
            }
        }

        // A custom client takes both id and secret from the mapping file; otherwise the default id
        // is kept and the secret comes from BigQueryCommon.decrypt.
        if (isUseCustomClient())
        {
            clientID_ = session_.decodeFromFMEParsableText(
                BigQueryCommon.getKeywordValue(mappingFile_, 
                                               "_CLIENT_ID"));

            clientSecret_ = session_.decodeFromFMEParsableText(
                BigQueryCommon.getKeywordValue(mappingFile_, 
                                               "_CLIENT_SECRET"));
        }
        else
        {
            clientSecret_ = BigQueryCommon.decrypt(
                BigQueryPriv.kFMEEncryptedClientSecret);
        }

        // The OAuth connection keyword wins; the refresh token is read only when that lookup
        // throws. If both lookups fail, the connection lookup's exception is rethrown.
        try
        {
            oauthConnection_ = session_.decodeFromFMEParsableText(
                BigQueryCommon.getKeywordValue(mappingFile_, 
                                               "_OAUTH_CONNECTION"));
        }
        catch (Exception e)
        {
            try
            {
                refreshToken_ =
                    session_.decodeFromFMEParsableText(
                        BigQueryCommon.getKeywordValue(mappingFile_, 
                                                       "_REFRESH_TOKEN"));
            }
            catch (Exception f)
            {
                throw e;
            }
        }

        // The billing project is looked up only when rows will be read, not when listing names; a
        // missing keyword is only logged.
        if (!allProjectNames_ && !allTableNames_)
        {
            try
            {
                billingProjectId_ = 
                    BigQueryCommon.getKeywordValue(mappingFile_, 
                                                   "_BILLING_PROJECT");
                    logFile_.logMessageString(
                        "Google BigQuery: Using billing project %0"
                            .replaceAll("%0", billingProjectId_),
                        0);
            }
            catch (Exception e)
            {
                logFile_.logMessageString(
                    "Google BigQuery: No billing project specified. Using project ID associated with each feature type as the billing project",
                    0);
            }
        }
    }

    /**
     * A missing or unreadable _USE_CUSTOM_CLIENT keyword counts as false.
     */
    private boolean isUseCustomClient()
    {
        boolean result = false;

        try
        {
            result = mappingFile_.fetchBoolean("_USE_CUSTOM_CLIENT");
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Names come from +ID/IDs pairs and from DEF lines. They are gathered in a HashSet, so a name
     * given twice is queued once, and the returned order follows set iteration rather than input
     * order. Each occurrence puts fresh options, so a DEF line replaces the options made for the
     * same +ID name.
     */
    public List<String> fetchFeatureTypes(ArrayList<String> featureTypes) 
        throws Exception
    {
        Set<String> inputFeatureTypeSet = new HashSet<String>();

        // Feature types passed in as keyword/value pairs
        if (featureTypes.size() > 1)
        {
            int i = 0;

            // Ignore first feature type if it is exactly the same 
            // as second feature type
            i = (featureTypes.get(0).equals(featureTypes.get(1))) ? 2 : 1;

            while (i < featureTypes.size() - 1)
            {
                if (featureTypes.get(i).equals("+ID") ||
                    featureTypes.get(i).equals("IDs"))
                {
                    String featureType = featureTypes.get(i + 1);
                    inputFeatureTypeSet.add(featureType);
                    FeatureTypeOptions featureTypeOptions = 
                        new FeatureTypeOptions();
                    featureTypeOptions_.put(featureType, featureTypeOptions);

                }
                i += 2;
            }
        }

        // Process the DEF lines of the mapping file
        Iterator it = mappingFile_.fetchDefLines();
        while (it.hasNext())
        {
            // DEF line layout: index 1 is the feature type name, then key/value pairs from index
            // 2; an odd trailing element is skipped by the loop bound.
            ArrayList<String> arr = (ArrayList<String>) it.next();
            String featureType = arr.get(1);
            inputFeatureTypeSet.add(featureType);

            FeatureTypeOptions featureTypeOptions = 
                new FeatureTypeOptions();
            featureTypeOptions_.put(featureType, featureTypeOptions);
            Map<String, String> schema = new HashMap<String, String>();

            for (int i = 2; i < arr.size() - 1; i += 2)
            {
                String key = arr.get(i);
                String value = arr.get(i + 1);

                // Reader option keywords are consumed here; any other key is an attribute name and
                // lands in the schema, which later drives the SELECT list.
                if (key.equalsIgnoreCase("googlebigquery_type") ||
                    key.equalsIgnoreCase("ENABLE_DESTINATION_TABLE"))
                {
                    // not part of the schema, nothing to do
                }
                else if (key.equalsIgnoreCase("googlebigquery_sql_where_clause"))
                {
                    // An empty value keeps the default empty clause, so no WHERE is added for this
                    // name.
                    if (value.length() > 0)
                    {
                        featureTypeOptions.setWhereClause(
                            BigQueryCommon.stripWhere(
                                session_.decodeFromFMEParsableText(value)));
                    }
                }
                else if (key.equalsIgnoreCase("googlebigquery_use_cached_results"))
                {
                    featureTypeOptions.setUseCachedResults(
                        value.equalsIgnoreCase("YES"));
                }
                else if (key.equalsIgnoreCase("googlebigquery_allow_large_results"))
                {
                    featureTypeOptions.setAllowLargeResults(
                        value.equalsIgnoreCase("YES"));
                }
                else if (key.equalsIgnoreCase("googlebigquery_write_preference"))
                {
                    // Any value outside the three dispositions throws, which makes open fail
                    // before any query runs.
                    if (value.equalsIgnoreCase("WRITE_APPEND") ||
                        value.equalsIgnoreCase("WRITE_EMPTY") ||
                        value.equalsIgnoreCase("WRITE_TRUNCATE"))
                    {
                        featureTypeOptions.setWriteDisposition(value);
                    }
                    else
                    {
                        throw new Exception(
                            "Google BigQuery: Invalid write preference '%0'. Must be one of {WRITE_EMPTY, WRITE_APPEND, WRITE_TRUNCATE}"
                                .replaceAll("%0", value));
                    }
                }
                else if (key.equalsIgnoreCase("googlebigquery_destination_table"))
                {
                    featureTypeOptions.setDestinationTableId(value);
                }
                else
                {
                    schema.put(key, value);
                }
            }

            featureTypeOptions.setSchema(schema);
        }

        return new ArrayList<String>(inputFeatureTypeSet);
    }

    public void abort() throws Exception
    {
        // Does the same cleanup as close.
        close();        
    }

    /**
     * The null check means a second call skips the shutdown.
     */
    public void close() throws Exception
    {
        if (httpTransport_ != null)
        {
            httpTransport_.shutdown();
        }

        httpTransport_ = null;
        jsonFactory_ = null;
        bigQuery_ = null;
    }

    public int id()
    {
        // Always 0.
        return 0;
    }

    /**
     * The caller's feature is disposed whenever it is not the one returned, including at end of
     * data (null) and when readHelper throws, so the caller owns only what comes back.
     */
    public IFMEFeature read(IFMEFeature feature) throws Exception
    {
        IFMEFeature returnFeature = null;

        try
        {
            return (returnFeature = readHelper(feature));
        }
        finally
        {
            if (returnFeature != feature)
            {
                feature.dispose();
            }
        }
    }

    /**
     * Loops over queued names until a row is produced or the queue is empty. For each name it
     * fetches a page when needed, emits one cached row, and pops the name once its rows and pages
     * are exhausted.
     */
    public IFMEFeature readHelper(IFMEFeature feature) throws Exception
    {
        while (inputFeatureTypes_.size() > 0)
        {
            String featureTypeName = inputFeatureTypes_.get(0);
            // A fetch is needed when no page is loaded yet for this name, or when the current page
            // is drained and the response carried a next-page token.
            if (cachedResults_ == null || 
                (cachedResults_.isEmpty() && pageToken_ != null))
            {
                FeatureTypeOptions options =
                    featureTypeOptions_.get(featureTypeName);

                // For example "proj.ds.tbl" becomes "proj:ds.tbl"; only the first '.' changes.
                if (!featureTypeName.contains(":"))
                {
                    // convert '<projectid>.<datasetId>.<tableId>' 
                    // to       '<projectid>:<datasetId>.<tableId>'
                    featureTypeName = 
                        featureTypeName.replaceFirst("\\.", ":");
                }

                // With custom SQL the queued name may be the statement text rather than a table
                // id, so no project can be taken from it.
                if (executeCustomSQL_ && billingProjectId_.equals(""))
                {
                    throw new Exception("Google BigQuery: No billing project specified. A billing project must be specified when executing custom queries");
                }

                // With no billing project, "proj:ds.tbl" runs under the first element of
                // parseTableId, here proj; the results are read from that same project below.
                String usedProjectId = 
                    (billingProjectId_.equals("")) ? 
                        BigQueryCommon.parseTableId(featureTypeName)[0] : 
                        billingProjectId_;

                // A query job starts only on the first fetch for this name; later pages reuse
                // queryResults_ with the stored page token.
                if (firstFeature_)
                {
                    String customSQL = "";

                    if (executeCustomSQL_)
                    {
                        logFile_.logMessageString(
                            "Google BigQuery: Executing custom SQL: %0"
                                .replace("%0", customSQL_),
                            0);
                        customSQL = customSQL_;
                    }
                    else
                    {
                        String attrList = "";

                        // An empty schema selects "*"; otherwise the schema keys are joined, so
                        // keys a,b on proj:ds.tbl give "SELECT a,b FROM [proj:ds.tbl]".
                        if (options.getSchema().isEmpty())
                        {
                            attrList = "*";
                        }
                        else
                        {
                            attrList = 
                                Joiner.on(',').join(options.getSchema().keySet());
                        }

                        customSQL = 
                            "SELECT " + attrList + " FROM [" + featureTypeName + "]";

                        // fme_where on the incoming feature takes precedence over the DEF line
                        // clause: when the attribute exists but is empty, neither clause is added.
                        if (feature.attributeExists("fme_where"))
                        {
                            String attr = 
                                feature.getStringAttribute("fme_where");
                            if (attr.length() > 0)
                            {
                                customSQL += " WHERE " + 
                                    BigQueryCommon.stripWhere(attr);
                            }
                        }
                        else if (!options.getWhereClause().equals(""))
                        {
                            customSQL += 
                                " WHERE " + options.getWhereClause();
                        }
                    }

                    logFile_.logMessageString(
                        "Google BigQuery: Executing read SQL: %0"
                            .replace("%0", customSQL), 
                        0);

                    try
                    {
                        JobReference job = 
                            BigQueryCommon.startQuery(bigQuery_,
                                                      usedProjectId,
                                                      customSQL,
                                                      options.useCachedResults(),
                                                      options.allowLargeResults(),
                                                      options.getWriteDisposition(),
                                                      options.getDestinationTableId());

                        // The results request is built against the same project the job was
                        // started under.
                        queryResults_ = bigQuery_.jobs().getQueryResults(
                                            usedProjectId, job.getJobId()); 

                    }
                    catch (IOException ex)
                    {
                        throw new Exception(
                            "Google BigQuery: Unable to run query: %0"
                                .replace("%0", customSQL), ex);
                    }
                }

                // On the first fetch the token is null, so the first page is read; later it moves
                // the reused request to the next page.
                if (pageToken_ != null)
                {
                    queryResults_.setPageToken(pageToken_);
                }

                try
                {
                    GetQueryResultsResponse queryResponse = 
                        queryResults_.execute();

                    // If the job has not finished, waitForJob blocks until it has, and the same
                    // page is then requested again.
                    if (!queryResponse.getJobComplete()) 
                    {
                        BigQueryCommon.waitForJob(bigQuery_, 
                                                  usedProjectId, 
                                                  queryResults_.getJobId());

                        queryResponse = 
                            queryResults_.execute();
                    }

                    // When the read names its attributes, the response fields are renamed in
                    // schema key order; otherwise the response schema is used as is.
                    if (options != null && !options.getSchema().isEmpty())
                    {
                        currSchema_ = BigQueryCommon.renameSchemaElements(
                                        queryResponse.getSchema(), 
                                        new ArrayList<String>(
                                            options.getSchema().keySet()));
                    }
                    else
                    {
                        currSchema_ = queryResponse.getSchema();
                    }

                    // A null token here marks this page as the last.
                    pageToken_ = queryResponse.getPageToken();

                    // Missing rows become an empty list, so an empty result still reaches the
                    // end-of-name check below.
                    cachedResults_ =
                        BigQueryCommon.emptyIfNull(queryResponse.getRows());
                }
                catch (IOException ex)
                {
                    String error = 
                        "Google BigQuery: Error retrieving query results from job '%0' executed on table %1. Provider error: %2"
                            .replace("%0", queryResults_.getJobId())
                            .replace("%1", featureTypeName)
                            .replace("%2", String.valueOf(ex.getMessage()));

                    throw new Exception(error, ex);
                }
            }

            // Cleared after every pass so later passes for the same name only page through
            // results.
            firstFeature_ = false;

            boolean foundFeature = false;
            if (!cachedResults_.isEmpty())
            {
                // Rows are taken from the front, which keeps the response order.
                TableRow row = cachedResults_.remove(0);
                BigQueryCommon.putRowOnFeature(row, currSchema_, feature);
                // Rewritten again because, on passes that only consume the cache, featureTypeName
                // is the raw queued name and never went through the conversion above.
                feature.setFeatureType(featureTypeName.contains(":") ? featureTypeName :
                                       featureTypeName.replaceFirst("\\.", ":"));
                // Marks the feature as having no geometry.
                feature.setStringAttribute("googlebigquery_type", "googlebigquery_none");
                foundFeature = true;
            }
            // Once the cache and the pages are both exhausted, the name is popped and all per-name
            // state is reset, firstFeature_ included, so the next name starts its own job. This
            // also runs after the last row is taken, so the queue has already advanced when that
            // row is returned.
            if (cachedResults_.isEmpty() && pageToken_ == null) 
            {
                inputFeatureTypes_.remove(0);
                currSchema_ = null;
                cachedResults_ = null;
                pageToken_ = null;
                firstFeature_ = true;
            }
            // When no row was found (an empty page), the loop goes on to fetch the next page or
            // the next name instead of returning.
            if (foundFeature)
            {
                return feature;
            }
            
        } // while (inputFeatureTypes_.size() > 0)

        // Null tells the caller that every queued name is exhausted.
        return null;
    }

    /**
     * Follows the same disposal rule as read: the caller's feature is disposed unless it is the
     * one returned.
     */
    public IFMEFeature readSchema(IFMEFeature feature) throws Exception
    {
        IFMEFeature returnFeature = null;

        try
        {
            return (returnFeature = readSchemaHelper(feature));
        }
        finally
        {
            if (returnFeature != feature)
            {
                feature.dispose();
            }
        }
    }

    /**
     * Each call consumes one queued name. In listing mode the feature carries only that name;
     * otherwise the table is fetched by project, dataset and table id and its fields are put on
     * the feature.
     */
    public IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception
    {
        if (inputFeatureTypes_.size() == 0)
        {
            return null;
        }

        String featureTypeName = inputFeatureTypes_.remove(0);

        if (!allProjectNames_ && !allTableNames_)
        {
            String[] projectDataset = 
                BigQueryCommon.parseTableId(featureTypeName);
            String projectId = projectDataset[0];
            String datasetId = projectDataset[1];
            String tableId = projectDataset[2];

            Table table = 
                bigQuery_.tables().get(projectId, datasetId, tableId).execute();
            List<TableFieldSchema> fields = table.getSchema().getFields();

            BigQueryCommon.putFieldsOnFeature(fields, feature);
            // Declares that this feature type has no geometry.
            feature.setStringAttribute("fme_geometry{0}", "googlebigquery_none");
        }

        feature.setFeatureType(featureTypeName);
        return feature;
    }

    public boolean spatialEnabled() throws Exception
    {
        return true;
    }

    /**
     * Values are appended as flat pairs of (search type, parameter), and "*" returns every group.
     * For example, "fme_execute_sql" yields ["fme_execute_sql","fme_sql_statement"]. An unknown
     * request leaves values empty and returns false.
     */
    public boolean getProperties(String request, ArrayList<String> values)
        throws Exception
    {
        // initialize our results container
        values.clear();
        boolean isKnownRequest = false;

        // Indicate if we support search on select set of attributes
        if (request.equals("fme_search_type") || request.equals("*"))
        {
            values.add("fme_search_type");
            values.add("fme_all_features");
            values.add("fme_search_type");
            values.add("fme_db_join");
            values.add("fme_search_type");
            values.add("fme_execute_sql");

            isKnownRequest = true;
        }

        // return information about the fme_all_features search type (if asked)
        if (request.equals("fme_all_features") || request.equals("*"))
        {
            values.add("fme_all_features");
            values.add("fme_feature_type");
            values.add("fme_all_features");
            values.add("fme_where");
            values.add("fme_all_features");
            values.add("fme_attribute_list");
            isKnownRequest = true;
        }

        // return information about the fme_execute_sql search type (if asked)
        if (request.equals("fme_execute_sql") || request.equals("*"))
        {
            values.add("fme_execute_sql");
            values.add("fme_sql_statement");
            isKnownRequest = true;
        }

        // return information about the fme_db_join search type (if asked)
        if (request.equals("fme_db_join") || request.equals("*"))
        {
            values.add("fme_db_join");
            values.add("fme_feature_type");
            values.add("fme_db_join");
            values.add("fme_select_columns");
            values.add("fme_db_join");
            values.add("fme_key_columns");
            values.add("fme_db_join");
            values.add("fme_key_values");
            isKnownRequest = true;
        }

        return isKnownRequest;
    }

    /**
     * Clears the queue and the options but leaves the listing flags and the credentials as they
     * were.
     */
    public void resetConstraints() throws Exception
    {
        setConstraintsSet_ = false;
        customSQL_ = "";
        executeCustomSQL_ = false;
        inputFeatureTypes_.clear();
        featureTypeOptions_.clear();
    }

    /**
     * Resets first and then marks constraints as set, so a later open keeps this queue. An
     * unsupported search type is logged and leaves the queue empty, so reads return null.
     */
    public void setConstraints(IFMEFeature feature) throws Exception
    {
        String searchType = feature.getStringAttribute("fme_search_type");

        resetConstraints();
        setConstraintsSet_ = true;

        if (searchType.equals("fme_all_features"))
        {
            // Each listed name gets the same where clause and attribute list. The attribute names
            // become the schema keys, so only those columns are selected and the fields are
            // renamed to them.
            List<String> fmeFeatureType = 
                feature.getListAttribute(
                    "fme_feature_type");
            inputFeatureTypes_.clear();

            for (int i = 0; i < fmeFeatureType.size(); i++)
            {
                String featureType = fmeFeatureType.get(i);
                inputFeatureTypes_.add(featureType);
                FeatureTypeOptions options = new FeatureTypeOptions();
                if (feature.attributeExists("fme_where"))
                {
                    String where = 
                        feature.getStringAttribute("fme_where");

                    if (where.length() > 0)
                    {
                        options.setWhereClause(BigQueryCommon.stripWhere(where));
                    }
                }

                List<String> attrs = 
                    feature.getListAttribute("fme_attribute_list");

                Map<String, String> map = new HashMap<String, String>();
                for (int j = 0; j < attrs.size(); j++)
                {
                    map.put(attrs.get(j), "");
                }

                options.setSchema(map);
                featureTypeOptions_.put(featureType, options);
            }
        }
        else if (searchType.equals("fme_db_join"))
        {
            // Builds a single SELECT for one table. For example, select [a,b], keys [k] and values
            // [x'y] give "SELECT a,b FROM [p:d.t] WHERE k = 'x\'y'".
            String featureType = 
                feature.getStringAttribute("fme_feature_type{0}");
            if (!featureType.contains(":"))
            {
                // convert '<projectid>.<datasetId>.<tableId>' 
                // to       '<projectid>:<datasetId>.<tableId>'
                featureType = 
                    featureType.replaceFirst("\\.", ":");
            }

            inputFeatureTypes_.add(featureType);
            FeatureTypeOptions options = new FeatureTypeOptions();
            StringBuilder buf = new StringBuilder("SELECT ");
            Map<String, String> map = new HashMap<String, String>();

            try
            {
                List<String> sel = 
                    feature.getListAttribute(
                        "fme_select_columns");
                if (sel.size() == 0)
                {
                    buf.append("*");
                }
                else
                {
                    for (int i = 0; i < sel.size(); i++)
                    {
                        if (i > 0)
                        {
                            buf.append(",");
                        }
                        buf.append(sel.get(i));
                        map.put(sel.get(i), "");
                    }
                }
            }
            finally
            {
                // Registers the options even if reading the select list throws, so an options
                // entry exists for the queued name.
                featureTypeOptions_.put(featureType, options);
            }

            buf.append(" FROM [" + featureType + "]");
            buf.append(" WHERE ");

            List<String> keys = 
                feature.getListAttribute("fme_key_columns");
            List<String> vals = 
                feature.getListAttribute("fme_key_values");

            // Each key is paired with the value at the same index and the conditions are joined
            // with AND.
            for (int i = 0; i < keys.size(); i++)
            {
                if (i > 0)
                {
                    buf.append(" AND ");
                }
                buf.append(keys.get(i));
                buf.append(" = ");
                // escape the key value so it stays inside the string literal
                buf.append("'" + String.valueOf(vals.get(i))
                    .replace("\\", "\\\\").replace("'", "\\'") + "'");
            }

            // final custom SQL
            customSQL_ = buf.toString();
            // Makes readHelper run this statement instead of building its own.
            executeCustomSQL_ = true;
        }
        else if (searchType.equals("fme_execute_sql"))
        {
            // The statement text is also the queued name and the options key, so this query runs
            // with default options.
            customSQL_ = feature.getStringAttribute("fme_sql_statement");
            executeCustomSQL_ = true;

            inputFeatureTypes_.add(customSQL_);
            featureTypeOptions_.put(customSQL_, new FeatureTypeOptions());
        }
        else
        {
            // Logged with severity 2, and the method then returns normally.
            logFile_.logMessageString(
                "Google BigQuery: setConstraints error: the attribute '%0' was set to the invalid/unsupported value '%1'"
                    .replaceAll("%0", "fme_search_type")
                    .replaceAll("%1", searchType),
                2);
        }
    }
}
