package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Creates connection properties.
 */
class SapHanaBaseConnectionPropsBuilder {
  /**
   * Returns properties for establishing a connection to SapHana.
   *
   * @param dataSource  Full SapHana connection parameters
   * @param ddfile      The mapping file
   * @param session     The FMESession.
   * @return The connection properties.
   * @throws Exception
   */
  public Properties connectionProperties(final String dataSource, final IFMEMappingFile ddfile,
                                         final IFMESession session)
          throws Exception
  {
    Properties props = new Properties();

    String database = JdbcCommon.getWwjdStringDirective(ddfile, session, "_DATABASE", "");
    // databaseName is set only when _DATABASE is non-empty.
    if (!database.isEmpty()) {
      props.setProperty("databaseName", database);
    }

    String userName = JdbcCommon.getWwjdStringDirective(ddfile, session, "_USER_NAME", "");
    // User and password are always set, and they become empty strings when their directives are
    // absent.
    props.setProperty("user", userName);

    String password = JdbcCommon.getWwjdStringDirective(ddfile, session, "_PASSWORD", "");
    props.setProperty("password", password);

    return props;
  }
}
