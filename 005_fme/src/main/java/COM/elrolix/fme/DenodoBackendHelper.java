/*
 * Supplies the Denodo pieces for the shared JDBC reader: a fixed driver class, a URL built from a
 * validated host and the _PORT and _DATABASE directives, user and password properties, and a type
 * mapping keyed on the driver's type name rather than its numeric code. connectionString rejects a
 * host that fails isValidHostname before any URL is formed.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DenodoBackendHelper extends JdbcBackendHelper {
  
  DenodoBackendHelper(JdbcLogger  logger, JdbcBackendHelper.Direction direction) {
    super(logger, direction);
  }
  

  @Override
  public String geometryTypeAttr() {
    return "denodo_type";
  }


  @Override
  public String geometryTypeNone() {
    return "denodo_none";
  }

  
  @Override
  public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    connection = session.decodeFromFMEParsableText(connection);
    // Validation runs on the decoded text, and a failing host is echoed in the thrown exception's
    // message.
    if (!isValidHostname(connection)) {
      throw new Exception("Invalid connection host: " + connection);
    }
    String port = JdbcCommon.getStringDirective(mappingFile, "_PORT", "9999");
    String databaseName = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");
    return "jdbc:vdb://" + connection + ":" + port + "/" + databaseName;
  }


  /**
   * The whole string must match: "db-1.local" and "a" pass, while "-db", "db-", "db_1" and the
   * empty string fail, because at least one leading letter or digit is required.
   */
  private boolean isValidHostname(String hostname) {
    // letters, numbers, dash (-) character, and period (.)
    // dash cannot be at beginning or end
    String hostnamePattern = "[a-zA-Z0-9]([-a-zA-Z0-9.]*[a-zA-Z0-9])?";

    // The pattern is compiled anew on every call.
    Pattern pattern = Pattern.compile(hostnamePattern);
    Matcher matcher = pattern.matcher(hostname);
    return matcher.matches();
  }


  @Override
  public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    Properties props = new Properties();
    String user = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
    String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
    props.setProperty("user", user);
    props.setProperty("password", password);
    return props;
  }


  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    return "com.denodo.vdp.jdbc.Driver";
  }


  @Override
  public String jdbcTypeToMetafile(int sqlType, String sqlTypeName, int size, int size1, int size2) throws JdbcBackendHelper.FallbackMetafileTypeException {
    // Matching is on the exact, case-sensitive type name and sqlType is never consulted, so an
    // upper-case "DECIMAL" falls through to the fallback.
    switch (sqlTypeName) {
      case "decimal" : {
	// size1 and size2 both zero yield plain "decimal"; otherwise, e.g., 12 and 4 give
	// "decimal(12,4)".
	if (size1 == 0 && size2 == 0)
	  return sqlTypeName; // just return "decimal"
        return "decimal("+size1+","+size2+")";
      }
      // These names pass through unchanged as the metafile type.
      case "boolean" : 
      case "int" : 
      case "long" : 
      case "float" : 
      case "money" : 
      case "double" : 
      case "text" : 
      case "xml" :
      case "blob" :
      case "date" : {
	return sqlTypeName;
      }
    }
    // Fall back to a safe data type
    throw new JdbcBackendHelper.FallbackMetafileTypeException("text");
    
  }
  

}
