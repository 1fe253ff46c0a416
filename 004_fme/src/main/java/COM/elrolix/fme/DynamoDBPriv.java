/*
 * Holds the shared constants for a DynamoDB reader and writer: log and error message templates,
 * attribute names read from or set on features, configuration keys, type names and the fme_ names
 * used for search, join and database operations. Nothing here runs, and every member is a public
 * static final value that other classes read by name. Message templates mark their arguments with
 * numbered placeholders such as %0 and %1, so a change to a template's placeholders has to be
 * matched by every caller that supplies them.
 */
package COM.elrolix.fme;

/**
 * All members are static and final, so nothing in the class depends on an instance or can change
 * at run time.
 */
public class DynamoDBPriv {
    /**
     * The writer and reader lifecycle messages from here down carry no placeholders and can be
     * logged exactly as written.
     */
    public static final String kMsgClosingWriter                    = "DynamoDB: Closing the DYNAMODB Format File Writer";
    public static final String kMsgOpenedWriter                     = "DynamoDB: Successfully opened the DYNAMODB Format Writer";
    public static final String kMsgOpeningWriter                    = "DynamoDB: Opening the DYNAMODB Format Directory Writer";
    public static final String kMsgErrorOpeningWriter               = "DynamoDB: Error opening the DYNAMODB Writer";
    public static final String kMsgOpeningReader                    = "DynamoDB: Opening the DYNAMODB Format Reader";
    public static final String kMsgOpenedReader                     = "DynamoDB: Successfully opened the DYNAMODB Format Reader";
    public static final String kMsgErrorSettingRegion               = "DynamoDB: Error setting the DynamoDB region";
    public static final String kMsgErrorRetrievingTables            = "DynamoDB: Error retrieving table names";
    /**
     * '%0' here is the name of the table being scanned, as it is in most single-argument templates
     * below that quote a table.
     */
    public static final String kMsgErrorSchemaScanning              = "DynamoDB: Error scanning table '%0' during schema scan";
    /**
     * Takes two arguments in order, the table name for %0 and the provider's error text for %1;
     * the update and insert error messages further down follow the same pair pattern.
     */
    public static final String kMsgErrorWritingItems                = "DynamoDB: Error writing items to table '%0'. Provider error: %1";
    public static final String kMsgNoAWSConnection                  = "DynamoDB: Unable to communicate with Amazon DynamoDB";
    public static final String kMsgFeatureNotWritable               = "DynamoDB: No non-empty or non-null attributes on the feature writing to table '%0'";
    /**
     * %0 and %1 sit on either side of a dot inside one pair of quotes, so the two parts of the
     * qualified column name are passed as separate arguments.
     */
    public static final String kMsgUnknownAttributeType             = "DynamoDB: Column '%0.%1' is not a recognized type and will be reported as a 'string'";
    /**
     * Unlike the other messages this one has no placeholder and ends in a space, so the unknown
     * type text is appended to it by string concatenation.
     */
    public static final String kMsgTypeError                        = "DynamoDB: Unknown type: ";
    /**
     * The count comes first as %0 and the table name second as %1.
     */
    public static final String kMsgSendingFeatures                  = "DynamoDB: Sending %0 feature(s) to table `%1'";
    public static final String kMsgTableDoesNotExist                = "DynamoDB: Table '%0' does not exist";
    /**
     * The 1MB limit exists only in this text and is not derived from any constant in this class.
     */
    public static final String kMsgRequestTooLarge                  = "DynamoDB: Request size exceeds maximum limit of 1MB";
    /**
     * Names 'PARTITION' and 'SORT' as the only accepted values for the index type passed as %0.
     */
    public static final String kMsgUnknownIndexType                 = "DynamoDB: Unknown index type '%0'. Must be one of 'PARTITION' or 'SORT'";
    public static final String kMsgDuplicateHashKeyDeclaration      = "DynamoDB: Partition key declared multiple times";
    public static final String kMsgDuplicateRangeKeyDeclaration     = "DynamoDB: Sort key declared multiple times";
    /**
     * Three literals are joined at compile time into one constant, and the last part gives the
     * path in the feature type settings where the partition key index is set.
     */
    public static final String kMsgNoHashKeyProvided                = "DynamoDB: No partition key provided when creating table. " +
                                                                      "Please ensure a partition key index is set on the feature type. " +
                                                                      "See Feature type -> User Attributes -> Index -> Partition";
    /**
     * This and the next template are alternatives chosen by whether a sort key exists: this one
     * takes the table and partition key, the next adds the sort key as %2.
     */
    public static final String kMsgCreatingTableNoRange             = "DynamoDB: Creating table '%0' with partition key '%1'";
    public static final String kMsgCreatingTableWithRange           = "DynamoDB: Creating table '%0' with partition key '%1' and sort key '%2'";
    /**
     * Takes the unrecognised region as %0 and the region whose pricing is used instead as %1.
     */
    public static final String kMsgErrorDeterminingRegion           = "DynamoDB: Error determining DynamoDB price for region '%0'. " +
                                                                      "The pricing of the most expensive known region, %1, will be used to calculate the table cost";
    /**
     * Takes three arguments, with %1 quoted after %0 and %2 placed directly after the dollar sign,
     * so the cost figure should be passed without a currency symbol of its own.
     */
    public static final String kMsgTablePricing                     = "DynamoDB: As of June 2, 2017 AWS pricing, %0 '%1' is expected to cost $%2/year if empty and not accessed. " +
                                                                      "As price is subject to change, please visit https://aws.amazon.com/dynamodb/pricing for the latest pricing";
    public static final String kMsgWaitingForTable                  = "DynamoDB: Waiting for table '%0' to become ACTIVE";
    public static final String kMsgCreatedTable                     = "DynamoDB: Successfully created table '%0'";
    public static final String kMsgErrorCreatingTable               = "DynamoDB: Timed out when waiting for table '%0' to be created";
    /**
     * %0 names which capacity is meant and %1 gives its value; the next template takes the same
     * pair but, by its wording, warns instead of refusing.
     */
    public static final String kMsgBadReadWriteCapacity             = "DynamoDB: Cannot use %0 capacity %1";
    public static final String kMsgLargeReadWriteCapacity           = "DynamoDB: Using %0 capacity %1. High capacities may result in higher than expected billing, even for unused and empty tables";
    /**
     * The three allowed key types named here match the three non-set type names declared under
     * Dynamodb types.
     */
    public static final String kMsgBadKeyType                       = "DynamoDB: Cannot use attribute '%0' with type '%1' as a key. Type must be one of 'string', 'number', or 'binary'";
    public static final String kMsgUnknownType                      = "DynamoDB: Cannot determine the type of join key '%0'";
    /**
     * The six codes listed correspond one to one with the six type names declared under Dynamodb
     * types: three scalar types and their set forms.
     */
    public static final String kMsgCannotCastToDynamoDBType         = "DynamoDB: Could not cast '%0' to an appropriate DynamoDB type. Must be one of 'S', 'N', 'B', 'SS', 'NS', and 'BS'";
    public static final String kMsgResumingDropTable                = "DynamoDB: Table '%0' already being dropped, waiting for completion";
    public static final String kMsgDroppingTable                    = "DynamoDB: Dropping table '%0'";
    public static final String kMsgDroppedTable                     = "DynamoDB: Successfully dropped table '%0'";
    public static final String kMsgFailedToDropTable                = "DynamoDB: Failed to drop table '%0'";
    public static final String kMsgUnsupportedConstraint            = "DynamoDB: setConstraints error: the attribute '%0' was set to the invalid/unsupported value '%1'";
    public static final String kMsgErrorDescribingTable             = "DynamoDB: Error describing table '%0'";
    /**
     * Four literals are joined here, and the embedded newline followed by spaces indents the
     * second line of the logged warning.
     */
    public static final String kMsgWarnSlowScan                     = "DynamoDB: Performing a slow and expensive scan operation on %0. " +
                                                                      "It is strongly suggested that the key attribute(s) are queried against for fast results.\n" +
                                                                      "          For more information, please see the Amazon DynamoDB Developer Guide: " +
                                                                      "http://docs.aws.amazon.com/amazondynamodb/latest/developerguide/QueryAndScan.html#QueryAndScanIntroduction";
    /**
     * Lists the four operations accepted for the attribute whose name is also held in
     * kFMERead_DBOperation.
     */
    public static final String kMsgUnsupportedDBOperation           = "DynamoDB: fme_db_operation error: the attribute 'fme_db_operation' must be one of PUT, INSERT, UPDATE, or DELETE";
    public static final String kMsgNoCredentials                    = "DynamoDB: No credentials found. Please see the documentation for more details on providing your credentials";
    public static final String kMsgErrorUpdatingItems               = "DynamoDB: Error updating items in table '%0'. Error: %1";
    public static final String kMsgNothingToUpdate                  = "DynamoDB: Cannot find non-key attributes to update";
    public static final String kMsgKeyDoesNotMatchSchema            = "DynamoDB: The specified key or key pair does not match the schema of table '%0'";
    public static final String kMsgErrorInsertingItems              = "DynamoDB: Error inserting items into table '%0'. Error: %1";
    public static final String kMsgItemAlreadyExists                = "DynamoDB: An item with the same key value(s) already exists in table '%0'";
    public static final String kMsgNoRangeKeyFound                  = "DynamoDB: No sort key that can be queried is found";
    public static final String kMsgNumberBeginsWith                 = "DynamoDB: The 'Begins with' operator cannot be used to query sort keys of type 'number'";
    public static final String kMsgBadRangeOperator                 = "DynamoDB: Cannot determine the sort key operator";
    /**
     * As with table creation, this and the next template are alternatives, and the second adds the
     * sort key as %3.
     */
    public static final String kMsgCreatingIndexNoRange             = "DynamoDB: Creating %0 secondary index '%1' with partition key '%2'";
    public static final String kMsgCreatingIndexWithRange           = "DynamoDB: Creating %0 secondary index '%1' with partition key '%2' and sort key '%3'";
    public static final String kMsgAttributeNotOnSchema             = "DynamoDB: Attribute '%0' does not exist on the table schema";
    /**
     * Takes three arguments in order, attribute, operator and value, and only the operator is left
     * unquoted.
     */
    public static final String kMsgQueryParameter                   = "DynamoDB: Query parameter specified: '%0' %1 '%2'";
    public static final String kMsgMultipleTablesSelected           = "DynamoDB: Cannot retrieve secondary indexes when more than one table is selected";
    public static final String kMsgSecondaryIndexNotFound           = "DynamoDB: Cannot find secondary index '%0' for table '%1'";
    public static final String kMsgQueryingAgainstIndex             = "DynamoDB: Querying against secondary index '%0'";
    public static final String kMsgEndpoint                         = "DynamoDB: Connecting to Endpoint %0";

