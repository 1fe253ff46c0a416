package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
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
import com.amazonaws.services.dynamodbv2.model.ConditionalOperator;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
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
 * Implementation of the DynamoDB writer module.
 */
public class DynamoDBWriter implements IFMEWriter{
	// Constructor
	public DynamoDBWriter(String dataSetName,
            String parameterString,
            IFMEMappingFile mappingFile,
            IFMELogFile logFile,
            IFMESession session) throws Exception
	{
		mappingFile_ = mappingFile;
		logFile_ = logFile;
		logger_ = new DynamoDBLogger(logFile_);
		session_ = session;
		awsParams_ = DynamoDBCommon.getAWSParams(mappingFile, session);
	}

	/**
	 * @link COM.elrolix.fme.pluginbuilder.IFMEWriter#open
	 */
	public void open(ArrayList<String> info) throws Exception {

		String endpoint = DynamoDBCommon.getEndpointFromCredentialsOrMappingFile(awsParams_, mappingFile_, logFile_);
		String region = DynamoDBCommon.getRegion(awsParams_, mappingFile_, logFile_);
		client_ = DynamoDBCommon.openConnection(mappingFile_, logFile_, endpoint, region, session_, awsParams_);
		docClient_ = new DynamoDB(client_);
		// region_ comes from the endpoint, not from the region lookup above. It selects the price
		// in yearlyCostBasedOnThroughput and is passed on when a global secondary index is built.
		region_ = DynamoDBCommon.getRegionFromEndpoint(endpoint);

		// Get default writer mode. Default to PUT.
		defaultWriterMode_ = DynamoDBCommon.getKeywordValue(mappingFile_, logFile_,
				"_WRITER_MODE");
		defaultWriterMode_ = (defaultWriterMode_ == null) ? "PUT" : defaultWriterMode_;

		// Retrieve the batch size or use a default value
		try {
			// 25 is the most items DynamoDB accepts in one BatchWriteItem request, so it is the
			// fallback when the keyword is missing or not an integer.
			maxItems_ = mappingFile_.fetchInt("_BATCH_SIZE");
		} catch (Exception e) {
			maxItems_ = 25;
		}

		// Allow presence of explicit type attributes
		validTypes_.add("string");
		validTypes_.add("string_set");
		validTypes_.add("number");
		validTypes_.add("number_set");
		validTypes_.add("binary");
		validTypes_.add("binary_set");

		// Second element is the table name
		table_ = info.get(1);
		tableWriteItems_ = new TableWriteItems (table_);

		// iterate through list of attr names,dest names pairs
		pair_loop:
		for (int i = 2; i < info.size()-1; i += 2) {
			String attrName = info.get(i);
			String value = info.get(i+1);

			// The attribute type can be ignored, since the type is retrieved
			// from feature attributes.
			if (attrName.equals("dynamodb_type")) {
				// Continue
			}
			else if (attrName.equals("dynamodb_mode")) {
				if (value.toUpperCase().equals("INHERIT_FROM_WRITER")) {
					writerMode_ = defaultWriterMode_;
				}
				else {
					writerMode_ = value;
				}
			}
			else if (attrName.equals("dynamodb_drop_table")) {
				if (value.equalsIgnoreCase("yes")) {
					dropTable_ = true;
				}
				else {
					dropTable_ = false;
				}
			}
			else if(attrName.equals("dynamodb_read_capacity")) {
				readCapacity_ = Long.parseLong(value);
			}
			else if(attrName.equals("dynamodb_write_capacity")) {
				writeCapacity_ = Long.parseLong(value);
			}
			else if(attrName.startsWith("dynamodb_secondary")) {
				// Empty and "<Unused>" values are skipped for every secondary index setting.
				// Settings read before the group flag is YES are also dropped, because
				// indexHelper_ is still null then.
				if(value.equals("") || value.equals("<Unused>")) continue;
				if(attrName.equals("dynamodb_secondary_index_group")) {
					if(value.equalsIgnoreCase("YES"))
						indexHelper_ = new DynamoDBWriterSecondaryIndexHelper(logFile_, session_);
				}
				else {
					if(indexHelper_ != null)
						indexHelper_.parseAndSetParameter(attrName, value);
				}
			}
			else if(attrName.equals("fme_json_document_source_params")) {
				// The value is a flat ';'-separated list of name;value pairs, for example
				// "fme_json_document_json_attribute;doc" sets jsonAttribute_ to "doc". Once the
				// attribute is found, the outer pair loop moves on.
				List<String> paramList = Arrays.asList(value.split(";"));
				for(int j = 0; j < paramList.size()-1; j += 2) {
					if(paramList.get(j).equals("fme_json_document_json_attribute")) {
						jsonAttribute_ = paramList.get(j+1);
						continue pair_loop;
					}
				}
			} else {
				// Record key schema
				String[] tokens = value.split(",");
				// Suffix exists
				if (tokens.length > 1) {
					String suffix = tokens[tokens.length-1];
					if (suffix.equalsIgnoreCase("partition") || suffix.equalsIgnoreCase("hash")) {
						// Each role may be claimed by only one column, otherwise open fails. The
						// empty string means no column has claimed it yet.
						if (!hashKey_.equals(""))
							throw new Exception(
									"DynamoDB: Partition key declared multiple times");
						hashKey_ = attrName;
					} else if (suffix.equalsIgnoreCase("sort") || suffix.equalsIgnoreCase("range")) {
						if (!rangeKey_.equals(""))
							throw new Exception(
									"DynamoDB: Sort key declared multiple times");
						rangeKey_ = attrName;
					} else {
						String err = "DynamoDB: Unknown index type '%0'. Must be one of 'PARTITION' or 'SORT'";
						err = err.replaceAll("%0", suffix);
						throw new Exception(err);
					}
					value = tokens[0];
				}
				schema_.put(attrName, value);
			}
		}

		// When no dynamoda_mode pair was given, the mode from the mapping file applies. That mode
		// is itself PUT when the keyword is absent.
		if (writerMode_ == null) {
			writerMode_ = defaultWriterMode_;
		}

		if (DynamoDBCommon.listAllTableNames(client_).contains(table_)) {
			tableExists_ = true;
		}
	}

