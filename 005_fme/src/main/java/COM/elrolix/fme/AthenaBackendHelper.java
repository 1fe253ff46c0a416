/*
 * Supplies the Athena pieces the shared JDBC reader needs: a fixed driver class, a URL built from
 * a region directive, connection properties holding AWS keys and an S3 staging directory, and a
 * mapping from JDBC type codes to Athena type names. Credentials come from the _AWS_CONNECTION,
 * _ACCESS_KEY_ID and _SECRET_ACCESS_KEY directives through AwsConnectionHelper, or from
 * CredentialsFinder when that helper reports none.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;

import com.amazonaws.auth.AWSCredentials;

import java.sql.Types;
import java.util.Properties;

class AthenaBackendHelper extends JdbcBackendHelper {

  AthenaBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction) {
    super(logger, direction);
  }

  @Override
  public String geometryTypeAttr() {
    return "athena_type";
  }

  @Override
  public String geometryTypeNone() {
    return "athena_none";
  }

  @Override
  public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session)
      throws Exception
  {
    String region = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_AWS_REGION", "");
    return "jdbc:awsathena://athena."+region+".amazonaws.com:443";
  }

  @Override
  public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session)
      throws Exception
  {
    // fall back to the credentials finder when no credentials are given
    AwsConnectionHelper awsHelper = new AwsConnectionHelper(session,
                                                            "_AWS_CONNECTION",
                                                            "_ACCESS_KEY_ID",
                                                            "_SECRET_ACCESS_KEY");
    // The helper is given the mapping file before hasCredentials is consulted, and its answer
    // decides whether CredentialsFinder is needed.
    awsHelper.process(mappingFile);

    String accessKeyId = "";
    String secretAccessKey = "";
    if (awsHelper.hasCredentials()) {
      accessKeyId = awsHelper.getAccessKey();
      secretAccessKey = awsHelper.getSecretKey();
    } else {
      AWSCredentials cred = CredentialsFinder.get();
      accessKeyId = cred.getAWSAccessKeyId();
      secretAccessKey = cred.getAWSSecretKey();
    }

    Properties props = new Properties();
    // The key ID and secret key travel as the standard JDBC user and password properties.
    props.setProperty("user", accessKeyId);
    props.setProperty("password", secretAccessKey);
    // The staging directory is always set, as an empty string when the _S3_STAGING_DIR directive
    // is missing.
    props.setProperty("s3_staging_dir",
        JdbcCommon.getWwjdStringDirective(mappingFile, session, "_S3_STAGING_DIR", ""));

    return props;
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    return "com.amazonaws.athena.jdbc.AthenaDriver";
  }

  @Override
  public String jdbcTypeToMetafile(int sqlType, String sqlTypeName, int size, int size1, int size2)
      throws JdbcBackendHelper.FallbackMetafileTypeException
  {
    // LONGNVARCHAR and LONGVARBINARY both become "string", and DATE joins TIMESTAMP as
    // "timestamp", so a date column is typed as a timestamp.
    switch (sqlType) {
      case Types.BOOLEAN: return "boolean";
      case Types.SMALLINT: return "smallint";
      case Types.TINYINT: return "tinyint";
      case Types.INTEGER: return "int";
      case Types.BIGINT: return "bigint";
      case Types.DOUBLE: return "double";
      case Types.LONGNVARCHAR:
      case Types.LONGVARBINARY: return "string";
      case Types.TIMESTAMP:
      case Types.DATE: return "timestamp";
    }

    // anything else is read as a string
    throw new FallbackMetafileTypeException("string");
  }

}
