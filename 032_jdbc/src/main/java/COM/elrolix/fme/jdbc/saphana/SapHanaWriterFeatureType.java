/*
 * Adds the saphana_storage_type writer parameter to WriterFeatureType. processPossibleParameter
 * claims that key and records ROW or COLUMN, returning false for every other key so the caller can
 * try other handlers. copyDerivedParmsInto carries the choice into another instance whenever the
 * base class copies parameters.
 */
package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.WriterFeatureType;

/**
 * SAP HANA writer feature-type parameters. Only the table storage type is held, and it defaults to
 * ROW.
 */
class SapHanaWriterFeatureType
    extends WriterFeatureType
{

    /**
     * Starts as ROW, so a feature type that never receives the parameter uses row storage.
     */
    public TableStorageType storageType_ = TableStorageType.ROW;

    /**
     * dest must be a SapHanaWriterFeatureType, or the cast throws ClassCastException.
     */
    @Override
    protected void
    copyDerivedParmsInto(WriterFeatureType dest)
    {
        ((SapHanaWriterFeatureType) dest).storageType_ = storageType_;
    }

    @Override
    public boolean
    processPossibleParameter(String keyAsFound, String valueAsFound)
        throws Exception
    {
        // Keys are matched case-sensitively, unlike values.
        switch (keyAsFound)
        {
            case "saphana_storage_type":
                // Values are matched in any case. Anything other than ROW or COLUMN throws.
                switch (valueAsFound.toUpperCase(java.util.Locale.ENGLISH))
                {
                    case "ROW":
                        storageType_ = TableStorageType.ROW;
                        return true;
                    case "COLUMN":
                        storageType_ = TableStorageType.COLUMN;
                        return true;
                    default:
                        throw new Exception(
                            String.format(
                                "Valid values for saphana_storage_type are 'row' and 'column'.  '%s' found",
                                valueAsFound
                            )
                        );
                }

            // false means the key is not a SAP HANA parameter.
            default:
                return false;
        }
    }

}