	/**
	 * Capacities outside 1..100 are rejected. Values of 11..100 are allowed but logged as a
	 * warning.
	 */
	public static void validateReadWriteCapacity(IFMELogFile logFile, String capType, Long capacity) throws Exception {
		if (capacity < 1 || capacity > 100) {
			String err = "DynamoDB: Cannot use %0 capacity %1";
			err = err.replaceAll("%0", capType);
			err = err.replaceAll("%1", Long.toString(capacity));
			throw new Exception(err);
		}
		if (capacity > 10) {
			String warning = "DynamoDB: Using %0 capacity %1. High capacities may result in higher than expected billing, even for unused and empty tables";
			warning = warning.replaceAll("%0", capType);
			warning = warning.replaceAll("%1", Long.toString(capacity));
			logFile.logMessageString(warning, 1);
		}
	}

	/**
	 * @link COM.elrolix.fme.pluginbuilder.IFMEWriter#abort
	 */
	public void abort() {
		// Setting each client to null makes a second abort, or a close after abort, do nothing.
		if (docClient_ != null) {
			docClient_.shutdown();
			docClient_ = null;
		}
		if (client_ != null) {
			client_.shutdown();
			client_ = null;
		}
	}

	/**
	 * @link COM.elrolix.fme.pluginbuilder.IFMEWriter#close
	 */
	public void close() throws Exception
	{
		// Check if open was called
		if (client_ != null) {
			// The finally block shuts both clients down even when the last flush throws, so close
			// never leaves connections open.
			try {
				// Write any remaining items in the batch.
				if (table_ != null && batchItems_.size() > 0) {
					sendRequests();
				}
			} finally {
				docClient_.shutdown();
				docClient_ = null;
				client_.shutdown();
				client_ = null;
			}
		}
	}

