/*
 * Adapts the shared SQL statement builder for Cloud Spanner, overriding only the delete statement
 * and passing the backend helper, logger and session unchanged to the parent.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.SQLException;

public class CloudSpannerSQLStatementCreator extends SQLStatementCreator {

  public CloudSpannerSQLStatementCreator(JdbcBackendHelper backendHelper, JdbcLogger logger, IFMESession session) {
    super(backendHelper, logger, session);
  }


  /**
   * Cloud Spanner rejects a DELETE that has no WHERE clause, so a condition matching every row is
   * added without narrowing what gets deleted.
   */
  @Override
  public String getDeleteStatement(WriterFeatureType writerFeatureType)
      throws SQLException {
    // Appends an always-true WHERE clause to the delete statement.
    return super.getDeleteStatement(writerFeatureType) + " WHERE 1 = 1";
  }
}
