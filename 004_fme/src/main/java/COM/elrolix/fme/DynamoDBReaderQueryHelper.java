/*
 * Builds DynamoDB query key conditions from mapping-file keywords. The constructor reads all
 * keyword values once; the hash value is always read, while the range operator and its values are
 * read only when the _QUERY_RANGE_GROUP flag is set. Callers then pass the key attribute name and
 * type to setHashCondition and setRangeCondition, which convert the stored strings through
 * DynamoDBCommon, add them to the QuerySpec and log each condition. An unusable range operator is
 * logged at level 2 and raises an exception.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import com.amazonaws.services.dynamodbv2.document.RangeKeyCondition;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;

class DynamoDBReaderQueryHelper
{
  /**
   * Stays null when the range group is off or no operator is given; isQueryingRange relies on this
   * null.
   */
  private String rangeOp_ = null;

  private String hashValue_ = null;
  private String rangeValue1_ = null;

  /**
   * Set only for BETWEEN, so it stays null for every other operator.
   */
  private String rangeValue2_ = null;

  private final IFMELogFile logFile_;

  public DynamoDBReaderQueryHelper(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session) throws Exception
  {
    logFile_ = logFile;

    hashValue_ = DynamoDBCommon.getWwjdKeywordValue(mappingFile, logFile, session, "_QUERY_HASH");
    if (mappingFile.fetchBoolean("_QUERY_RANGE_GROUP"))
    {
      rangeOp_ = DynamoDBCommon.getKeywordValue(mappingFile, logFile, "_QUERY_RANGE_OP");
      if (rangeOp_ != null)
      {
        rangeValue1_ = DynamoDBCommon.getWwjdKeywordValue(mappingFile, logFile, session, "_QUERY_RANGE_1");

        // Only BETWEEN reads _QUERY_RANGE_2, so the other operators never need that keyword.
        if (rangeOp_.equals("BETWEEN"))
          rangeValue2_ = DynamoDBCommon.getWwjdKeywordValue(mappingFile, logFile, session, "_QUERY_RANGE_2");
      }
    }
  }

  public boolean isQueryingRange()
  {
    return rangeOp_ != null;
  }

  public void setHashCondition(QuerySpec querySpec, String attrName, String attrType) throws Exception
  {
    querySpec.withHashKey(attrName, DynamoDBCommon.AWSKeyAttributeToJavaObject(logFile_, attrName, attrType, hashValue_));
    // For attrName "id" and hashValue_ "42" this logs: DynamoDB: Query parameter specified: 'id' =
    // '42'.
    logFile_.logMessageString("DynamoDB: Query parameter specified: '%0' %1 '%2'".replace("%0", attrName).replace("%1", "=").replace("%2", hashValue_), 0);
  }

  public void setRangeCondition(QuerySpec querySpec, String attrName, String attrType) throws Exception
  {
    // Without this guard, the switch in getRangeKeyCondition would get a null rangeOp_ and throw
    // NullPointerException.
    if (isQueryingRange() == false)
      return;
    
    querySpec.withRangeKeyCondition(getRangeKeyCondition(attrName, attrType));
  }
  
  public RangeKeyCondition getRangeKeyCondition(String attrName, String attrType) throws Exception
  {
    RangeKeyCondition rangeKeyCondition = new RangeKeyCondition(attrName);
    
    // Converted once before the switch; BEGINS_WITH passes the raw string instead.
    Object rangeValue1 = DynamoDBCommon.AWSKeyAttributeToJavaObject(logFile_, attrName, attrType, rangeValue1_);
    
    String sMsgOp       = ""; // used for log message
    String sMsgRangeVal = rangeValue1_; // used for log message
    
    switch (rangeOp_)
    {
      case "EQ" :
        rangeKeyCondition.eq(rangeValue1);
        sMsgOp = "=";
        break;
      case "LT" :
        rangeKeyCondition.lt(rangeValue1);
        sMsgOp = "<";
        break;
      case "LE" :
        rangeKeyCondition.le(rangeValue1);
        sMsgOp = "<=";
        break;
      case "GT" :
        rangeKeyCondition.gt(rangeValue1);
        sMsgOp = ">";
        break;
      case "GE" :
        rangeKeyCondition.ge(rangeValue1);
        sMsgOp = ">=";
        break;
      case "BEGINS_WITH" :
        // A number sort key cannot use begins-with, so it is refused before the condition is
        // built.
        if (attrType.equals("N"))  // does not apply for numbers
        {
          logFile_.logMessageString("DynamoDB: The 'Begins with' operator cannot be used to query sort keys of type 'number'", 2);
          throw new Exception();
        }
        rangeKeyCondition.beginsWith(rangeValue1_);
        sMsgOp = "begins with";
        break;
      case "BETWEEN":
        Object rangeValue2 = DynamoDBCommon.AWSKeyAttributeToJavaObject(logFile_, attrName, attrType, rangeValue2_);
        rangeKeyCondition.between(rangeValue1, rangeValue2);
        sMsgOp = "between";
        // The log template adds the outer quotes, so values "a" and "m" appear as 'a' and 'm'.
        sMsgRangeVal = rangeValue1_ + "' and '" + rangeValue2_;
        break;
      default :
        logFile_.logMessageString("DynamoDB: Cannot determine the sort key operator", 2);
        throw new Exception();
    }

    logFile_.logMessageString("DynamoDB: Query parameter specified: '%0' %1 '%2'".replace("%0", attrName).replace("%1", sMsgOp).replace("%2", sMsgRangeVal), 0);
    
    return rangeKeyCondition;
  }
}