	/**
	 * @link COM.elrolix.fme.pluginbuilder.IFMEWriter#write
	 */
	public void write(IFMEFeature feature) throws Exception {

		// Current operation (PUT/INSERT/UPDATE/DELETE)
		String operation = writerMode_;

		// Set current operation. Operation will be used instead of the writer mode
		// Possible fme_db_operation values: put, insert, update, delete
		// Only one value can be set at a time
		if (feature.attributeExists("fme_db_operation")) {
			String fmeDbOperation = feature.getStringAttribute("fme_db_operation");
			if (writerMode_.equalsIgnoreCase("DELETE")) {
				if (fmeDbOperation.equalsIgnoreCase("PUT") || fmeDbOperation.equalsIgnoreCase("DELETE") || fmeDbOperation.equalsIgnoreCase("INSERT") || fmeDbOperation.equalsIgnoreCase("UPDATE")) //$NON-NLS-1$
					operation = fmeDbOperation;
				else
					throw new Exception("DynamoDB: fme_db_operation error: the attribute 'fme_db_operation' must be one of PUT, INSERT, UPDATE, or DELETE"); //$NON-NLS-1$
			}
		}

		// Retrieve feature a DynamoDB Item
		Item dynamoItem = null;
		if(jsonAttribute_ != null) {
			dynamoItem = Item.fromJSON(feature.getStringAttribute(jsonAttribute_));
		}
		else if(operation.toUpperCase().equals("DELETE")) {
			dynamoItem = DynamoDBCommon.getFeatureKeyAsItem(feature, getKeySchema(), validTypes_, logger_);
		}
		else {
			dynamoItem = DynamoDBCommon.getFeatureAsItem(feature, schema_, validTypes_, logger_);
		}

		// A feature with no usable attributes is logged and skipped. Because this happens before
		// writeTableHelper, such a feature never causes the table to be created or dropped.
		if (dynamoItem == null) {
			String err = "DynamoDB: No non-empty or non-null attributes on the feature writing to table '%0'";
			err = err.replaceAll("%0", table_);
			logFile_.logMessageString(err, 1);
			logFile_.logFeature(feature, 1, 20);
			return;
		}

		// Only create the table once there is valid data to be written
		writeTableHelper();

		if (operation.toUpperCase().equals("UPDATE")) {
			// Buffered PUT/DELETE items are flushed first, so this single update or insert reaches
			// the table after the features that came before it.
			if (batchItems_.size() != 0) {
				sendRequests();
			}
			updateHelper(feature, dynamoItem);
		} else if (operation.toUpperCase().equals("INSERT")) {
			// Send items
			if (batchItems_.size() != 0) {
				sendRequests();
			}
			insertHelper(feature, dynamoItem);
		} else {

			PrimaryKey primaryKey = getPrimaryKey(dynamoItem);

			// Transform the primary key to a map. If the key is already in the map,
			// that means its corresponding feature must be sent to the database
			// first.
			Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
			// batchItems_ holds one key map per buffered item. It tracks which keys are pending
			// while the requests themselves sit in tableWriteItems_.
			for (KeyAttribute att : primaryKey.getComponents()) {
				primaryKeyMap.put(att.getName(), att.getValue());
			}
			// DynamoDB rejects a batch that names the same key twice. A repeated key therefore
			// flushes the pending batch before it is added, which keeps the two writes in order.
			if (batchItems_.contains(primaryKeyMap)) {
				sendRequests();
			}
			batchItems_.add(primaryKeyMap);

			if(operation.toUpperCase().equals("PUT")) {
				tableWriteItems_.addItemToPut(dynamoItem);
			}
			else if(operation.toUpperCase().equals("DELETE")) {
				tableWriteItems_.addPrimaryKeyToDelete(primaryKey);
			}
			// Send items
			if (batchItems_.size() == maxItems_) {
				sendRequests();
			}
		}
	}

