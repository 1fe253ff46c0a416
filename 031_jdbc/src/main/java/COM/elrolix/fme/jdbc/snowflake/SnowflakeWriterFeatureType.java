/*
 * Holds a Snowflake bulk-loading flag that parameter parsing sets, copies carry over, and the
 * getter exposes.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.WriterFeatureType;

public class SnowflakeWriterFeatureType extends WriterFeatureType {
    private boolean useBulkLoading_;

    @Override
    protected void copyDerivedParmsInto(WriterFeatureType copyObjectInto)
    {
        // The target must be a SnowflakeWriterFeatureType, or this cast throws ClassCastException.
        SnowflakeWriterFeatureType snowflakeCopyObjectInto
            = (SnowflakeWriterFeatureType)(copyObjectInto);
        snowflakeCopyObjectInto.useBulkLoading_ = useBulkLoading_;
    }

    @Override
    public boolean processPossibleParameter(String parmName, String parmValue)
    {
        if ("snowflake_use_bulk_loading".equals(parmName)) {
            // Only the exact, case-sensitive "YES" enables it, so "yes" or null disables it.
            useBulkLoading_ = "YES".equals(parmValue);
            return true;
        }
        // False means the parameter was not consumed here.
        return false;
    }

    public boolean isUseBulkLoading_()
    {
        return useBulkLoading_;
    }
}
