package COM.elrolix.fme.jdbc.informix;

import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;

/**
 * InformixFeatureBinder.java
 */
public class InformixFeatureBinder extends FeatureBinder
{

  /**
   * Construct this instance, using the given JdbcLogger for logging messages.
   *
   * @param jdbcLogger  Instance to use for logging
   */
  public InformixFeatureBinder( JdbcLogger jdbcLogger )
  {
    super( jdbcLogger );
  }

  /**
   * Returns the default date to use in the absense of a date portion of a datetime value.
   *
   * @return  String representation of a date
   */
  @Override
  protected String defaultDateForTimestamp() throws Exception
  {
    // Used whenever a datetime value has no date part. It is written as eight digits with no
    // separators.
    return "17000101";
  }

  /**
   * Returns the default time value to use in the absense of a time portion of a datetime value.
   */
  @Override
  protected String defaultTimeForTimestamp() throws Exception
  {
    // Used whenever a datetime value has no time part. It is written as six zero digits with no
    // separators.
    return "000000";
  }

} // class InformixFeatureBinder
