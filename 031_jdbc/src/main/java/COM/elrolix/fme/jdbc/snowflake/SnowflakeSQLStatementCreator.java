/*
 * Snowflake-specific SQL generation on top of SQLStatementCreator. Inserts that touch a VARIANT
 * column are rewritten so their values arrive as JSON text and are parsed on the server. Selecting
 * a VARIANT column returns it as JSON text. Truncation uses TRUNCATE TABLE. Any other case defers
 * to the superclass.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SnowflakeSQLStatementCreator
    extends SQLStatementCreator {

    public SnowflakeSQLStatementCreator(
        JdbcBackendHelper backendHelper_,
        JdbcLogger logger_,
        IFMESession session_) {
        super(backendHelper_, logger_, session_);
    }

    @Override
    public String getInsertStatement(
        WriterFeatureType feature_,
        List<ColumnMetadata> writerColumns_,
        List<String> fmeFeatureColumnNames_) throws Exception {

        // If no column has type "variant", the inherited insert statement is used unchanged.
        if (!isWritingToVariant(writerColumns_)) {
            return super.getInsertStatement(feature_, writerColumns_, fmeFeatureColumnNames_);
        }
        // Builds INSERT INTO <table> SELECT ... FROM VALUES (?,...). The SELECT over the bound
        // VALUES row can apply PARSE_JSON to variant values, which arrive as strings.
        String escapedTableName = JdbcCommon.escapeAndQuoteTableName(feature_.name_, backendHelper_);
        List<String> placeholders = new ArrayList<>();
        StringBuilder statement = new StringBuilder("INSERT INTO ");
        statement.append(escapedTableName);
        statement.append(" SELECT ");

        // For example, with columns id (NUMBER) and doc (VARIANT), this produces "column1 as
        // <id>,PARSE_JSON(column2)  as <doc>", selecting from VALUES (?,?). Snowflake names VALUES
        // columns column1, column2 and so on, so the index i+1 must line up with the placeholder
        // order.
        for (int i = 0; i < writerColumns_.size(); ++i) {
            ColumnMetadata c = writerColumns_.get(i);
            if (isVariantColumn(c)) {
                statement.append("PARSE_JSON(column").append(i + 1).append(") ");
            } else {
                statement.append("column").append(i + 1);
            }
            statement.append(" as ")
                .append(backendHelper_.escapeAndQuoteIdentifier(c.getName_()));
            if (i + 1 < writerColumns_.size()) {
                statement.append(",");
            }
            placeholders.add("?");
            // Each writer column's name is appended in order, so the caller binds feature values
            // in the same order as the placeholders.
            fmeFeatureColumnNames_.add(c.getName_());
        }
        // There is one "?" per writer column, joined by the inherited COMMA_JOINER.
        statement.append(" FROM VALUES (")
            .append(COMMA_JOINER.join(placeholders))
            .append(")");

        return statement.toString();
    }

    @Override
    protected String formatColumnSelection(ColumnMetadata column_) throws SQLException {
        // A variant column is read as TO_JSON(col) AS col, which returns JSON text under the
        // original column name.
        if (isVariantColumn(column_)) {
            String str = backendHelper_.escapeAndQuoteIdentifier(column_.getName_());
            return "TO_JSON(" + str + ") AS " + str;
        }

        return super.formatColumnSelection(column_);
    }

    @Override
    public String getTruncateStatement(WriterFeatureType feature_) throws SQLException {
        // Builds the statement from the escaped and quoted table name.
        return "TRUNCATE TABLE " + JdbcCommon.escapeAndQuoteTableName(feature_.name_, backendHelper_);
    }

    /**
     * Returns true as soon as any column is a variant. An empty list returns false, so it falls
     * back to the superclass insert.
     */
    private boolean isWritingToVariant(List<ColumnMetadata> writerColumns) {
        boolean isVariantType = false;
        for (ColumnMetadata c : writerColumns) {
            if (isVariantColumn(c)) {
                isVariantType = true;
                break;
            }
        }
        return isVariantType;
    }

    private boolean isVariantColumn(ColumnMetadata c) {
        // The type-name match ignores case, so "VARIANT" and "variant" both count.
        return "variant".equalsIgnoreCase(c.getTypeName_());
    }

}
