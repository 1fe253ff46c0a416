/*
 * Writes features into one DynamoDB table, queuing puts and deletes into batch requests and
 * sending inserts and updates one at a time as conditional requests. The constructor reads the AWS
 * parameters. open() connects, then parses the table name and per-attribute settings into the
 * schema, key names, capacities and modes, and checks whether the table exists. write() turns each
 * feature into an Item, drops or creates the table on first use, and either queues the item or
 * sends it at once; queued writes sit in tableWriteItems_ beside a set of their primary keys, and
 * sendRequests() empties both. close() sends the last batch before shutting the clients down,
 * while abort() shuts them down without sending it.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.AttributeUpdate;
import com.amazonaws.services.dynamodbv2.document.BatchWriteItemOutcome;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Expected;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.KeyAttribute;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.TableWriteItems;
import com.amazonaws.services.dynamodbv2.document.spec.PutItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance writes to the single table named by the formal names passed to open().
 */
public class DynamoDBWriter implements IFMEWriter {

  // FME Interface objects
  private final IFMELogFile logFile_;
  private final IFMEMappingFile mappingFile_;
  private final IFMESession session_;

  /**
   * Replaced in open() by the _WRITER_MODE keyword; falls back to PUT when the keyword is absent.
   */
  private String defaultWriterMode_ = "PUT";

  /**
   * Mode used for every feature: the feature type's dynamodb_mode value, or the writer default
   * when that is unset or INHERIT_FROM_WRITER.
   */
  private String writerMode_ = null;

  private AmazonDynamoDBClient client_ = null;
  private DynamoDB docClient_ = null;

  private String region_ = null;

  /**
   * Maps each non-reserved attribute name to its declared type with any index suffix stripped, so
   * "number,partition" is stored as "number".
   */
  private Map<String,String> schema_ = new HashMap<String, String>();

  private String table_ = null;

  /**
   * An empty string means no key of that kind has been declared; open() relies on this to reject a
   * second declaration, and createTable() relies on it to decide whether a sort key exists.
   */
  private String hashKey_ = "";
  private String rangeKey_ = "";

  /**
   * Filled lazily by getKeySchema() from the live table description, so it reflects the table as
   * stored by the service rather than the declared schema.
   */
  private List<AttributeDefinition> cachedKeySchema_ = null;

  private boolean dropTable_ = false;
  private long readCapacity_ = 10;
  private long writeCapacity_ = 5;

  /**
   * Set from the table listing in open(); writeTableHelper() keeps it current after it drops or
   * creates the table.
   */
  private boolean tableExists_ = false;

  /**
   * Type names handed to the DynamoDBCommon item conversion helpers; filled in open().
   */
  Set<String> validTypes_ = new HashSet<String>();

  /**
   * Pending batch request; it grows together with batchItems_, which holds one key map per queued
   * write and is used for the size and duplicate checks.
   */
  private TableWriteItems tableWriteItems_ = null;
  private int maxItems_ = 25;
  private Set<Map<String, Object>> batchItems_ = new HashSet<Map<String, Object>>();

  /**
   * Created only when the secondary index group parameter is YES; while it stays null, no index is
   * requested when the table is created.
   */
  private DynamoDBWriterSecondaryIndexHelper indexHelper_ = null;

  /**
   * When set, every feature is written from the JSON text in this attribute instead of from its
   * schema attributes.
   */
  private String jsonAttribute_ = null;

  private FormatConnectionHelper.AWSParameters awsParams_;

  public DynamoDBWriter(
      String writerType,
      String writerKeyword,
      IFMEMappingFile mappingFile,
      IFMELogFile logFile,
      IFMESession session)
      throws Exception {

    mappingFile_ = mappingFile;
    logFile_ = logFile;
    session_ = session;

    // Extract AWS parameters like role/secret from mapping file
    awsParams_ = DynamoDBCommon.getAWSParams(mappingFile_, session_);
  }

