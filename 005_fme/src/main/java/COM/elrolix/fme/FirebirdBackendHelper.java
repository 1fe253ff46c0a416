/*
 * Behaves as the generic JDBC helper except that requiresCommitAfterDdl answers true.
 */
package COM.elrolix.fme;

class FirebirdBackendHelper extends GenericJdbcBackendHelper {
  
  FirebirdBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction) {
    super(logger, direction);
  }
  
  public boolean requiresCommitAfterDdl() {
    return true;
  }
  
}