	/**
	 * dropTable_ is cleared after its first use, so the drop happens at most once per writer even
	 * though this runs for every feature.
	 */
	public void writeTableHelper() throws Exception {

		// Deal with dropping the table if requested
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

	public void updateHelper(IFMEFeature feature, Item dynamoItem) throws Exception {

		PrimaryKey primaryKey = getPrimaryKey(dynamoItem);

		// The primary key exists condition will be used to prevent inadvertent inserts.
		List<Expected> expectedList = new ArrayList<Expected>();
		// The primary key will be omitted from the dynamoItem for the update operation.
		// This is due to a requirement of the API, which states that value must be provided
		// when Exists is true for AttributeName.
		Map<String, Object> dynamoMap = dynamoItem.asMap();
		// Key attributes are moved out of the attribute map and into "exists" conditions. DynamoDB
		// does not allow key attributes to be changed by an update, and the condition stops an
		// update from creating a new item.
		for (KeyAttribute keyAtt : primaryKey.getComponents()) {
			String keyName = keyAtt.getName();
			expectedList.add(new Expected(keyName).exists());
			dynamoMap.remove(keyName);
		}

		// Nothing to update if only key attributes are present
		if(dynamoMap.isEmpty()) {
			String err = "DynamoDB: Cannot find non-key attributes to update";
			logFile_.logMessageString(err, 1);
			logFile_.logFeature(feature, 1, 1000);
			return;
		}

		UpdateItemSpec updateItemSpec = new UpdateItemSpec()
			.withPrimaryKey(primaryKey)
			.withExpected(expectedList);

		for (Map.Entry<String,Object> dynamoElem : dynamoMap.entrySet()) {
			updateItemSpec.addAttributeUpdate(
					new AttributeUpdate(dynamoElem.getKey()).put(dynamoElem.getValue()));
		}

		try {
			// Update item
			docClient_.getTable(table_).updateItem(updateItemSpec);
		} catch (ConditionalCheckFailedException e) {
			// Attribute exist condition failed. Do nothing.
		} catch (AmazonClientException e) {
			// If this feature does not have the partition or sort key, throws an exception "The provided key element does not match the schema"
			// If the partition or sort key exists and has invalid value type, throws an exception "Value must be provided when Exists is true for AttributeName (key name)"
			if (e.getMessage().contains("The provided key element does not match the schema")
				|| e.getMessage().contains("Value must be provided when Exists is true for Attribute")) {
				String err = "DynamoDB: The specified key or key pair does not match the schema of table '%0'";
				err = err.replaceAll("%0", table_);
				logFile_.logMessageString(err, 1);
			} else {
				String err = "DynamoDB: Error updating items in table '%0'. Error: %1";
				err = err.replaceAll("%0", table_);
				err = err.replaceAll("%1", e.getMessage());
				logFile_.logMessageString(err, 1);
			}
			logFile_.logFeature(feature, 1, 1000);
		}
	}

	public void insertHelper (IFMEFeature feature, Item dynamoItem) throws Exception {
		PutItemSpec putItemSpec = new PutItemSpec().withItem(dynamoItem);

		// Set a putItem condition that prevents inserting duplicating partition keys
		Set<String> nameComponentSet = getPrimaryKey(dynamoItem).getComponentNameSet();
		List<Expected> expectedList = new ArrayList<Expected>();
		// The condition is checked against the stored item with the same key. That item has either
		// all key attributes or none, so with OR for a composite key the put fails only when such
		// an item already exists.
		for (String keyName : nameComponentSet) {
			expectedList.add(new Expected(keyName).notExist());
		}
		// Add operator for composite primary key
		if (nameComponentSet.size() > 1) {
			putItemSpec.withConditionalOperator(ConditionalOperator.OR);
		}
		putItemSpec.withExpected(expectedList);

		try {
			// Insert item with a condition that the key attributes must not exists
			docClient_.getTable(table_).putItem(putItemSpec);
		} catch (ConditionalCheckFailedException cce) {
			String err = "DynamoDB: An item with the same key value(s) already exists in table '%0'";
			err = err.replaceAll("%0", table_);
			logFile_.logMessageString(err, 1);
			logFile_.logFeature(feature, 1, 1000);
		} catch (AmazonClientException e) {
			// Other exceptions, show the message from DynamoDB
			String err = "DynamoDB: Error inserting items into table '%0'. Error: %1";
			err = err.replaceAll("%0", table_);
			err = err.replaceAll("%1", e.getMessage());
			logFile_.logMessageString(err, 1);
			logFile_.logFeature(feature, 1, 1000);
		}
	}

	/**
	 * Returns the primary key schema of the table.
	 * @return List of attribute definitions in the key schema.
	 * @throws Exception
	 */
	public List<AttributeDefinition> getKeySchema() throws Exception {
		// The table is described only once per writer. Attribute definitions can also list index
		// attributes, so only the names in the key schema are kept.
		if (cachedKeySchema_ == null) {
			Table table = docClient_.getTable(table_);
			TableDescription tableDesc = table.describe();
			List<AttributeDefinition> attDefs = tableDesc.getAttributeDefinitions();
			List<KeySchemaElement> keySchemaElems = tableDesc.getKeySchema();

			// Record only attribute definitions for the key schema
			Set<String> keyNameSet = new HashSet<String>();
			for (KeySchemaElement ksElem: keySchemaElems) {
				keyNameSet.add(ksElem.getAttributeName());
			}
			List<AttributeDefinition> keySchema = new ArrayList<AttributeDefinition>();
			for (AttributeDefinition attDefElem : attDefs) {
				if (keyNameSet.contains(attDefElem.getAttributeName())) {
					keySchema.add(attDefElem);
				}
			}
			cachedKeySchema_ = keySchema;

		}
		return cachedKeySchema_;
	}

	/**
	 * Return the primary key of a DyanmoDB Item.
	 * @param dynamoItem DynamoDB Item
	 * @return Primary key built from the item's key attributes
	 * @throws Exception
	 */
	public PrimaryKey getPrimaryKey(Item dynamoItem) throws Exception {
		Map<String, Object> dynamoMap = dynamoItem.asMap();
		PrimaryKey primaryKey = new PrimaryKey();

		// A key attribute missing from the item is added with a null value. DynamoDB then rejects
		// the request as not matching the schema, which updateHelper reports.
		for (AttributeDefinition attDefElem : getKeySchema()) {
			String key = attDefElem.getAttributeName();
			// The value is a number type or a string type
			primaryKey.addComponent(
					key, dynamoMap.get(key));
		}
		return primaryKey;
	}

	public void addMappingFileDefLine(ArrayList<String> attrLine) throws Exception {
		throw new Exception("incompatible with multiFileWriters");
	}


	/**
	 * @return The unique ID for this writer.
	 */
	public int id() {
		return 0;
	}

	/**
	 * Specifies that this writer does support multiple writer instances in a single
	 * workbench.
	 */
	public boolean multiFileWriter()
	{
		return true;
	}

	/**
	 * Sends the items that have been batched by sending them in a TableWriteItems to
	 * db client
	 * @throws Exception
	 */
	public void sendRequests() throws Exception {
		// The log message and the clearing at the end both depend on batchItems_ and
		// tableWriteItems_ being filled and cleared together.
		int numItems = batchItems_.size();
		if (numItems == 0)
			return;

		String msg = "DynamoDB: Sending %0 feature(s) to table `%1'";
		msg = msg.replaceAll("%0", String.valueOf(numItems));
		msg = msg.replaceAll("%1", table_);
		logFile_.logMessageString(msg, 0);

		try {
			// Resend unprocessed items until all of them have been written
			BatchWriteItemOutcome outcome = docClient_.batchWriteItem(tableWriteItems_);
			Map<String, List<WriteRequest>> unprocessedItems = outcome.getUnprocessedItems();
			// Unprocessed items are sent again until the outcome reports none left.
			while (unprocessedItems.size() > 0) {
				// Unprocessed items which needs to be sent
				outcome = docClient_.batchWriteItemUnprocessed(unprocessedItems);
				unprocessedItems = outcome.getUnprocessedItems();
			}
		} catch (AmazonServiceException ase) {
			if (ase.getStatusCode() == DynamoDBPriv.kRequestEntityTooLarge) {
				logFile_.logMessageString("DynamoDB: Request size exceeds maximum limit of 1MB", 2);
				throw new Exception();
			} else {
				msg = "DynamoDB: Error writing items to table '%0'. Provider error: %1";
				msg = msg.replaceAll("%0", table_);
				msg = msg.replaceAll("%1", ase.getMessage());
				logFile_.logMessageString(msg, 2);
				throw ase;
			}
		} catch (AmazonClientException ace) {
			logFile_.logMessageString("DynamoDB: Unable to communicate with Amazon DynamoDB", 2);
			throw ace;
		}
		// The buffers are reset only after a full success. When an exception leaves this method,
		// the pending items stay buffered.
		tableWriteItems_ = new TableWriteItems (table_);
		batchItems_.clear();
	}

	/**
	 * Drops the table, unless it is already being dropped, and waits for
	 * completion of the dropping
	 *
	 * @param tableName Name of the table to drop
	 * @throws Exception
	 */
	private void dropTable (String tableName) throws Exception {
		Table table = docClient_.getTable(tableName);
		String tableStatus = table.describe().getTableStatus();
		// A table that is already being deleted is not deleted again. The method only waits for it
		// to go away.
		if (tableStatus.equals(TableStatus.DELETING.toString())) {
			String msg = "DynamoDB: Table '%0' already being dropped, waiting for completion";
			msg = msg.replaceAll("%0", tableName);
			logFile_.logMessageString(msg, 0);
		} else {
			String msg = "DynamoDB: Dropping table '%0'";
			msg = msg.replaceAll("%0", tableName);
			logFile_.logMessageString(msg, 0);
			table.delete();
		}
		waitForTableToBecomeDeleted(tableName);

		String msg = "DynamoDB: Successfully dropped table '%0'";
		msg = msg.replaceAll("%0", tableName);
		logFile_.logMessageString(msg, 0);
	}

	private void waitForTableToBecomeDeleted(String tableName) throws Exception {
		// Polls every 5 s with no time limit. The loop ends only when the table is gone, or throws
		// as soon as the table is seen in any state other than DELETING.
		while (true) {
			String tableStatus = null;

			try {
				Table table = docClient_.getTable(tableName);
				tableStatus = table.describe().getTableStatus();
			} catch (ResourceNotFoundException rnfe) {
				// Table has been deleted
				break;
			}

			if (!tableStatus.equals(TableStatus.DELETING.toString())) {
				String error = "DynamoDB: Failed to drop table '%0'";
				error = error.replaceAll("%0", tableName);
				throw new Exception(error);
			}
			Thread.sleep(5 * 1000);
		}
	}

	private void createTable(String tableName, String hashKey, String rangeKey, long readCapacity, long writeCapacity) throws Exception {

		// Log a message describing the table to be created
		String msg = "";
		// %2 is substituted first and only when a sort key exists. The two-key message is the only
		// one that contains it.
		if (!rangeKey.equals("")) {
			msg = "DynamoDB: Creating table '%0' with partition key '%1' and sort key '%2'";
			msg = msg.replaceAll("%2", rangeKey);
		} else {
			msg = "DynamoDB: Creating table '%0' with partition key '%1'";
		}
		msg = msg.replaceAll("%0", tableName);
		msg = msg.replaceAll("%1", hashKey);
		logFile_.logMessageString(msg, 0);

		// The table will not be created unless a partition key has been set
		if (hashKey.equals("")) {
			throw new Exception("DynamoDB: No partition key provided when creating table. "
					+ "Please ensure a partition key index is set on the feature type. "
					+ "See Feature type -> User Attributes -> Index -> Partition");
		}

		ArrayList<KeySchemaElement> keySchemaElements = new ArrayList<KeySchemaElement>();
		ArrayList<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();

		// Add the primary key attributes
		String fmeType = "";
		String dynamoType = "";
		if (!hashKey.equals("")) {
			// The key type comes from the declared column type in schema_. Only types that map to
			// string, number or binary can be keys.
			fmeType = schema_.get(hashKey);
			dynamoType = DynamoDBCommon.fmeTypeToDynamoType(fmeType);
			if (!DynamoDBCommon.isValidKeyType(dynamoType)) {
				String error = "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'";
				error = error.replaceAll("%0", hashKey);
				error = error.replaceAll("%1", fmeType);
				throw new Exception(error);
			}
			keySchemaElements.add(new KeySchemaElement()
				.withAttributeName(hashKey)
				.withKeyType(KeyType.HASH));
			attributeDefinitions.add(new AttributeDefinition()
				.withAttributeName(hashKey)
				.withAttributeType(dynamoType));

			if (!rangeKey.equals("")) {
				fmeType = schema_.get(rangeKey);
				dynamoType = DynamoDBCommon.fmeTypeToDynamoType(fmeType);
				if (!DynamoDBCommon.isValidKeyType(dynamoType)) {
					String error = "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'";
					error = error.replaceAll("%0", rangeKey);
					error = error.replaceAll("%1", fmeType);
					throw new Exception(error);
				}
				keySchemaElements.add(new KeySchemaElement()
					.withAttributeName(rangeKey)
					.withKeyType(KeyType.RANGE));
				attributeDefinitions.add(new AttributeDefinition()
					.withAttributeName(rangeKey)
					.withAttributeType(dynamoType));
			}
		}

		// Validate the table capacity
		validateReadWriteCapacity(logFile_, "read", readCapacity);
		validateReadWriteCapacity(logFile_, "write", writeCapacity);

		// Warn user about potential table costs from empty table
		String warning = "DynamoDB: As of June 2, 2017 AWS pricing, %0 '%1' is expected to cost $%2/year "
				+ "if empty and not accessed. "
				+ "As price is subject to change, please visit https://aws.amazon.com/dynamodb/pricing for the latest pricing";
		warning = warning.replaceAll("%0", "table");
		warning = warning.replaceAll("%1", tableName);
		warning = warning.replaceAll("%2", yearlyCostBasedOnThroughput(logFile_, region_, readCapacity, writeCapacity));
		logFile_.logMessageString(warning, 0);

		// Set read & write capacity units
		ProvisionedThroughput prov = new ProvisionedThroughput()
			.withReadCapacityUnits(readCapacity)
			.withWriteCapacityUnits(writeCapacity);

		// Create the CreateTableRequest
		CreateTableRequest createTableRequest = new CreateTableRequest()
			.withTableName(tableName)
			.withKeySchema(keySchemaElements)
			.withProvisionedThroughput(prov);

		// If requested, add secondary index
		if (indexHelper_ != null) {
			// The secondary index is built before the attribute definitions are attached below, so
			// the complete list is sent with the create request.
			createSecondaryIndex(createTableRequest, attributeDefinitions);
		}

		client_.createTable(createTableRequest
			.withAttributeDefinitions(attributeDefinitions));

		// If creating the table, wait until it is active
		msg = "DynamoDB: Waiting for table '%0' to become ACTIVE";
		msg = msg.replaceAll("%0", tableName);
		logFile_.logMessageString(msg, 0);
		// createTable returns before the table can accept writes. Batch writes sent before it is
		// ACTIVE would fail.
		waitForTableToBecomeActive(tableName);

		msg = "DynamoDB: Successfully created table '%0'";
		msg = msg.replaceAll("%0", tableName);
		logFile_.logMessageString(msg, 0);
	}

	private void createSecondaryIndex(CreateTableRequest createTableRequest, List<AttributeDefinition> attributeDefinitions) throws Exception {
		indexHelper_.setTableSchema(schema_, attributeDefinitions);
		if(indexHelper_.isGlobalSecondaryIndex()) {
			createTableRequest.withGlobalSecondaryIndexes(indexHelper_.createGlobalSecondaryIndex(region_));
		}
		else {
			// A local secondary index shares the table's partition key, so hashKey_ is passed in.
			createTableRequest.withLocalSecondaryIndexes(indexHelper_.createLocalSecondaryIndex(hashKey_));
		}
	}

	// Bases cost of a Fixed (Provisioned) DynamoDB table on a year of use and
	// AWS DynamoDB prices on June 2, 2017.
	// Only takes into account Write/Read provision capacity, not storage volume
	public static String yearlyCostBasedOnThroughput(IFMELogFile logFile, String region, long rcu, long wcu) throws Exception {

		double price;
		switch (region) {
		case "sa-east-1": // Sao Paulo
			price = 0.00975; // $0.00975
			break;
		case "eu-central-1": // Frankfurt
			price = 0.00793; // $0.00793
			break;
		case "us-gov-west-1": // AWS GovCloud (US)
			price = 0.0078; // $0.0078
			break;
		case "ap-northeast-2": // Seoul
			price = 0.007049; // $0.007049
			break;
		case "eu-west-2": // London
			price = 0.00772; // $0.00772
			break;
		case "eu-west-1": // Ireland
			price = 0.00735; // $0.00735
			break;
		case "us-west-1": // N. California
			price = 0.00725; // $0.00725
			break;
		case "ap-northeast-1": // Tokyo
			price = 0.00742; // $0.00742
			break;
		case "ap-southeast-1": // Singapore
		case "ap-southeast-2": // Sydney
		case "ap-south-1": // Mumbai
			price = 0.0074; // $0.0074
			break;
		case "ca-central-1": // Canada
			price = 0.00715; // $0.00715
			break;
		case "us-east-1": // N. Virginia
		case "us-east-2": // Ohio
		case "us-west-2": // Oregon
			price = 0.0065; // $0.0065
			break;
		// An unknown region falls back to the highest listed price and logs a warning. The result
		// is still a number, never an error.
		default:
			// A result will still be shown to the user if the region cannot be mapped to a price
			// The assumption is that the result for the most expensive region is a decent estimate
			price = 0.00975; // $0.00975

			String warning = "DynamoDB: Error determining DynamoDB price for region '%0'. "
					+ "The pricing of the most expensive known region, %1, will be used to calculate the table cost";
			warning = warning.replaceAll("%0", region);
			warning = warning.replaceAll("%1", "South America (Sao Paulo)");
			logFile.logMessageString(warning, 1);
		}

		long hoursToFactor = 24 * 365; // 365 days in a year
		// With 10 RCU and 5 WCU in us-east-1 the total is (10/50 + 5/10) * 0.0065 * 8760 = 0.7 *
		// 0.0065 * 8760 = 39.858, returned as "39.86". HALF_EVEN rounding gives 2 decimals.
		double totalCost = (rcu / 50.0 + wcu / 10.0) * price * hoursToFactor;
		return BigDecimal.valueOf(totalCost).setScale(2, RoundingMode.HALF_EVEN).toPlainString();
	}

	private void waitForTableToBecomeActive(String tableName) throws Exception {
		long startTime = System.currentTimeMillis();
		// Waits at most 5 minutes, polling every 5 s. On timeout it throws, and the table may
		// still become active later.
		long endTime = startTime + (5 * 60 * 1000);
		boolean tableActive = false;
		while (System.currentTimeMillis() < endTime && !tableActive) {
			Table table = docClient_.getTable(tableName);
			String tableStatus = table.describe().getTableStatus();
			if (tableStatus.equals(TableStatus.ACTIVE.toString())) {
				tableActive = true;
			} else {
				Thread.sleep(5 * 1000);
			}
		}
		if (!tableActive) {
			String error = "DynamoDB: Timed out when waiting for table '%0' to be created";
			error = error.replaceAll("%0", tableName);
			throw new Exception(error);
		}
	}

	/**
	 * Writer Transaction Boundaries
	 */
	public void startTransaction() throws Exception {
	}
	public void commitTransaction() throws Exception {
	}
	public void rollbackTransaction() throws Exception {
	}

	/******************
	 * Private data members
	 ******************/
	private final IFMELogFile logFile_;             // Pointer to logfile
	private final IFMEMappingFile mappingFile_;     // The mapping file
	private final IFMESession session_;
	private String defaultWriterMode_ = "PUT";      // Writer mode obtained from mapping file
	/**
	 * null until open runs. After open it always holds a mode, either taken from the feature type
	 * or from defaultWriterMode_.
	 */
	private String writerMode_ = null;              // Writer mode used (defaultWriteMode_, INHERIT_FROM_WRITER)
	private AmazonDynamoDB client_ = null;          // Low level DynamoDB client
	private DynamoDB docClient_ = null;             // DynamoDB DocumentAPI Instance
	private String region_ = null;					// Current region
	// The schema of the table
	private Map<String, String> schema_ = new HashMap<String, String>(); 
	private String table_ = null;                   // Current Table
	private String hashKey_ ="";                    // Partition key
	private String rangeKey_ = "";                  // Sort key
	/**
	 * Filled on the first call to getKeySchema and reused afterwards. It assumes the table's key
	 * does not change while writing.
	 */
	private List<AttributeDefinition> cachedKeySchema_ = null; // Key schema only of current table
	private boolean dropTable_ = false;             // Table drop mode parameter
	private long readCapacity_ = 10L;               // Table RCUs
	private long writeCapacity_ = 5L;               // Table WCUs
	/**
	 * Set by listTables in open, then kept up to date by writeTableHelper after a drop or create.
	 */
	private boolean tableExists_ = false;           // True if table already exists

	Set<String> validTypes_ = new HashSet<String>();

	// Batch related
	private TableWriteItems tableWriteItems_ = null;
	private int maxItems_ = 25;
	/**
	 * Each element is a primary key as a map from attribute name to value. Using a set lets write
	 * detect a key repeated within one batch.
	 */
	private Set<Map<String,Object>> batchItems_ = new HashSet<Map<String, Object>>();
	
	// Secondary Index Related
	private DynamoDBWriterSecondaryIndexHelper indexHelper_ = null;
	
	//JSON related
	private String jsonAttribute_ = null;

	private FormatConnectionHelper.AWSParameters awsParams_;

	private final DynamoDBLogger logger_;

}