    /**
     * The HTTP status code for a request entity that is too large, the condition that
     * kMsgRequestTooLarge describes.
     */
    public static final int    kRequestEntityTooLarge = 413;

    /**
     * The attribute names from here to kSecondaryIndexProjectedAttrs all begin with dynamodb_,
     * which sets them apart from the fme_ names at the end of the class.
     */
    public static final String kType             = "dynamodb_type";
    public static final String kNone             = "dynamodb_none";
    public static final String kFeatureTypeWriterMode = "dynamodb_mode";
    public static final String kDropTableFirst   = "dynamodb_drop_table";
    /**
     * The secondary-index read and write capacity names at the end of this block mirror these two.
     */
    public static final String kReadCapacity     = "dynamodb_read_capacity";
    public static final String kWriteCapacity    = "dynamodb_write_capacity";
    public static final String kCreateSecondaryIndex = "dynamodb_secondary_index_group";
    public static final String kSecondaryIndexType   = "dynamodb_secondary_index_type";
    public static final String kSecondaryIndexHash   = "dynamodb_secondary_hash_key";
    public static final String kSecondaryIndexRange  = "dynamodb_secondary_range_key";
    public static final String kSecondaryIndexName   = "dynamodb_secondary_index_name";
    public static final String kSecondaryIndexProjection = "dynamodb_secondary_projection";
    public static final String kSecondaryIndexProjectedAttrs = "dynamodb_secondary_projected_attrs";