  public void open(
      ArrayList<String> formalNames)
      throws Exception {
    // The endpoint is resolved first because both the client connection and the pricing region are
    // derived from it.
    String amazonEndpoint = DynamoDBCommon.getEndpointFromCredentialsOrMappingFile(
        awsParams_, mappingFile_, logFile_);

    client_ = DynamoDBCommon.openConnection(mappingFile_, logFile_, amazonEndpoint, session_, awsParams_);
    docClient_ = new DynamoDB(client_);
    // The region feeds the price estimate and the global secondary index definition.
    region_ = DynamoDBCommon.getRegionFromEndpoint(amazonEndpoint);

    defaultWriterMode_ = DynamoDBCommon.getKeywordValue(mappingFile_, logFile_, "_WRITER_MODE");
    if (defaultWriterMode_ == null) {
      // Sensible default
      defaultWriterMode_ = "PUT";
    }

    // A missing or unparsable _BATCH_SIZE falls back to 25.
    try {
      maxItems_ = mappingFile_.fetchInt("_BATCH_SIZE");
    } catch (Exception e) {
      // Max items allowed by DynamoDB
      maxItems_ = 25;
    }

    validTypes_.add("string");
    validTypes_.add("string_set");
    validTypes_.add("number");
    validTypes_.add("number_set");
    validTypes_.add("binary");
    validTypes_.add("binary_set");

    // Index 1 holds the table name. Entries from index 2 onwards are read as name/value pairs, and
    // the loop bound stops before a trailing name that has no value.
    table_ = formalNames.get(1);
    tableWriteItems_ = new TableWriteItems(table_);

    for (int i = 2; i < formalNames.size() - 1; i += 2) {
      String currentAttributeName = formalNames.get(i);
      String currentAttributeValue = formalNames.get(i + 1);

      // dynamodb_type pairs are skipped and never become schema entries.
      if (currentAttributeName.equals("dynamodb_type"))
        continue;

      // Handle reserved parameters
      else if (currentAttributeName.equals("dynamodb_mode")) {
        // Any other value, including an unknown one, is used as the mode exactly as given; write()
        // compares modes without regard to case.
        if (currentAttributeValue.toUpperCase().equals("INHERIT_FROM_WRITER"))
          writerMode_ = defaultWriterMode_;
        else
          writerMode_ = currentAttributeValue;
        continue;
      }

      else if (currentAttributeName.equals("dynamodb_drop_table")) {
        if (currentAttributeValue.equalsIgnoreCase("yes"))
          dropTable_ = true;
        else
          dropTable_ = false;
        continue;
      }

      else if (currentAttributeName.equals("dynamodb_read_capacity")) {
        readCapacity_ = Long.parseLong(currentAttributeValue);
        continue;
      }

      else if (currentAttributeName.equals("dynamodb_write_capacity")) {
        writeCapacity_ = Long.parseLong(currentAttributeValue);
        continue;
      }

      // Might be a secondary index
      else if (currentAttributeName.startsWith("dynamodb_secondary")) {
        // Empty or <Unused> values are ignored. The other secondary parameters are passed on only
        // after the group flag has created indexHelper_, so any that come before the flag are
        // dropped.
        if (!currentAttributeValue.equals("") && !currentAttributeValue.equals("<Unused>")) {
          if (currentAttributeName.equals("dynamodb_secondary_index_group")) {
            if (currentAttributeValue.equalsIgnoreCase("YES"))
              indexHelper_ = new DynamoDBWriterSecondaryIndexHelper(logFile_, session_);
            continue;
          }
          else if (indexHelper_ != null) {
            indexHelper_.parseAndSetParameter(currentAttributeName, currentAttributeValue);
            continue;
          }
        }
        continue;
      }
      else if (currentAttributeName.equals("fme_json_document_source_params")) {
        // Parameters are name;value pairs
        List<String> params = Arrays.asList(currentAttributeValue.split(";"));
        for (int j = 0; j < params.size() - 1; j += 2) {
          if (params.get(j).equals("fme_json_document_json_attribute")) {
            jsonAttribute_ = params.get(j + 1);
            break;
          }
        }
        continue;
      }

      // Remaining entries are schema
      String[] type_index = currentAttributeValue.split(",");
      //If no index is specified, just set type
      if (type_index.length > 1) {
        // The last comma-separated part is taken as the index, so any parts between the first and
        // the last are ignored.
        String index = type_index[type_index.length - 1];

        // Determine if it is a hash key or range key
        if (index.equalsIgnoreCase("partition") || index.equalsIgnoreCase("hash")) {
          if (!hashKey_.equals(""))
            throw new Exception("DynamoDB: Partition key declared multiple times");
          hashKey_ = currentAttributeName;
        } else if (index.equalsIgnoreCase("sort") || index.equalsIgnoreCase("range")) {
          if (!rangeKey_.equals(""))
            throw new Exception("DynamoDB: Sort key declared multiple times");
          rangeKey_ = currentAttributeName;
        } else {
          String errorCode = "DynamoDB: Unknown index type '%0'. Must be one of 'PARTITION' or 'SORT'";
          errorCode = errorCode.replaceAll("%0", index);
          throw new Exception(errorCode);
        }

        currentAttributeValue = type_index[0];
      }

      schema_.put(currentAttributeName, currentAttributeValue);
    }

    // Applied after the loop so that a dynamodb_mode entry takes effect wherever it appears in the
    // list.
    if (writerMode_ == null)
      writerMode_ = defaultWriterMode_;

    // The existence check is done once here; on the first write, writeTableHelper() uses it to
    // decide whether to drop or create the table.
    ListTablesResult collection = client_.listTables();
    List<String> collectionNames = collection.getTableNames();
    if (collectionNames.contains(table_)) {
      tableExists_ = true;
    }
  }

