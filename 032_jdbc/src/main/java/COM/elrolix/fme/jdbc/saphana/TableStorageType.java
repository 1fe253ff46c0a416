/*
 * The two storage choices for a SAP HANA table the writer creates.
 */
package COM.elrolix.fme.jdbc.saphana;

/**
 * Table storage layout chosen by saphana_storage_type. ROW is the writer default.
 */
enum TableStorageType
{

    ROW,
    COLUMN

}
