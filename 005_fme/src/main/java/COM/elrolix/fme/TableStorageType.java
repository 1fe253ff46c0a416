/*
 * Table storage choices held by SapHanaWriterFeatureType, which defaults to ROW.
 */
package COM.elrolix.fme;

enum TableStorageType
{

    ROW,
    COLUMN

}
