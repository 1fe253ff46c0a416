/*
 * Exposes DynamoDB tables as features: open connects and fills the table queue from keywords or
 * mapping-file definition lines, readSchema reports one feature type per table (or per secondary
 * index) by sampling one item, and read streams items table by table. tableList_ is a queue shared
 * by read and readSchema; each removes the head table once it is finished with it. setConstraints
 * replaces the queue with a single table plus key values and select columns, and the next read
 * then chooses between a get, a query or a scan. open must run before read or readSchema, because
 * it creates the clients they use, and close shuts both clients down.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.KeyAttribute;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.RangeKeyCondition;
import com.amazonaws.services.dynamodbv2.document.ScanFilter;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DynamoDBReader implements IFMEReader {

    /**
     * Queue of table names to process; index 0 is the table currently being read, and it is
     * replaced outright when all table names are retrieved.
     */
    private List<String> tableList_ = new ArrayList<>();
    private AmazonDynamoDB client_ = null;
    private DynamoDB docClient_ = null;
    /**
     * Pending items from the current query or scan of the head table; null means the next read
     * must build a fresh fetch for that table.
     */
    private Iterator<Item> iterator_ = null;

    /**
     * Once true, open skips keyword parsing and readHelper derives a fetch mode from the
     * constraints.
     */
    private boolean setConstraintsSet_ = false;
    /**
     * Attribute names to project in get, query and scan requests; an empty set returns every
     * attribute.
     */
    private Set<String> selectColumns_ = new HashSet<>();
    /**
     * Constraint attribute name to string value; names in the key schema become key conditions and
     * all others become scan filters.
     */
    private Map<String, String> keyColumnsAndValues_ = new HashMap<>();

    /**
     * Ensures the fetch mode is derived only once per constraint set; resetConstraints sets it
     * back to true.
     */
    private boolean firstFeature_ = true;
    /**
     * Set when every table name was listed, so readSchema reports bare names without describing or
     * sampling any table.
     */
    private boolean skipSchemaRead_ = false;

    /**
     * One-shot request to list the secondary indexes of a single table instead of reading its
     * schema.
     */
    private boolean retrieveSecondaryIndexes_ = false;
    /**
     * Index descriptions in the form "name: hash[, range]", each emitted by readSchema as one
     * feature type.
     */
    private List<String> secondaryIndexes_ = new ArrayList<>();
    /**
     * Name of the index to read from, or null to read the base table itself.
     */
    private String secondaryIndex_ = null;

    private enum FetchMode { SCAN, QUERY, GET }
    /**
     * Stays SCAN unless the first-feature block in readHelper runs, so without constraints or a
     * query helper every table is scanned unfiltered.
     */
    private FetchMode queryMode_ = FetchMode.SCAN;
    /**
     * Equality filters for constraint attributes outside the key schema, plus key values when
     * falling back to a scan.
     */
    private List<ScanFilter> scanFilters_ = null;
    /**
     * Created lazily once any constraint matches a key attribute; used only in QUERY mode.
     */
    private QuerySpec querySpec_ = null;
    private DynamoDBReaderQueryHelper queryHelper_ = null;

    /**
     * When true, each feature and schema also carries a dynamodb_json string attribute.
     */
    private boolean readJSON_ = false;

    private final IFMELogFile logFile_;
    private final IFMEMappingFile mappingFile_;
    private final IFMESession session_;
    private final FormatConnectionHelper.AWSParameters awsParams_;

    /**
     * Only stores collaborators and resolves AWS parameters; no connection is made until open.
     */
    public DynamoDBReader(String name, String parameterString, IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session) throws Exception {
        mappingFile_ = mappingFile;
        logFile_ = logFile;
        session_ = session;
        awsParams_ = DynamoDBCommon.getAWSParams(mappingFile, session);
    }

    /**
     * Connects on every call, then fills tableList_ from keywords, or from definition lines when
     * only the reader name is given, and finally reads the optional index, query-group and
     * raw-JSON settings.
     */
    @Override
    public void open(ArrayList<String> keywords) throws Exception {
        // Open FME DynamoDB DB connection
        String endPoint = DynamoDBCommon.getEndpointFromCredentialsOrMappingFile(awsParams_, mappingFile_, logFile_);

        // The client is built before keywords are parsed because listing all table names below
        // needs it.
        client_ = DynamoDBCommon.openConnection(mappingFile_, logFile_, endPoint, DynamoDBCommon.getRegion(awsParams_, mappingFile_, logFile_), session_, awsParams_);
        docClient_ = new DynamoDB(client_);

        // If this reader has already had its constraints set, only open a connection to the DB and ignore all keywords. Everything is set in "setConstraints()"
        if (!setConstraintsSet_) {
            boolean retrieveAllTables = false;
            // keywords[0] is the reader name, possibly followed by a duplicate of it. Remaining values are keyword/value pairs
            if (keywords.size() > 1) {
                // Example: ["R","R","IDs","t1","IDs","t2"] starts at 2 because of the repeated
                // name and queues t1 and t2; the loop bound of size-1 ignores a trailing keyword
                // that has no value.
                int i = 1;
                if (keywords.get(0).equals(keywords.get(1))) i = 2;
                for (; i < (keywords.size() - 1); i += 2) {
                    // Table names explicitly entered by the user
                    if (!retrieveAllTables && !retrieveSecondaryIndexes_ && (keywords.get(i).equals("+ID") || keywords.get(i).equals("IDs"))) {
                        tableList_.add(keywords.get(i + 1));
                    }
                    // Retrieve all table names
                    else if (keywords.get(i).equals("RETRIEVE_ALL_TABLE_NAMES") && keywords.get(i + 1).equalsIgnoreCase("YES")) {
                        retrieveAllTables = true;
                        tableList_.clear();
                    }
                    // Retrieve all secondary indexes
                    else if (keywords.get(i).equals("TABLE_FOR_INDEXES")) {
                        retrieveSecondaryIndexes_ = true;
                        tableList_.clear();
                        // A space in the value is taken as several tables being named, which index
                        // listing cannot handle, so an error is logged and thrown.
                        if (keywords.get(i + 1).contains(" ")) {
                            logFile_.logMessageString("DynamoDB: Cannot retrieve secondary indexes when more than one table is selected", IFMELogFile.FME_ERROR);
                            throw new Exception();
                        }
                        tableList_.add(keywords.get(i + 1));
                    }
                }
            }
            // Otherwise, assume the table names are in the mapping file and just read the first column
            else {
                // With no keyword pairs, the element at position 1 of each definition line is
                // queued as a table name.
                Iterator<ArrayList<String>> defLines = mappingFile_.fetchDefLines();
                ArrayList<String> line = null;
                while (defLines.hasNext()) {
                    line = defLines.next();
                    tableList_.add(line.get(1));
                }
            }

            // Retrieve a list of all tables in this DynamoDB instance
            if (retrieveAllTables) {
                try {
                    // Set before listing so that readSchema reports only the names even though
                    // none of the tables is described.
                    skipSchemaRead_ = true;
                    tableList_ = DynamoDBCommon.listAllTableNames(client_);
                }
                catch (Exception e) {
                    throw new Exception("DynamoDB: Error retrieving table names", e);
                }
            }
            // Single table name(s) were given. Check for additional WWJDs
            else {
                try {
                    // Only the text before the first colon is kept, so a value such as "byUser:
                    // userId, createdAt" in the getIndexDescription format yields "byUser"; any
                    // exception leaves the field null.
                    secondaryIndex_ = DynamoDBCommon.getWwjdKeywordValue(mappingFile_, logFile_, session_, "_SECONDARY_INDEX").split(":")[0];
                } catch (Exception e) {}

                try {
                    // The query helper exists only when _QUERY_GROUP is true; any exception leaves
                    // it null, which rules out helper-driven queries.
                    if (mappingFile_.fetchBoolean("_QUERY_GROUP")) {
                        queryHelper_ = new DynamoDBReaderQueryHelper(mappingFile_, logFile_, session_);
                    }
                } catch (Exception e) {}

                try {
                    // Any exception leaves raw JSON output off.
                    readJSON_ = mappingFile_.fetchBoolean("_RAW_JSON");
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Releases both clients exactly as close does.
     */
    @Override
    public void abort() throws Exception {
        close();
    }

    /**
     * Each client is nulled after shutdown, so a second close does nothing.
     */
    @Override
    public void close() throws Exception {
        if (docClient_ != null) {
            docClient_.shutdown();
            docClient_ = null;
        }
        if (client_ != null) {
            client_.shutdown();
            client_ = null;
        }
    }

    @Override
    public int id() {
        return 0;
    }

    /**
     * The caller keeps only the returned feature; when the helper returns null or throws, the
     * passed feature is disposed here.
     */
    @Override
    public IFMEFeature read(IFMEFeature feature) throws Exception {
        IFMEFeature readFeat = null;
        try {
            readFeat = readHelper(feature);
        } finally {
            if (readFeat != feature) feature.dispose();
        }
        return readFeat;
    }

    /**
     * Loops over tableList_ until one table yields an item, copying that item onto the passed
     * feature; empty tables are dropped and null is returned once the queue is empty.
     */
    public IFMEFeature readHelper(IFMEFeature feature) throws Exception {
        // Check if there any tables left. If there are none, then there are no more features to be read
        while (tableList_.size() > 0) {
            String tableToFetchFrom = tableList_.get(0);
            Table table = docClient_.getTable(tableToFetchFrom);
            try {
                Item item = null;
                // Filled only by the first-feature block with typed key values; used as the key in
                // GET mode or turned into scan filters in SCAN mode.
                PrimaryKey primaryKey = new PrimaryKey();
                // Runs once per constraint set, and only when constraints were set or a query
                // helper exists; otherwise queryMode_ stays SCAN.
                if (firstFeature_ && (setConstraintsSet_ || (queryHelper_ != null))) {
                    firstFeature_ = false;
                    boolean onlyQueryKeys = true;
                    boolean hasHashKey = false;
                    boolean hasRangeKey = false;
                    // describe can throw ResourceNotFoundException, which the catch at the bottom
                    // handles.
                    TableDescription tableDescription = table.describe();
                    List<AttributeDefinition> attributeDefinitions = tableDescription.getAttributeDefinitions();
                    List<KeySchemaElement> keySchemaElements = null;
                    // The key schema comes from the table itself or from the named index, with
                    // global indexes searched before local ones.
                    if (secondaryIndex_ == null) {
                        keySchemaElements = tableDescription.getKeySchema();
                    } else {
                        List<GlobalSecondaryIndexDescription> globalSecondaryIndices = tableDescription.getGlobalSecondaryIndexes();
                        if (globalSecondaryIndices != null) {
                            for (GlobalSecondaryIndexDescription globalSecondaryIndex : globalSecondaryIndices) {
                                if (globalSecondaryIndex.getIndexName().equals(secondaryIndex_)) {
                                    keySchemaElements = globalSecondaryIndex.getKeySchema();
                                    break;
                                }
                            }
                        }
                        if (keySchemaElements == null) {
                            List<LocalSecondaryIndexDescription> localSecondaryIndices = tableDescription.getLocalSecondaryIndexes();
                            if (localSecondaryIndices != null) {
                                for (LocalSecondaryIndexDescription localSecondaryIndex : localSecondaryIndices) {
                                    if (localSecondaryIndex.getIndexName().equals(secondaryIndex_)) {
                                        keySchemaElements = localSecondaryIndex.getKeySchema();
                                        break;
                                    }
                                }
                            }
                        }
                        // A named index that matches neither a global nor a local index of this
                        // table stops reading with an error.
                        if (keySchemaElements == null) {
                            logFile_.logMessageString("DynamoDB: Cannot find secondary index '%0' for table '%1'".replaceAll("%0", secondaryIndex_).replaceAll("%1", tableToFetchFrom), IFMELogFile.FME_ERROR);
                            throw new Exception();
                        }
                    }

                    // AttributeName -> AttributeType
                    Map<String, String> attributeTypes = new HashMap<>();
                    for (AttributeDefinition ad : attributeDefinitions) {
                        attributeTypes.put(ad.getAttributeName(), ad.getAttributeType());
                    }

                    // AttributeName -> KeyType
                    boolean hasRangePrimaryKey = false;
                    Map<String, String> keyTypes = new HashMap<>();
                    // hasRangePrimaryKey reflects whichever schema was chosen above, so an index
                    // with a sort key counts even when the table has none.
                    for (KeySchemaElement ke : keySchemaElements) {
                        if (ke.getKeyType().equals("RANGE")) hasRangePrimaryKey = true;
                        keyTypes.put(ke.getAttributeName(), ke.getKeyType());
                    }

                    Map<String, String> constraints;
                    // With a helper, iterating keyTypes gives every key attribute of the schema a
                    // condition from the helper; the map values are key types and are not used as
                    // values there.
                    if (queryHelper_ != null) {
                        constraints = keyTypes; // The query helper will only use keys
                    } else {
                        constraints = keyColumnsAndValues_; // No query helper, so try to use _ANY_ attribute
                    }
                    for (Map.Entry<String, String> entry : constraints.entrySet()) {
                        String attName = entry.getKey();
                        String attValue = entry.getValue();
                        // Constraint names found in the key schema become key conditions; any
                        // other name becomes a scan filter and rules out GET and QUERY.
                        if (keyTypes.containsKey(attName)) {
                            String attType = attributeTypes.get(attName);
                            String keyType = keyTypes.get(attName);
                            // Both flags are sticky: once a HASH or RANGE key is seen they stay
                            // true for the remaining entries.
                            if (!hasHashKey) hasHashKey = keyType.equals("HASH");
                            if (!hasRangeKey) hasRangeKey = keyType.equals("RANGE");
                            if (querySpec_ == null) querySpec_ = new QuerySpec();
                            // Query helper
                            if (queryHelper_ != null) {
                                if (keyType.equals("HASH")) {
                                    queryHelper_.setHashCondition(querySpec_, attName, attType);
                                }
                                else if (keyType.equals("RANGE")) {
                                    queryHelper_.setRangeCondition(querySpec_, attName, attType);
                                }
                            }
                            // _ANY_ attribute
                            else {
                                // The string value is converted using the declared attribute type
                                // so that the key comparison matches the stored type.
                                Object primitive = DynamoDBCommon.AWSKeyAttributeToJavaObject(logFile_, attName, attType, attValue);
                                if (keyType.equals("HASH")) {
                                    querySpec_.withHashKey(attName, primitive);
                                }
                                else if (keyType.equals("RANGE")) {
                                    querySpec_.withRangeKeyCondition(new RangeKeyCondition(attName).eq(primitive));
                                }
                                primaryKey.addComponents(new KeyAttribute(attName, primitive));
                            }
                        } else {
                            // Non-key attributes have no declared type, so the single-argument
                            // conversion is used instead.
                            onlyQueryKeys = false;
                            if (scanFilters_ == null) scanFilters_ = new ArrayList<>();
                            Object primitive = DynamoDBCommon.AWSKeyAttributeToJavaObject(attValue);
                            scanFilters_.add(new ScanFilter(attName).eq(primitive));
                        }
                    }

                    // With hash key id and range key ts: constraints {id, ts} give GET, {id} gives
                    // QUERY, {id, color} gives SCAN with filters on both, and {ts} alone gives
                    // SCAN; a hash-only table with {id} gives GET.
                    if (onlyQueryKeys && hasHashKey && (!hasRangePrimaryKey || (hasRangePrimaryKey && hasRangeKey)) && (queryHelper_ == null)) {
                        queryMode_ = FetchMode.GET;
                    } else if ((queryHelper_ != null) || (onlyQueryKeys && hasHashKey && hasRangePrimaryKey && !hasRangeKey)) {
                        // The helper asked for a sort-key condition, but no constraint matched a
                        // RANGE key in the chosen schema.
                        if ((queryHelper_ != null) && !hasRangeKey && queryHelper_.isQueryingRange()) {
                            logFile_.logMessageString("DynamoDB: No sort key that can be queried is found", IFMELogFile.FME_ERROR);
                            throw new Exception();
                        }
                        queryMode_ = FetchMode.QUERY;
                    } else {
                        queryMode_ = FetchMode.SCAN;
                    }
                    if (secondaryIndex_ != null) {
                        logFile_.logMessageString("DynamoDB: Querying against secondary index '%0'".replaceAll("%0", secondaryIndex_), IFMELogFile.FME_INFORM);
                    }
                }
                // Create the "eligible for fetch" iterator
                if (iterator_ == null) {
                    ItemCollection<?> itemCollection = null;
                    // When all hash and range components are set, query the PK
                    if (queryMode_.equals(FetchMode.GET)) {
                        // GET sets item directly and leaves iterator_ null, so the table is
                        // removed right after this single item is returned.
                        GetItemSpec getItemSpec = new GetItemSpec().withPrimaryKey(primaryKey);
                        if (!selectColumns_.isEmpty()) {
                            String[] attributesToGet = selectColumns_.toArray(new String[selectColumns_.size()]);
                            getItemSpec.withAttributesToGet(attributesToGet);
                        }
                        item = table.getItem(getItemSpec);
                    }
                    // Hash key is set, but not range key, so query using a hash key
                    else if (queryMode_.equals(FetchMode.QUERY)) {
                        // Select columns
                        if (!selectColumns_.isEmpty()) {
                            String[] attributesToGet = selectColumns_.toArray(new String[selectColumns_.size()]);
                            querySpec_.withAttributesToGet(attributesToGet);
                        }
                        if (secondaryIndex_ != null) {
                            itemCollection = table.getIndex(secondaryIndex_).query(querySpec_);
                        } else {
                            itemCollection = table.query(querySpec_);
                        }
                    }
                    // Either no key values are set, or a partition key is not set, so perform a table or secondary index scan
                    else if (queryMode_.equals(FetchMode.SCAN)) {
                        ScanSpec scanSpec = new ScanSpec();
                        String fetchFrom = "table '" + tableToFetchFrom + "'";
                        if (!selectColumns_.isEmpty()) {
                            String[] attributesToGet = selectColumns_.toArray(new String[selectColumns_.size()]);
                            scanSpec.withAttributesToGet(attributesToGet);
                        }
                        // Key values are turned into equality filters so that the key constraints
                        // still apply when a scan is used.
                        if (!primaryKey.getComponents().isEmpty()) {
                            if (scanFilters_ == null) scanFilters_ = new ArrayList<>();
                            for (KeyAttribute keyAttribute : primaryKey.getComponents()) {
                                scanFilters_.add(new ScanFilter(keyAttribute.getName()).eq(keyAttribute.getValue()));
                            }
                        }
                        if (scanFilters_ != null) {
                            scanSpec.withScanFilters(scanFilters_.toArray(new ScanFilter[0]));
                        }

                        if (secondaryIndex_ != null) {
                            itemCollection = table.getIndex(secondaryIndex_).scan(scanSpec);
                            fetchFrom = "secondary index '" + secondaryIndex_ + "'";
                        } else {
                            itemCollection = table.scan(scanSpec);
                        }
                        // Cleared after being applied to the scan spec, so a later scan starts
                        // without these filters.
                        scanFilters_ = null;
                        logFile_.logMessageString("DynamoDB: Performing a slow and expensive scan operation on %0. It is strongly suggested that the key attribute(s) are queried against for fast results.\n          For more information, please see the Amazon DynamoDB Developer Guide: http://docs.aws.amazon.com/amazondynamodb/latest/developerguide/QueryAndScan.html#QueryAndScanIntroduction".replaceAll("%0", fetchFrom), IFMELogFile.FME_WARN);
                    }
                    if (itemCollection != null) iterator_ = itemCollection.iterator();
                }

                // Return the next feature if there is one
                if (item == null) {
                    if ((iterator_ != null) && iterator_.hasNext()) {
                        item = iterator_.next();
                    }
                }

                // Nothing left to be fetched
                if (item == null) {
                    tableList_.remove(0);
                    iterator_ = null;
                    continue;
                }
                // There is a feature to return
                else {
                    // Each item attribute is written onto the feature by the shared conversion
                    // helper.
                    for (Map.Entry<String, Object> entry : item.attributes()) {
                        DynamoDBCommon.putJavaObjectOnFeature(entry, feature);
                    }

                    if (readJSON_) feature.setStringAttribute("dynamodb_json", item.toJSON());

                    // Verify there is another record to be fetched from this table. If not, remove it from tableList_
                    feature.setFeatureType(tableToFetchFrom);
                    feature.setStringAttribute("dynamodb_type", "dynamodb_none");
                    // Checking hasNext now removes the table right after its last item, so the
                    // next call starts directly on the next table; a null iterator, as in GET
                    // mode, also ends the table.
                    if ((iterator_ == null) || !iterator_.hasNext()) {
                        tableList_.remove(0);
                        iterator_ = null;
                    }
                    return feature;
                }

            } catch (ResourceNotFoundException rnfe) {
                logFile_.logMessageString("DynamoDB: Table '%0' does not exist".replaceAll("%0", tableToFetchFrom), IFMELogFile.FME_WARN);
                return null;
            }
        }
        // If no features remain, return null
        return null;
    }

    /**
     * Checks in order: pending index listing, an empty queue, names-only mode, and otherwise a
     * full schema read of the next table.
     */
    @Override
    public IFMEFeature readSchema(IFMEFeature feature) throws Exception {
        // The listing runs once because the flag is cleared inside; on failure the input feature
        // is disposed before rethrowing, since the caller receives nothing.
        if (retrieveSecondaryIndexes_) {
            try {
                retrieveSecondaryIndexes();
            } catch (Exception e) {
                feature.dispose();
                throw e;
            }
        }

        // Each call emits one index description; the listing also took the only table off the
        // queue, so the next call after the last index returns null.
        if (secondaryIndexes_.size() != 0) {
            feature.setFeatureType(secondaryIndexes_.remove(0));
        } else if (tableList_.size() == 0) {
            // No more features to read
            feature.dispose();
            return null;
        } else if (skipSchemaRead_) {
            // All table names were retrieved, so only the table name is reported
            feature.setFeatureType(tableList_.remove(0));
        } else {
            IFMEFeature readFeat = null;
            try {
                // The helper may return null when no queued table exists, in which case the passed
                // feature is disposed below.
                readFeat = readSchemaHelper(feature);
            } finally {
                if (readFeat != feature) feature.dispose();
            }
            return readFeat;
        }
        return feature;
    }

    /**
     * Pops tables until one can be described, skipping missing ones with a warning, then infers
     * attribute types from a single sampled item.
     */
    public IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception {
        String tableToFetchFrom = "";
        Table table = null;
        boolean found = false;
        while (!found && (tableList_.size() > 0)) {
            tableToFetchFrom = tableList_.remove(0);
            table = docClient_.getTable(tableToFetchFrom);
            try {
                table.describe();
                found = true;
            } catch (ResourceNotFoundException rnfe) {
                logFile_.logMessageString("DynamoDB: Table '%0' does not exist".replaceAll("%0", tableToFetchFrom), IFMELogFile.FME_WARN);
            } catch (AmazonClientException ace) {
                // Client errors other than a missing table stop the schema read and are wrapped
                // with the table name.
                throw new Exception("DynamoDB: Error scanning table '%0' during schema scan".replaceAll("%0", tableToFetchFrom), ace);
            }
        }

        // If no more valid tables are found, no more features to read
        if (!found) return null;

        feature.setFeatureType(tableToFetchFrom);
        feature.setStringAttribute("fme_geometry{0}", "dynamodb_none");

        // Only one sampled item is read, so attributes absent from it go unreported, and an empty
        // table gets a feature type with no attributes beyond dynamodb_json.
        ScanSpec scanSpec = new ScanSpec().withMaxResultSize(1);
        Iterator<Item> itemIterator = null;
        ItemCollection<?> itemCollection = null;
        try {
            if (secondaryIndex_ != null) {
                itemCollection = table.getIndex(secondaryIndex_).scan(scanSpec);
            } else {
                itemCollection = table.scan(scanSpec);
            }
            itemIterator = itemCollection.iterator();
            if (itemIterator.hasNext()) {
                Item sampleItem = itemIterator.next();
                for (Map.Entry<String, Object> entry : sampleItem.attributes()) {
                    String attName = entry.getKey();
                    Object val = entry.getValue();
                    boolean setAsSchema = false;
                    // Example: {"id":"a1","n":5,"tags":{"x","y"}} gives id as string, n as number
                    // and tags as string_set.
                    if (val instanceof String) {
                        feature.setSequencedAttribute(attName, "string");
                        setAsSchema = true;
                    } else if (val instanceof Number) {
                        feature.setSequencedAttribute(attName, "number");
                        setAsSchema = true;
                    } else if (val instanceof byte[]) {
                        feature.setSequencedAttribute(attName, "binary");
                        setAsSchema = true;
                    } else if (val instanceof Set) {
                        // Determine the valid Set type and set its value
                        Set<?> set = (Set<?>) val;
                        Iterator<?> setIterator = set.iterator();
                        if (setIterator.hasNext()) {
                            val = setIterator.next();
                            if (val instanceof String) {
                                feature.setSequencedAttribute(attName, "string_set");
                                setAsSchema = true;
                            } else if (val instanceof Number) {
                                feature.setSequencedAttribute(attName, "number_set");
                                setAsSchema = true;
                            } else if (val instanceof byte[]) {
                                feature.setSequencedAttribute(attName, "binary_set");
                                setAsSchema = true;
                            }
                        }
                    }
                    // If it wasn't saved as a schema elem, then this is an error: it wasn't a valid attribute to begin with
                    if (!setAsSchema) {
                        logFile_.logMessageString("DynamoDB: Column '%0.%1' is not a recognized type and will be reported as a 'string'".replaceAll("%0", tableToFetchFrom).replaceAll("%1", attName), IFMELogFile.FME_WARN);
                        feature.setSequencedAttribute(attName, "string");
                    }
                }
            }
        } catch (AmazonClientException ace) {
            throw new Exception("DynamoDB: Error scanning table '%0' during schema scan".replaceAll("%0", tableToFetchFrom), ace);
        }
        // Declared to match the attribute that read adds to each feature when raw JSON is on.
        if (readJSON_) feature.setSequencedAttribute("dynamodb_json", "string");

        return feature;
    }

    /**
     * Clears the flag first, so the listing is attempted only once even if describe throws, then
     * describes the single queued table and collects its global indexes followed by its local
     * ones.
     */
    private void retrieveSecondaryIndexes() throws Exception {
        retrieveSecondaryIndexes_ = false;
        // Removing the table here leaves tableList_ empty, so readSchema ends once every index has
        // been emitted.
        Table table = docClient_.getTable(tableList_.remove(0));
        TableDescription tableDescription = table.describe();

        List<GlobalSecondaryIndexDescription> globalSecondaryIndices = tableDescription.getGlobalSecondaryIndexes();
        if (globalSecondaryIndices != null) {
            for (GlobalSecondaryIndexDescription globalSecondaryIndex : globalSecondaryIndices) {
                secondaryIndexes_.add(getIndexDescription(globalSecondaryIndex.getIndexName(), globalSecondaryIndex.getKeySchema()));
            }
        }

        List<LocalSecondaryIndexDescription> localSecondaryIndices = tableDescription.getLocalSecondaryIndexes();
        if (localSecondaryIndices != null) {
            for (LocalSecondaryIndexDescription localSecondaryIndex : localSecondaryIndices) {
                secondaryIndexes_.add(getIndexDescription(localSecondaryIndex.getIndexName(), localSecondaryIndex.getKeySchema()));
            }
        }
    }

    /**
     * Example: hash userId and range createdAt give "byUser: userId, createdAt", and hash only
     * gives "byUser: userId"; any key type other than HASH is taken as the range key.
     */
    private String getIndexDescription(String indexName, List<KeySchemaElement> keySchema) {
        String hashName = "";
        String rangeName = "";
        for (KeySchemaElement ke : keySchema) {
            if (ke.getKeyType().equals("HASH")) {
                hashName = ke.getAttributeName();
            } else {
                rangeName = ke.getAttributeName();
            }
        }
        if (rangeName.isEmpty()) {
            return indexName + ": " + hashName;
        } else {
            return indexName + ": " + hashName + ", " + rangeName;
        }
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean spatialEnabled() throws Exception {
        return true;
    }

    /**
     * Fills values with flat name/value pairs; "*" returns both groups, and any other category
     * returns false with an empty list.
     */
    @Override
    public boolean getProperties(String category, ArrayList<String> values) throws Exception {
        values.clear();
        boolean supported = false;
        if (category.equals("fme_search_type") || category.equals("*")) {
            values.add("fme_search_type");
            values.add("fme_db_join");
            supported = true;
        }
        // Each fme_db_join entry is followed by one attribute that a join constraint feature may
        // carry.
        if (category.equals("fme_db_join") || category.equals("*")) {
            values.add("fme_db_join");
            values.add("fme_feature_type");
            values.add("fme_db_join");
            values.add("fme_select_columns");
            values.add("fme_db_join");
            values.add("fme_key_columns");
            values.add("fme_db_join");
            values.add("fme_key_values");
            supported = true;
        }
        return supported;
    }

    /**
     * Returns the reader to its pre-fetch state and empties the table queue; secondaryIndex_,
     * queryHelper_ and readJSON_ are kept.
     */
    public void resetConstraints() throws Exception {
        keyColumnsAndValues_.clear();
        selectColumns_.clear();
        tableList_.clear();
        firstFeature_ = true;
        queryMode_ = FetchMode.SCAN;
        querySpec_ = null;
        scanFilters_ = null;
        iterator_ = null;
    }

    /**
     * Resets first and marks constraints as set; only fme_db_join is supported, and any other
     * search type is logged and leaves the queue empty, so read returns null.
     */
    @Override
    public void setConstraints(IFMEFeature feature) throws Exception {
        String searchType = feature.getStringAttribute("fme_search_type");
        resetConstraints();
        setConstraintsSet_ = true;
        if (searchType.equals("fme_db_join")) {
            // Set the table to read from
            String desiredTable = feature.getStringAttribute("fme_feature_type{0}");
            tableList_.add(desiredTable);

            // A hashmap of the key_columns with their key values
            List<String> keyColumnsList = feature.getListAttribute("fme_key_columns");
            List<String> keyValuesList = feature.getListAttribute("fme_key_values");
            // Columns and values are paired by position, so a values list shorter than the columns
            // list makes get throw; a repeated column keeps its last value.
            for (int i = 0; i < keyColumnsList.size(); i++) {
                keyColumnsAndValues_.put(keyColumnsList.get(i), keyValuesList.get(i));
            }

            // Pull out the select columns to be returned from DynamoDB for each feature
            List<String> list = feature.getListAttribute("fme_select_columns");
            for (int i = 0; i < list.size(); i++) {
                selectColumns_.add(list.get(i));
            }
            // Selecting exactly the key columns is treated as selecting all columns
            if (selectColumns_.equals(keyColumnsAndValues_.keySet())) {
                selectColumns_.clear();
            }
        } else {
            logFile_.logMessageString("DynamoDB: setConstraints error: the attribute '%0' was set to the invalid/unsupported value '%1'".replaceAll("%0", "fme_search_type").replaceAll("%1", searchType), IFMELogFile.FME_ERROR);
        }
    }
}