    public static final String kSecondaryIndexReadCapacity  = "dynamodb_secondary_read_capacity";
    public static final String kSecondaryIndexWriteCapacity = "dynamodb_secondary_write_capacity";

    /**
     * kDocumentSource and kJsonAttribute use an fme_json_document_ prefix, not dynamodb_, so they
     * do not follow the naming pattern above.
     */
    public static final String kJson             = "dynamodb_json";
    public static final String kDocumentSource   = "fme_json_document_source_params";
    public static final String kJsonAttribute    = "fme_json_document_json_attribute";

    // Dynamodb types
    public static final String kString    = "string";
    /**
     * Each set type name is its scalar name with _set appended.
     */
    public static final String kStringSet = "string_set";
    public static final String kNumber    = "number";
    public static final String kNumberSet = "number_set";
    public static final String kBinary    = "binary";
    public static final String kBinarySet = "binary_set";

    /**
     * These keys are upper case and begin with an underscore, unlike the attribute names above.
     * The region and both credential parts each come in a New and an Old spelling, while kEndpoint
     * has only one.
     */
    public static final String kNewRegion          = "_AWS_REGION";
    public static final String kOldRegion          = "_REGION";
    public static final String kEndpoint           = "_ENDPOINT";
    public static final String kNewAccessKeyID     = "_AWS_ACCESS_KEY";
    public static final String kNewSecretAccessKey = "_AWS_SECRET";
    public static final String kOldAccessKeyID     = "_ACCESS_KEY_ID";
    public static final String kOldSecretAccessKey = "_SECRET_ACCESS_KEY";

