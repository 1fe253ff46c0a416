/*
 * Holds the SQL Server writer options for one feature type: five boolean flags set from named
 * parameters, plus a bulk-copy row buffer. processPossibleParameter sets a flag from a parameter
 * value and reports whether the name was recognized. copyDerivedParmsInto copies the five flags
 * onto another instance but leaves its bulk record untouched.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.WriterFeatureType;

public class MssqlWriterFeatureType extends WriterFeatureType {
  /**
   * Defaults: bulk copy and identity insert are off, while constraint checks, null insertion and
   * triggers are on, until a parameter overrides them.
   */
  private boolean useBulkCopy_ = false;
  private boolean insertIdentity_ = false;
  private boolean checkConstraints_ = true;
  private boolean insertNulls_ = true;
  private boolean fireTriggers_ = true;
  /**
   * Row buffer for bulk copy; it starts null and is reached only through its accessors.
   */
  private SQLServerBulkRecord bulkRecordFeature;

  public void copyDerivedParmsInto(WriterFeatureType other)
  {
    // other must be an MssqlWriterFeatureType; any other WriterFeatureType makes this cast throw
    // ClassCastException.
    MssqlWriterFeatureType wmft = (MssqlWriterFeatureType)other;
    wmft.setUseBulkCopy_(this.useBulkCopy_);
    wmft.setInsertIdentity_(this.insertIdentity_);
    wmft.setCheckConstraints_(this.checkConstraints_);
    wmft.setInsertNulls_(this.insertNulls_);
    wmft.setFireTriggers_(this.fireTriggers_);
  }

  public boolean processPossibleParameter(String name, String value) throws Exception {
    switch (name) {
    case "mssql_use_bulk_copy":
      // Only the exact, case-sensitive "YES" enables a flag, so "Yes", "yes" or null all give
      // false.
      this.useBulkCopy_ = "YES".equals(value);
      return true;
    case "mssql_insert_identity":
      this.insertIdentity_ = "YES".equals(value);
      return true;
    case "mssql_check_constraints":
      this.checkConstraints_ = "YES".equals(value);
      return true;
    case "mssql_insert_nulls":
      this.insertNulls_ = "YES".equals(value);
      return true;
    case "mssql_fire_triggers":
      this.fireTriggers_ = "YES".equals(value);
      return true;
    }
    // false tells the caller that the name is not one of these five options.
    return false;
  }

  public boolean isUseBulkCopy_()
  {
    return this.useBulkCopy_;
  }

  public void setUseBulkCopy_(boolean useBulkCopy) {
    this.useBulkCopy_ = useBulkCopy;
  }

  public boolean isInsertIdentity_() {
    return this.insertIdentity_;
  }

  public void setInsertIdentity_(boolean insertIdentity) {
    this.insertIdentity_ = insertIdentity;
  }

  public boolean isCheckConstraints_() {
    return this.checkConstraints_;
  }

  public void setCheckConstraints_(boolean checkConstraints) {
    this.checkConstraints_ = checkConstraints;
  }

  public boolean isInsertNulls_() {
    return this.insertNulls_;
  }

  public void setInsertNulls_(boolean insertNulls) {
    this.insertNulls_ = insertNulls;
  }

  public boolean isFireTriggers_() {
    return this.fireTriggers_;
  }

  public void setFireTriggers_(boolean fireTriggers) {
    this.fireTriggers_ = fireTriggers;
  }

  public SQLServerBulkRecord getBulkRecordFeature() {
    return this.bulkRecordFeature;
  }

  public void setBulkRecordFeature(SQLServerBulkRecord bulkRecordFeature) {
    this.bulkRecordFeature = bulkRecordFeature;
  }
}
