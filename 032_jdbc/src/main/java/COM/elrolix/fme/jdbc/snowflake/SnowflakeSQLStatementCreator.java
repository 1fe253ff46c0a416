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

public class SnowflakeSQLStatementCreator extends SQLStatementCreator {

  public SnowflakeSQLStatementCreator(JdbcBackendHelper backendHelper, JdbcLogger jdbcLogger, IFMESession session) {
    super (backendHelper, jdbcLogger, session);
  }

  /**
   * When writing one or more VARIANT columns
   * we need to use a different insert statement.
   * A FeatureType with a variant type column will result in a table like
   *    create table foo ("description" varchar(577), "geom" geometry, "misc" variant)
   *
   * If we don't have any variant types we can use the default insert statement.
   *
   * A basic statement for a FeatureType named 'test' with a variant column name json would be:
   *    insert into "test" ("description","geom","json") values (?,?,?)
   *
   * When writing to a variant column we need a different statement. The statement would be:
   *
   *    INSERT INTO "test"
   *    SELECT column1 as "description", column2 as "geom", PARSE_JSON(column3) as "json" FROM VALUES (?,?,?)
   *
   *
   * @param writerFeatureType The type of feature written by the writer.
   * @param columns Metadata for each columns.
   * @param writerColNames Receives the name of each column in the statement.
   * @return The SQL INSERT statement.
   */
  @Override
  public String getInsertStatement(WriterFeatureType writerFeatureType, List<ColumnMetadata> columns, List<String> writerColNames) throws Exception {
    // An empty column list has no VARIANT column, so it also takes the default path.
    if (!isWritingToVariant(columns)) {
      return super.getInsertStatement(writerFeatureType, columns, writerColNames);  // Use our super implementation if we have no variant columns.
    }

    final String tableName = JdbcCommon.escapeAndQuoteTableName(writerFeatureType.name_, backendHelper_);
    final List<String> varList = new ArrayList<String>();
    StringBuilder theQuery = new StringBuilder();
    // Snowflake names the columns of an inline VALUES row column1..columnN, so each SELECT item is
    // aliased back to the real column name by position.
    theQuery.append("INSERT INTO ").append(tableName).append(" SELECT ");

    for (int index = 0; index < columns.size(); index++) {
      final ColumnMetadata columnMetadata = columns.get(index);
      if (isVariantColumn(columnMetadata)) {
        // The position is 1-based to match Snowflake's columnN naming; index 2 becomes column3.
        theQuery.append("PARSE_JSON(column").append(index + 1).append(") ");
      } else {
        theQuery.append("column").append(index + 1);
      }
      theQuery.append(" as ").append(backendHelper_.escapeAndQuoteIdentifier(columnMetadata.getName_()));
      // A comma is added only between items, giving e.g. "column1 as \"a\",column2 as \"b\"".
      if (index + 1 < columns.size()) { theQuery.append(","); }
      varList.add("?");
      // Names are appended in placeholder order, so binding by this list lines each value up with
      // its "?"; the list is not cleared first.
      writerColNames.add(columnMetadata.getName_());
    }
    final String vars = COMMA_JOINER.join(varList);
    theQuery.append(" FROM VALUES (").append(vars).append(")");
    return theQuery.toString();
  }

  @Override
  protected String formatColumnSelection(ColumnMetadata columnMetadata) throws SQLException {
    if (isVariantColumn(columnMetadata)) {
      // On read, VARIANT values come back as JSON text rather than a driver-specific object.
      return "TO_JSON(" + backendHelper_.escapeAndQuoteIdentifier(columnMetadata.getName_()) + ")";  // Convert variant data to a string.
    }
    return super.formatColumnSelection(columnMetadata);
  }

  private boolean isWritingToVariant(List<ColumnMetadata> columnMetadataList) {
    boolean isVariant = false;
    for (ColumnMetadata columnMetadata : columnMetadataList) {
      if (isVariantColumn(columnMetadata)) {
        isVariant = true;
        break;
      }
    }
    return isVariant;
  }

  private boolean isVariantColumn(ColumnMetadata columnMetadata) {
    // The type name is matched without regard to case, so "VARIANT" and "variant" both count.
    return "variant".equalsIgnoreCase(columnMetadata.getTypeName_());
  }

}
