/*
 * Converts one CSV row of a bulk-unloaded query result into attributes and geometry on an FME
 * feature. Fields are matched to the table schema's column metadata by position. Each field is
 * either turned into a geometry through the backend helper, or parsed according to its JDBC type
 * code and stored as an attribute. The geometries from all spatial columns of the row are gathered
 * and handed to the helper together once every field has been read.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader.Attribute;
import COM.elrolix.fme.jdbc.TableSchema;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.csv.CSVRecord;

public class CSVRecordReader {

    /**
     * Snapshot of the schema's columns taken at construction. Its order must match the CSV field
     * order, because fields are looked up by index and only their count is checked.
     */
    private final ColumnMetadata[] columnMetadataArray_;
    private final SnowflakeBackendHelper backendHelper_;
    private final JdbcLogger logger_;
    private final String featureTypeName_;

    public CSVRecordReader(
        TableSchema tableSchema,
        SnowflakeBackendHelper backendHelper,
        JdbcLogger logger,
        String featureTypeName
    ) {
        this.columnMetadataArray_ = tableSchema.getColumns().toArray(new ColumnMetadata[0]);
        this.backendHelper_ = backendHelper;
        this.logger_ = logger;
        this.featureTypeName_ = featureTypeName;
    }

    void readToFeature(CSVRecord csvRecord, IFMEFeature feature) throws Exception {
        // A row with more or fewer fields than the schema has columns is rejected outright, before
        // any attribute is written to the feature.
        if (this.columnMetadataArray_.length != csvRecord.size()) {
            throw new IllegalStateException("Source table schema does not match fetched records");
        }

        List geometries = new ArrayList<>();
        for (int idx = 0; idx < this.columnMetadataArray_.length; idx++) {
            ColumnMetadata columnMetadata = this.columnMetadataArray_[idx];
            String columnType = columnMetadata.getTypeName_();
            // A null or empty type name becomes "Unknown", so the helper calls and the log message
            // always receive a non-empty name.
            columnType = (columnType == null || columnType.isEmpty()) ? "Unknown" : columnType;
            String columnName = columnMetadata.getName_();

            // Spatial columns are parsed with their raw JDBC code, while other columns go through
            // remapCustomColumnType first. With the Snowflake helper, a type name of NUMBER maps
            // to NUMERIC, so such a column is parsed by readDecimal.
            if (this.backendHelper_.readerColumnIsSpatial(columnType, columnName)) {
                Attribute attribute = this.readAttribute(csvRecord.get(idx), columnMetadata.getType_(), columnName, columnType);
                geometries.add(this.backendHelper_.createGeometry(attribute, columnName, columnType));
            } else {
                int jdbcColumnType = this.backendHelper_.remapCustomColumnType(columnMetadata.getType_(), columnType);
                Attribute attribute = this.readAttribute(csvRecord.get(idx), jdbcColumnType, columnName, columnType);
                this.backendHelper_.storeAttributeInFeature(attribute, feature);
            }
        }

        // Called once per row even when no column is spatial, in which case the list is empty.
        this.backendHelper_.addGeometryToFeature(geometries, feature);
    }

    /**
     * Dispatches on the JDBC type code to one parser. Each parser maps a null field to a typed
     * null attribute and otherwise parses the text, so malformed numbers surface as
     * NumberFormatException from the Java parse methods.
     */
    private Attribute readAttribute(String objValue, int columnType, String columnName, String columnTypeName) {
        Attribute attribute;
        switch (columnType) {
            case Types.SMALLINT:
                attribute = this.readShort(objValue, columnName);
                break;
            case Types.INTEGER:
                attribute = this.readInt(objValue, columnName);
                break;
            case Types.BIGINT:
                attribute = this.readBigInt(objValue, columnName);
                break;
            case Types.REAL:
                attribute = this.readReal(objValue, columnName);
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
                attribute = this.readDouble(objValue, columnName);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                attribute = this.readDecimal(objValue, columnName);
                break;
            case Types.CHAR:
                attribute = this.readChar(objValue, columnName);
                break;
            case Types.VARCHAR:
                attribute = this.readVarchar(objValue,columnName);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                attribute = this.readBinary(objValue,columnName);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                attribute = this.readDateTime(objValue,columnName);
                break;
            case Types.BOOLEAN:
                attribute = this.readBit(objValue, columnName);
                break;
            default:
                // Unsupported types are logged and read as strings
                this.logger_.logLimitedMessage(930003,
                        1, 10, this.featureTypeName_, columnName,
                        JdbcCommon.getSqlType(columnType), columnTypeName);
                attribute = this.readVarchar(objValue,columnName);
                break;
        }
        return attribute;
    }

    private Attribute readInt(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 6);
        }
        // Integer.parseInt rejects decimals and out-of-range text; for example, "3000000000"
        // throws.
        return new Attribute(columnName, Integer.parseInt(objValue));
    }

    private Attribute readShort(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 4);
        }
        // "40000" lies beyond the short range and throws NumberFormatException.
        return new Attribute(columnName, Short.parseShort(objValue));
    }

    private Attribute readBit(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 1);
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case; "1" or "yes" become
        // false.
        return new Attribute(columnName, Boolean.parseBoolean(objValue));
    }

    private Attribute readBigInt(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 13);
        }
        return new Attribute(columnName, Long.parseLong(objValue));
    }

    private Attribute readReal(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 8);
        }
        // Float.parseFloat keeps single precision, so long decimal text is rounded to the nearest
        // float.
        return new Attribute(columnName, Float.parseFloat(objValue));
    }

    private Attribute readDouble(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 9);
        }
        return new Attribute(columnName, Double.parseDouble(objValue));
    }

    private Attribute readDecimal(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 12);
        }
        // BigDecimal keeps the scale of the text, so "12.50" stays 12.50 rather than 12.5.
        return new Attribute(columnName, new BigDecimal(objValue));
    }

    /**
     * Dates, times and timestamps are kept as the text that arrived in the CSV, with no parsing.
     */
    private Attribute readDateTime(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 12);
        }
        return new Attribute(columnName, objValue);
    }

    private Attribute readChar(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 12);
        }
        // Only trailing spaces are removed: "ab  " becomes "ab", while leading spaces and tabs
        // stay.
        return new Attribute(columnName, objValue.replaceAll(" +$", ""));
    }

    private Attribute readBinary(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 12);
        }
        // Binary values arrive Base64-encoded in the CSV
        byte[] decoded = Base64.getDecoder().decode(objValue);
        return new Attribute(columnName, decoded);
    }

    /**
     * Also the fallback for every type code the switch in readAttribute does not list.
     */
    private Attribute readVarchar(String objValue, String columnName) {
        if (objValue == null) {
            return new Attribute.NullWithType(columnName, 12);
        }
        return new Attribute(columnName, objValue);
    }
}
