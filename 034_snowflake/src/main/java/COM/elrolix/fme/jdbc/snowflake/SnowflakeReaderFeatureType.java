/*
 * Feature type that also accepts jdbc_use_bulk_reading, recording whether Snowflake bulk unloading
 * was requested.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.JdbcReader;

public class SnowflakeReaderFeatureType extends JdbcReader.FeatureType {
  private boolean useBulkUnloading_ = false;

  @Override
  public boolean processPossibleParameter(String pName, String pValue) {
    if ("jdbc_use_bulk_reading".equals(pName)) {
      // Only exactly YES enables it; anything else disables.
      useBulkUnloading_ = "YES".equals(pValue);
      return true;
    }
    return false;
  }

  public boolean isUseBulkUnloading_() {
    return useBulkUnloading_;
  }
}