    // Writer-specific options
    public static final String kWriterMode       = "_WRITER_MODE";
    public static final String kBatchSize        = "_BATCH_SIZE";
    public static final String kSecondaryIndex   = "_SECONDARY_INDEX";

    // Reader-specific options
    public static final String kQueryKeys        = "_QUERY_GROUP";
    /**
     * The query keys share a _QUERY_ prefix, and two separate range value keys sit beside the
     * single range operator key.
     */
    public static final String kHashValue        = "_QUERY_HASH";
    public static final String kQueryRange       = "_QUERY_RANGE_GROUP";
    public static final String kRangeOp          = "_QUERY_RANGE_OP";
    public static final String kRangeValue1      = "_QUERY_RANGE_1";
    public static final String kRangeValue2      = "_QUERY_RANGE_2";
    /**
     * Reader option key for raw JSON output, kept apart from the query group keys above.
     */
    public static final String kRawJson          = "_RAW_JSON";

    // Named connection
    public static final String kNamedConnection  = "_AWS_CONNECTION";

    /**
     * A single asterisk, unlike the named fme_ attributes that follow it.
     */
    public static final String kFMERead_PropAll = "*";

    /**
     * Feature attribute names with an fme_ prefix; kFMERead_DBOperation holds the same attribute
     * name that kMsgUnsupportedDBOperation quotes.
     */
    public static final String kFMERead_SearchType    = "fme_search_type";
    public static final String kFMERead_DBOperation   = "fme_db_operation";
    public static final String kFMERead_DBJoin        = "fme_db_join";
    public static final String kFMERead_FeatureType   = "fme_feature_type";
    /**
     * The select, key column and key value names share the fme_ prefix with the search, operation,
     * join and feature type names above them.
     */
    public static final String kFMERead_SelectColumns = "fme_select_columns";
    public static final String kFMERead_KeyColumns    = "fme_key_columns";
    public static final String kFMERead_KeyValues     = "fme_key_values";
}
