/*
 * Turns writer parameters into an AWS DynamoDB global or local secondary index definition for a
 * new table. Parameters come in one at a time as name/value pairs through parseAndSetParameter.
 * setTableSchema must then be called before either create method, because building the key schema
 * looks up each key's type in that schema. Building the key schema also appends the index's key
 * attributes to the caller's attribute-definition list. The index name is generated on first use
 * and cached, so the log messages and the returned index always share one name.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class DynamoDBWriterSecondaryIndexHelper {
    
    /** Writer's log file. */
    private IFMELogFile logFile_;
    
    /** FME Session. */
    private IFMESession session_;
    
    /** Schema of the table this secondary index is being created on. */
    private Map<String, String> schema_;
    
    /** Needed by secondary index to determine which attributes this
     * index uses and the table definitions overall */
    private List<AttributeDefinition> attributeDefinitions_;
    
    /** Whether to create a global or local secondary index (GSI). */
    private boolean isGSI_ = true;
    
    /** The hash/partition key for the index - required for both GSI and LSI. */
    private String hashKey_ = null;
    
    /** The range/sort key for the index - optional for a GSI. */
    private String rangeKey_ = null;
    
    /** The name for the secondary index - auto generated if not specified */
    private String indexName_ = null;
    
    /** The projection type for the secondary index. */
    private ProjectionType projectionType_;
    
    /** The attributes included in this secondary index - required if projection type is INCLUDE */
    private List<String> includeAttrs_ = null;
    
    /** The read capacity units if this is a global secondary index - required for GSI. */
    private Long readCapacity_ = 0L;
    
    /** The write capacity units if this is a global secondary index - required for GSI. */
    private Long writeCapacity_ = 0L;
    
    public DynamoDBWriterSecondaryIndexHelper(IFMELogFile logFile, IFMESession session) {
        this.logFile_ = logFile;
        this.session_ = session;
    }
    
    /**
     * Parse user parameters into this helper.
     */
    public void parseAndSetParameter(String name, String value) {
       // Unknown parameter names fall through to the default branch and are ignored, so the writer
       // can pass its whole parameter list here.
       switch (name) {
            case "dynamodb_secondary_index_type":
                // The comparison is case-sensitive: "gsi" or any other value selects a local
                // index.
                isGSI_ = value.equals("GSI");
                break;
            case "dynamodb_secondary_hash_key":
                hashKey_ = value;
                break;
            case "dynamodb_secondary_range_key":
                rangeKey_ = value;
                break;
            case "dynamodb_secondary_index_name":
                indexName_ = value;
                break;
            case "dynamodb_secondary_projection":
                // Any value other than KEYS_ONLY or INCLUDE, in any letter case, selects ALL.
                if(value.equalsIgnoreCase("KEYS_ONLY")) {
                    projectionType_ = ProjectionType.KEYS_ONLY;
                } else if(value.equalsIgnoreCase("INCLUDE")) {
                    projectionType_ = ProjectionType.INCLUDE;
                } else {
                    projectionType_ = ProjectionType.ALL;
                }
                break;
            case "dynamodb_secondary_projected_attrs":
                // The list is rebuilt on each call, so a repeated parameter replaces earlier
                // attributes rather than adding to them.
                includeAttrs_ = new ArrayList<>();
                // Attributes are space-separated, and each token is decoded separately, so for
                // "colA colB" the list becomes the two decoded names.
                for(String attr: Arrays.asList(value.split(" "))) {
                    includeAttrs_.add(session_.decodeFromFMEParsableText(attr));
                }
                break;
            case "dynamodb_secondary_read_capacity":
                // A non-numeric value makes Long.parseLong throw NumberFormatException, which
                // propagates to the caller.
                readCapacity_ = Long.parseLong(value);
                break;
            case "dynamodb_secondary_write_capacity":
                writeCapacity_ = Long.parseLong(value);
                break;
            default:
                break;
        }
    }
    
    /**
     * Tells this helper what schema it is operating on
     */
    public void setTableSchema(Map<String, String> schema, List<AttributeDefinition> attrDef) {
        // The definitions list is kept by reference and extended by addKeyDefinition, so the
        // caller's table-level definitions gain the index key attributes.
        this.schema_ = schema;
        this.attributeDefinitions_ = attrDef;
    }
    
    public boolean isGlobalSecondaryIndex() {
        return isGSI_;
    }
    
    public GlobalSecondaryIndex createGlobalSecondaryIndex(String tableName) throws Exception {
        logCreationMessage("global");
        
        // Capacities are checked before the cost estimate and the throughput object are built from
        // them.
        DynamoDBWriter.validateReadWriteCapacity(logFile_, "read", readCapacity_);
        DynamoDBWriter.validateReadWriteCapacity(logFile_, "write", writeCapacity_);
        
        String cost_msg = "DynamoDB: As of June 2, 2017 AWS pricing, %0 '%1' is expected to cost $%2/year if empty and not accessed. As price is subject to change, please visit https://aws.amazon.com/dynamodb/pricing for the latest pricing";
        // The placeholders are filled in order: the index kind, the name, then a yearly cost
        // derived from the read and write capacities.
        cost_msg = cost_msg.replaceAll("%0", "global secondary index");
        cost_msg = cost_msg.replaceAll("%1", getIndexName());
        cost_msg = cost_msg.replaceAll("%2", DynamoDBWriter.yearlyCostBasedOnThroughput(logFile_, tableName, readCapacity_, writeCapacity_));
        logFile_.logMessageString(cost_msg, 0);
        
        return new GlobalSecondaryIndex()
                .withIndexName(getIndexName())
                .withKeySchema(getKeySchemaAndDefinition())
                .withProjection(getProjection())
                .withProvisionedThroughput(new ProvisionedThroughput()
                        .withReadCapacityUnits(readCapacity_)
                        .withWriteCapacityUnits(writeCapacity_));
    }
    
    public LocalSecondaryIndex createLocalSecondaryIndex(String tableHashKey) throws Exception {
        // A local index always uses the table's partition key, so any parsed hash key is
        // overwritten. This must happen before the log message, because that message generates the
        // default name from hashKey_.
        hashKey_ = tableHashKey;
        logCreationMessage("local");
        
        return new LocalSecondaryIndex()
                .withIndexName(getIndexName())
                .withKeySchema(getKeySchemaAndDefinition())
                .withProjection(getProjection());
    }
    
    /**
     * Cached after the first call. For example, hash key "user" and range key "date" give
     * "user-date-index", and hash key "user" alone gives "user-index".
     */
    private String getIndexName() {
        if(indexName_ == null) {
            if(rangeKey_ == null) {
                indexName_ = hashKey_ + "-index";
            } else {
                indexName_ = hashKey_ + "-" + rangeKey_ + "-index";
            }
        }
        return indexName_;
    }
    
    private List<KeySchemaElement> getKeySchemaAndDefinition() throws Exception {
        List<KeySchemaElement> keySchema = new ArrayList<>();
        // The HASH element must come first and the optional RANGE element second, because DynamoDB
        // expects key schema elements in that order.
        keySchema.add(new KeySchemaElement().withAttributeName(hashKey_).withKeyType(KeyType.HASH));
        addKeyDefinition(hashKey_);
        if(rangeKey_ != null) {
                keySchema.add(new KeySchemaElement().withAttributeName(rangeKey_).withKeyType(KeyType.RANGE));
                addKeyDefinition(rangeKey_);
        }
        return keySchema;
    }
    
    private void addKeyDefinition(String attrName) throws Exception {
        // The schema maps attribute names to FME types. A key that is not in the table schema is
        // logged at severity 2 and aborts index creation.
        String fmeType = schema_.get(attrName);
        if(fmeType == null) {
            String error_msg = "DynamoDB: Attribute '%0' does not exist on the table schema";
            error_msg = error_msg.replaceAll("%0", attrName);
            logFile_.logMessageString(error_msg, 2);
            throw new Exception();
        }
        AttributeDefinition newAttr = new AttributeDefinition()
                .withAttributeName(attrName)
                .withAttributeType(DynamoDBCommon.fmeTypeToDynamoType(fmeType));
        // Skips a definition already present, such as a table key reused as an index key, so each
        // name/type pair appears once.
        if(!attributeDefinitions_.contains(newAttr)) {
            attributeDefinitions_.add(newAttr);
        }
    }
    
    private Projection getProjection() throws Exception {
        Projection projection = new Projection().withProjectionType(projectionType_);
        // Non-key attributes are attached only for INCLUDE. They are ignored for KEYS_ONLY and
        // ALL.
        if(projectionType_ == ProjectionType.INCLUDE) {
            projection.withNonKeyAttributes(includeAttrs_);
        }
        return projection;
    }
    
    private void logCreationMessage(String localOrGlobal) {
        // Chooses the message form by whether a sort key exists, since a missing range key would
        // otherwise print as null.
        if(rangeKey_ == null) {
            String create_msg = "DynamoDB: Creating %0 secondary index '%1' with partition key '%2'";
            create_msg = create_msg.replaceAll("%0", localOrGlobal);
            create_msg = create_msg.replaceAll("%1", getIndexName());
            create_msg = create_msg.replaceAll("%2", hashKey_);
            logFile_.logMessageString(create_msg, 0);
        } else {
            String create_msg = "DynamoDB: Creating %0 secondary index '%1' with partition key '%2' and sort key '%3'";
            create_msg = create_msg.replaceAll("%0", localOrGlobal);
            create_msg = create_msg.replaceAll("%1", getIndexName());
            create_msg = create_msg.replaceAll("%2", hashKey_);
            create_msg = create_msg.replaceAll("%3", rangeKey_);
            logFile_.logMessageString(create_msg, 0);
        }
    }
}