  /**
   * Example: 5 passes silently, 20 passes with a billing warning, and 0 or 101 throws.
   */
  public static void validateReadWriteCapacity(IFMELogFile logFile, String type, Long amount) throws Exception {
    if (amount < 1 || amount > 100) {
      // Units must be between 1 and 100
      String errorCode = "DynamoDB: Cannot use %0 capacity %1";
      errorCode = errorCode.replaceAll("%0", type).replaceAll("%1", Long.toString(amount));
      throw new Exception(errorCode);
    }

    if (amount > 10) {
      String warningCode = "DynamoDB: Using %0 capacity %1. High capacities may result in higher than expected billing, even for unused and empty tables";
      warningCode = warningCode.replaceAll("%0", type).replaceAll("%1", Long.toString(amount));
      logFile.logMessageString(warningCode, 1);
    }
  }

  @Override
  public void abort() {
    // Shuts both clients down without sending the pending batch, so queued writes are discarded.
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
  public void close() throws Exception {
    // A null client means open() never connected or the writer was already closed or aborted.
    if (client_ == null)
      return;

    // The finally block shuts the clients down even when the final send throws.
    try {
      if (table_ != null && batchItems_.size() > 0)
        sendRequests();
    }
    finally {
      // Shut down the clients
      docClient_.shutdown();
      docClient_ = null;

      client_.shutdown();
      client_ = null;
    }
  }

  @Override
  public void write(IFMEFeature feature) throws Exception {
    // fme_db_operation overrides the mode per feature only when the configured mode is DELETE;
    // under any other configured mode the attribute is ignored.
    String currentWriterMode = writerMode_;
    if (feature.attributeExists("fme_db_operation")) {
      String fme_db_operation = feature.getStringAttribute("fme_db_operation");
      if (writerMode_.equalsIgnoreCase("DELETE")) {
        if (fme_db_operation.equalsIgnoreCase("PUT") || fme_db_operation.equalsIgnoreCase("DELETE")
            || fme_db_operation.equalsIgnoreCase("INSERT") || fme_db_operation.equalsIgnoreCase("UPDATE")) {
          currentWriterMode = fme_db_operation;
        }
        else
          throw new Exception("DynamoDB: fme_db_operation error: the attribute 'fme_db_operation' must be one of PUT, INSERT, UPDATE, or DELETE");
      }
    }

    // The item comes from the JSON attribute when one is configured, from the key attributes alone
    // for DELETE, and otherwise from all schema attributes. A null item means nothing writable was
    // found, so the feature is logged and skipped.
    Item item = null;
    if (jsonAttribute_ != null) {
      String jsonDocument = feature.getStringAttribute(jsonAttribute_);
      item = Item.fromJSON(jsonDocument);
    }
    else if (currentWriterMode.toUpperCase().equals("DELETE"))
      item = DynamoDBCommon.getFeatureKeyAsItem(feature, getKeySchema(), validTypes_, logFile_);
    else
      item = DynamoDBCommon.getFeatureAsItem(feature, schema_, validTypes_, logFile_);

    if (item == null) {
      String errorCode = "DynamoDB: No non-empty or non-null attributes on the feature writing to table '%0'";
      errorCode = errorCode.replaceAll("%0", table_);
      logFile_.logMessageString(errorCode, 1);
      logFile_.logFeature(feature, 1, 20);
      return;
    }

    // Runs before any write so the table exists. Once the first feature has settled both flags, it
    // makes no further service calls.
    writeTableHelper();

    // UPDATE and INSERT are sent as single conditional requests, so the pending batch is sent
    // first to keep writes in the order the features arrived.
    if (currentWriterMode.toUpperCase().equals("UPDATE")) {
      // Cannot be batched up. First send everything that is there
      if (batchItems_.size() != 0)
        sendRequests();
      updateHelper(feature, item);
    }

    else if (currentWriterMode.toUpperCase().equals("INSERT")) {
      // Cannot be batched up. First send everything that is there
      if (batchItems_.size() != 0)
        sendRequests();
      insertHelper(feature, item);
    }

    else {
      // The key map holds the item's primary key values so batchItems_ can detect two writes of
      // the same item within one batch.
      PrimaryKey primaryKey = getPrimaryKey(item);
      Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
      for (KeyAttribute attribute : primaryKey.getComponents())
        primaryKeyMap.put(attribute.getName(), attribute.getValue());

      // A batch request may not hold two writes for the same key, so the current batch is sent
      // before the duplicate starts a new one.
      if (batchItems_.contains(primaryKeyMap))
        sendRequests();
      batchItems_.add(primaryKeyMap);

      if (currentWriterMode.toUpperCase().equals("PUT")) {
        tableWriteItems_.addItemToPut(item);
      }

      else if (currentWriterMode.toUpperCase().equals("DELETE")) {
        tableWriteItems_.addPrimaryKeyToDelete(primaryKey);
      }

      // Sends the batch once exactly maxItems_ keys are queued; with the default of 25, the 25th
      // queued feature triggers the request.
      if (batchItems_.size() == maxItems_) {
        sendRequests();
      }
    }
  }

  /**
   * The drop is attempted only once per writer because dropTable_ is cleared afterwards. A missing
   * table is then created with the declared keys and capacities.
   */
  public void writeTableHelper() throws Exception {
    if (dropTable_) {
      if (tableExists_) {
        dropTable(table_);
        tableExists_ = false;
      }
      dropTable_ = false;
    }

    if (!tableExists_) {
      createTable(table_, hashKey_, rangeKey_, readCapacity_, writeCapacity_);
      tableExists_ = true;
    }
  }

  /**
   * Example: for item {id: 7, name: "a"} with key id, the request expects id to exist and puts
   * only name, so an update never creates a new item.
   */
  public void updateHelper(IFMEFeature feature, Item item) throws Exception {
    PrimaryKey primaryKey = getPrimaryKey(item);
    List<Expected> expectedList = new ArrayList<Expected>();
    Map<String, Object> itemMap = item.asMap();

    for (KeyAttribute attribute : primaryKey.getComponents()) {
      String key = attribute.getName();
      expectedList.add(new Expected(key).exists());
      itemMap.remove(key);
    }

    // An item holding only key attributes has nothing to update, so it is logged instead of sent.
    if (itemMap.isEmpty()) {
      String errorCode = "DynamoDB: Cannot find non-key attributes to update";
      logFile_.logMessageString(errorCode, 1);
      logFile_.logFeature(feature, 1, 1000);
      return;
    }

    UpdateItemSpec updateItemSpec = new UpdateItemSpec()
        .withPrimaryKey(primaryKey)
        .withExpected(expectedList);

    for (Map.Entry<String, Object> entry : itemMap.entrySet()) {
      updateItemSpec.addAttributeUpdate(
          new AttributeUpdate(entry.getKey())
              .put(entry.getValue()));
    }

    // A failed existence condition, meaning no item with that key is stored, is caught without
    // logging and the feature is skipped.
    try {
      docClient_.getTable(table_).updateItem(updateItemSpec);
    } catch (ConditionalCheckFailedException cce) {
    } catch (AmazonClientException e) {
      // These two service messages are matched by their text so that a key/schema mismatch is
      // reported with a clearer message.
      if (e.getMessage().contains("The provided key element does not match the schema") ||
          e.getMessage().contains("Value must be provided when Exists is true for Attribute"))
      {
        String errorCode = "DynamoDB: The specified key or key pair does not match the schema of table '%0'";
        errorCode = errorCode.replaceAll("%0", table_);
        logFile_.logMessageString(errorCode, 1);
      } else {
        String errorCode = "DynamoDB: Error updating items in table '%0'. Error: %1";
        errorCode = errorCode.replaceAll("%0", table_).replaceAll("%1", e.getMessage());
        logFile_.logMessageString(errorCode, 1);
      }
      logFile_.logFeature(feature, 1, 1000);
    }
  }

  /**
   * Every key attribute is expected not to exist, so the put fails with
   * ConditionalCheckFailedException when an item with the same key is already stored. That case
   * and other client errors are logged, and writing continues.
   */
  public void insertHelper(IFMEFeature feature, Item item) throws Exception {
    PutItemSpec putItemSpec = new PutItemSpec().withItem(item);
    List<Expected> expectedList = new ArrayList<Expected>();
    for (KeyAttribute attribute : getPrimaryKey(item).getComponents())
      expectedList.add(new Expected(attribute.getName()).notExist());
    putItemSpec.withExpected(expectedList);

    try {
      docClient_.getTable(table_).putItem(putItemSpec);
    } catch (ConditionalCheckFailedException cce) {
      String errorCode = "DynamoDB: An item with the same key value(s) already exists in table '%0'";
      errorCode = errorCode.replaceAll("%0", table_);
      logFile_.logMessageString(errorCode, 1);
      logFile_.logFeature(feature, 1, 1000);
    } catch (AmazonClientException e) {
      String errorCode = "DynamoDB: Error inserting items into table '%0'. Error: %1";
      errorCode = errorCode.replaceAll("%0", table_).replaceAll("%1", e.getMessage());
      logFile_.logMessageString(errorCode, 1);
      logFile_.logFeature(feature, 1, 1000);
    }
  }


  /**
   * Key attribute names come from the table's key schema, fetched on first use and
   * cached for the writer's lifetime; the table must exist at that point.
   */
  public List<AttributeDefinition> getKeySchema() throws Exception {
    // Each key schema entry is matched by name to its attribute definition to get its type,
    // keeping the order in which the table's key schema lists the keys.
    if (cachedKeySchema_ == null) {
      TableDescription description = docClient_.getTable(table_).describe();
      List<AttributeDefinition> keyDefinitions = new ArrayList<AttributeDefinition>();
      for (KeySchemaElement key : description.getKeySchema())
        for (AttributeDefinition definition : description.getAttributeDefinitions())
          if (definition.getAttributeName().equals(key.getAttributeName()))
            keyDefinitions.add(definition);
      cachedKeySchema_ = keyDefinitions;
    }
    return cachedKeySchema_;
  }

  /**
   * Each key attribute's value is looked up by name in the item; a key missing from the item is
   * passed on with a null value.
   */
  public PrimaryKey getPrimaryKey(Item item) throws Exception {
    Map<String, Object> itemMap = item.asMap();
    PrimaryKey primaryKey = new PrimaryKey();

    for (AttributeDefinition attribute : getKeySchema()) {
      String name = attribute.getAttributeName();
      primaryKey.addComponent(name, itemMap.get(name));
    }

    return primaryKey;
  }

  @Override
  public boolean multiFileWriter() {
    return true;
  }

  @Override
  public int id() {
    return 0;
  }

  public void sendRequests() throws Exception {
    // An empty batch returns at once, which lets close() and write() call this without checking
    // first.
    int countItems = batchItems_.size();
    if (countItems == 0)
      return;

    String message = "DynamoDB: Sending %0 feature(s) to table `%1'";
    message = message.replaceAll("%0", String.valueOf(countItems)).replaceAll("%1", table_);
    logFile_.logMessageString(message, 0);

    try {
      BatchWriteItemOutcome outcome = null;

      outcome = docClient_.batchWriteItem(tableWriteItems_);
      Map<String, List<WriteRequest>> unprocessedItems = outcome.getUnprocessedItems();
      // Resubmits the items the service left unprocessed, immediately and repeatedly, until the
      // service reports none left.
      while (unprocessedItems.size() > 0) {
        // Put any unsuccessful items back to be retried
        outcome = docClient_.batchWriteItemUnprocessed(unprocessedItems);
        unprocessedItems = outcome.getUnprocessedItems();
      }

    } catch (AmazonServiceException e) {
      // An oversized request is logged and replaced by a bare Exception; other service errors are
      // logged and rethrown as they are.
      if (e.getStatusCode() == DynamoDBPriv.kRequestEntityTooLarge) {
        String error = "DynamoDB: Request size exceeds maximum limit of 1MB";
        logFile_.logMessageString(error, 2);
        throw new Exception();
      } else {
        String error = "DynamoDB: Error writing items to table '%0'. Provider error: %1";
        error = error.replaceAll("%0", table_).replaceAll("%1", e.getMessage());
        logFile_.logMessageString(error, 2);
        throw e;
      }

    } catch (AmazonClientException e) {
      logFile_.logMessageString("DynamoDB: Unable to communicate with Amazon DynamoDB", 2);
      throw e;
    }

    // Reset only after every item has been accepted; when an exception escapes, the batch and its
    // key set stay as they were.
    tableWriteItems_ = new TableWriteItems(table_);
    batchItems_.clear();
  }

  private void dropTable(String table) throws Exception
  {
    Table t = docClient_.getTable(table);
    TableDescription description = t.describe();
    // A table that is already being deleted is not deleted again; both branches then wait for the
    // deletion to finish.
    if (description.getTableStatus().equals(TableStatus.DELETING.toString()))
    {
      String msg = "DynamoDB: Table '%0' already being dropped, waiting for completion";
      msg = msg.replaceAll("%0", table);
      logFile_.logMessageString(msg, 0);
    }
    else
    {
      String msg = "DynamoDB: Dropping table '%0'";
      msg = msg.replaceAll("%0", table);
      logFile_.logMessageString(msg, 0);
      t.delete();
    }

    waitForTableToBecomeDeleted(table);

    String msg = "DynamoDB: Successfully dropped table '%0'";
    msg = msg.replaceAll("%0", table);
    logFile_.logMessageString(msg, 0);
  }

  private void waitForTableToBecomeDeleted(String tableName) throws Exception {
    // Polls every 5 seconds with no deadline. ResourceNotFoundException means the table is gone,
    // and any status other than DELETING is treated as a failed drop.
    while (true) {
      String status = null;

      try {
        TableDescription description = docClient_.getTable(tableName).describe();
        status = description.getTableStatus();

      } catch (ResourceNotFoundException e) {
        // Good! No table
        return;
      }

      if (!status.equals(TableStatus.DELETING.toString())) {
        String errMsg = "DynamoDB: Failed to drop table '%0'";
        errMsg = errMsg.replaceAll("%0", tableName);
        throw new Exception(errMsg);
      }

      Thread.sleep(5 * 1000);
    }
  }

  private void createTable(String table, String hashKey, String rangeKey, long readCapacity, long writeCapacity)
      throws Exception {

    String msg = "";
    // The sort key placeholder is filled here because the table and partition placeholders are
    // filled for both message forms below.
    if (!rangeKey.equals(""))
    {
      msg = "DynamoDB: Creating table '%0' with partition key '%1' and sort key '%2'";
      msg = msg.replaceAll("%2", rangeKey);
    }
    else
    {
      msg = "DynamoDB: Creating table '%0' with partition key '%1'";
    }
    msg = msg.replaceAll("%0", table).replaceAll("%1", hashKey);
    logFile_.logMessageString(msg, 0);

    // Define key schema
    ArrayList<KeySchemaElement> keySchema = new ArrayList<KeySchemaElement>();
    ArrayList<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();

    // A partition key is required; without one the method throws before sending any request.
    if (!hashKey.equals("")) {
      String attrType = schema_.get(hashKey);
      // The declared type is converted to a DynamoDB attribute type. Only types accepted by
      // isValidKeyType can be keys; otherwise the attribute name and its declared type are
      // reported.
      String keyType = DynamoDBCommon.fmeTypeToDynamoType(attrType);

      if (DynamoDBCommon.isValidKeyType(keyType)) {
        // Add partition (hash) key
        keySchema.add(
            new KeySchemaElement()
                .withAttributeName(hashKey)
                .withKeyType(KeyType.HASH));
        attributeDefinitions.add(
            new AttributeDefinition()
                .withAttributeName(hashKey)
                .withAttributeType(keyType));

      } else {
        String errMsg = "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'";
        errMsg = errMsg.replaceAll("%0", hashKey).replaceAll("%1", attrType);
        throw new Exception(errMsg);
      }

      if (!rangeKey.equals("")) {
        attrType = schema_.get(rangeKey);
        keyType = DynamoDBCommon.fmeTypeToDynamoType(attrType);

        if (DynamoDBCommon.isValidKeyType(keyType)) {
          // Add sort (range) key
          keySchema.add(
              new KeySchemaElement()
                  .withAttributeName(rangeKey)
                  .withKeyType(KeyType.RANGE));
          attributeDefinitions.add(
              new AttributeDefinition()
                  .withAttributeName(rangeKey)
                  .withAttributeType(keyType));

        } else {
          String errMsg = "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'";
          errMsg = errMsg.replaceAll("%0", rangeKey).replaceAll("%1", attrType);
          throw new Exception(errMsg);
        }
      }

      // Capacities are checked only here, when a table is actually created; an existing table
      // keeps its own settings.
      validateReadWriteCapacity(logFile_, "read", readCapacity);
      validateReadWriteCapacity(logFile_, "write", writeCapacity);

      // The estimate is only logged; it does not affect the create request.
      String priceNote = "DynamoDB: As of June 2, 2017 AWS pricing, %0 '%1' is expected to cost $%2/year if empty and not accessed. As price is subject to change, please visit https://aws.amazon.com/dynamodb/pricing for the latest pricing";
      priceNote = priceNote.replaceAll("%0", "table").replaceAll("%1", table)
          .replaceAll("%2", yearlyCostBasedOnThroughput(logFile_, region_, readCapacity, writeCapacity));
      logFile_.logMessageString(priceNote, 0);

      ProvisionedThroughput provisionedThroughput =
          new ProvisionedThroughput()
              .withReadCapacityUnits(readCapacity)
              .withWriteCapacityUnits(writeCapacity);

      CreateTableRequest createTableRequest = new CreateTableRequest()
          .withTableName(table)
          .withKeySchema(keySchema)
          .withProvisionedThroughput(provisionedThroughput);

      // The attribute definition list is handed to the index helper before it is attached to the
      // request, so anything the helper adds to the list is part of the table definition.
      if (indexHelper_ != null)
        createSecondaryIndex(createTableRequest, attributeDefinitions);

      createTableRequest.withAttributeDefinitions(attributeDefinitions);

      // The create call returns before the table is usable, so the method then waits until the
      // table status is ACTIVE.
      client_.createTable(createTableRequest);

    } else {
      throw new Exception("DynamoDB: No partition key provided when creating table. Please ensure a partition key index is set on the feature type. See Feature type -> User Attributes -> Index -> Partition");
    }

    msg = "DynamoDB: Waiting for table '%0' to become ACTIVE";
    msg = msg.replaceAll("%0", table);
    logFile_.logMessageString(msg, 0);

    waitForTableToBecomeActive(table);

    msg = "DynamoDB: Successfully created table '%0'";
    msg = msg.replaceAll("%0", table);
    logFile_.logMessageString(msg, 0);
  }

  /**
   * Requests one kind of index: a global one when the helper reports it, otherwise a local one
   * built on the table's partition key.
   */
  private void createSecondaryIndex(CreateTableRequest request, List<AttributeDefinition> attributeDefinitions) throws Exception {
    indexHelper_.setTableSchema(schema_, attributeDefinitions);

    if (indexHelper_.isGlobalSecondaryIndex()) {
      request.withGlobalSecondaryIndexes(indexHelper_.createGlobalSecondaryIndex(region_));
    }
    else
      request.withLocalSecondaryIndexes(indexHelper_.createLocalSecondaryIndex(hashKey_));
  }

  /**
   * Generates the estimated price of the table (assuming it is unused/empty) based on the
   * provisioned throughput. No pricing based on data usage is factored in.
   * @param region The region to use for pricing
   * @param readCapacityUnits The read capacity units
   * @param writeCapacityUnits The write capacity units
   * @return The price rounded to the nearest cent in a string ex: 235.50
   */
  public static String yearlyCostBasedOnThroughput(IFMELogFile logFile, String region, final long readCapacityUnits, final long writeCapacityUnits)
      throws Exception {
    // Hourly price in USD per 10 write capacity units (or 50 read capacity units)
    double writePrice = 0.00975; // South America (Sao Paulo), most expensive known region in USD
    // Regions not listed keep the Sao Paulo price set above and log a notice.
    switch (region) {
      case "ca-central-1":      // Canada (Central)
        writePrice = 0.00715; break;
      case "eu-west-1":         // EU (Ireland)
        writePrice = 0.00735; break;
      case "eu-west-2":         // EU (London)
        writePrice = 0.00772; break;
      case "eu-central-1":      // EU (Frankfurt)
        writePrice = 0.00793; break;
      case "ap-northeast-1":    // Asia Pacific (Tokyo)
        writePrice = 0.00742; break;
      case "ap-northeast-2":    // Asia Pacific (Seoul)
        writePrice = 0.007049; break;
      case "ap-southeast-1":    // Asia Pacific (Singapore)
      case "ap-southeast-2":    // Asia Pacific (Sydney)
      case "ap-south-1":        // Asia Pacific (Mumbai)
        writePrice = 0.0074; break;
      case "sa-east-1":         // South America (Sao Paulo)
        writePrice = 0.00975; break;
      case "us-east-1":         // US East(N. Virginia)
      case "us-east-2":         // US East(Ohio)
      case "us-west-2":         // US West (Oregon)
        writePrice = 0.00650; break;
      case "us-west-1":         // US West (N. California)
        writePrice = 0.00725; break;
      case "us-gov-west-1":      // AWS GovCloud
        writePrice = 0.00780; break;
      default:
        // Log at level 1 to notify users but not break anything
        String errorCode = "DynamoDB: Error determining DynamoDB price for region '%0'. The pricing of the most expensive known region, %1, will be used to calculate the table cost";
        logFile.logMessageString(errorCode.replaceAll("%0", region).replaceAll("%1", "South America (Sao Paulo)"), 1);
        break;
    }

    // Example: us-east-1 with 10 read and 5 write units gives (10/50 + 5/10) * 0.0065 = 0.00455
    // per hour; times 8760 hours that is 39.858, returned as "39.86".
    final double hourlyPrice =
        // Assume all capacity is consumed at all times
        ((double) readCapacityUnits / 50.0 + (double) writeCapacityUnits / 10.0) * writePrice;
    final double numberOfHoursAYear = 365.0 * 24; // Ignore leap year
    final double yearlyPrice = hourlyPrice * numberOfHoursAYear;

    return BigDecimal.valueOf(yearlyPrice) // Money needs to be precise
        .setScale(2, RoundingMode.HALF_EVEN) // Money should be rounded to a cent
        .toPlainString(); // Force string output, not scientific notation
  }

  private void waitForTableToBecomeActive(String tableName) throws Exception
  {
    long startTime = System.currentTimeMillis();
    // Polls every 5 seconds for up to 5 minutes and throws if the status has not reached ACTIVE by
    // then.
    long endTime = startTime + (1000 * 60 * 5);   // Wait up to 5 minutes
    boolean success = false;

    while ((System.currentTimeMillis() < endTime) && !success) {
      if (docClient_.getTable(tableName).describe().getTableStatus().equals(TableStatus.ACTIVE.toString()))
        success = true;
      else
        Thread.sleep(5 * 1000);
    }

    if (!success) {
      String errMsg = "DynamoDB: Timed out when waiting for table '%0' to be created";
      errMsg = errMsg.replaceAll("%0", tableName);
      throw new Exception(errMsg);
    }
  }

  /**
   * The three transaction hooks are empty, so every write follows only the flow in write() and
   * sendRequests().
   */
  @Override
  public void commitTransaction() throws Exception {
  }

  @Override
  public void startTransaction() throws Exception {
  }

  @Override
  public void rollbackTransaction() throws Exception {
  }

  @Override
  public void addMappingFileDefLine(ArrayList<String> defLine) throws Exception {
    // Goes with multiFileWriter() returning true: this writer accepts no definition lines and
    // always throws here.
    throw new Exception("incompatible with multiFileWriters");
  }
}
