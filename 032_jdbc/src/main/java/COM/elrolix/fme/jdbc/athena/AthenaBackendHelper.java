/*
 * Supplies the Athena-specific parts the shared JDBC backend asks for: the driver class, the
 * connection URL, credential properties, a JDBC-to-schema type map and the geometry attribute
 * names. The region and the fallback access keys both come from the same format parameters. Those
 * parameters are read once and cached in awsParams_, so later calls on the same instance reuse
 * them.
 */
package COM.elrolix.fme.jdbc.athena;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.FormatConnectionHelper;

import com.amazonaws.auth.AWSCredentials;

import java.sql.Types;
import java.util.Properties;

class AthenaBackendHelper extends JdbcBackendHelper
{
   /**
    * Null until the first call that needs the region or the keys from the format parameters, then
    * filled by getAWSCredentials.
    */
   private FormatConnectionHelper.AWSParameters awsParams_ = null;

   AthenaBackendHelper(JdbcLogger jdbcLogger, Direction direction, IFMESession session)
   {
      super(jdbcLogger, direction, session, null, new ResultSetReader(jdbcLogger), new FeatureBinder(jdbcLogger));
   }

   @Override
   public String geometryTypeAttr()
   {
      return "athena_type";
   }

   @Override
   public String geometryTypeNone()
   {
      return "athena_none";
   }

   private FormatConnectionHelper.AWSParameters getAWSCredentials(IFMEMappingFile mappingFile, IFMESession session) throws Exception
   {
      // Only the first call reads the format parameters; later calls return the cached object even
      // if they pass a different mappingFile or session.
      if (awsParams_ == null)
      {
         awsParams_ = new FormatConnectionHelper.AWSParameters();
         FormatConnectionHelper.getAWSCredentialsFromFormatParameters(session, mappingFile, "ATHENA", awsParams_);
      }
      return awsParams_;
   }

   @Override
   public String connectionString(String dsName, IFMEMappingFile mappingFile, IFMESession session) throws Exception
   {
      String region = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_AWS_REGION", "");
      // A region directive takes precedence, and the format parameters are consulted only when it
      // is empty.
      if (region.isEmpty())
      {
         region = getAWSCredentials(mappingFile, session).region;
      }

      // If neither source gives a region, no URL can be built, so a message is logged before the
      // exception is thrown.
      if (region.isEmpty())
      {
         logger_.logMessage(932957, 2);
         throw new Exception();
      }

      return "jdbc:awsathena://athena." + region + ".amazonaws.com:443";
   }

   @Override
   public Properties connectionProperties(String dsName, IFMEMappingFile mappingFile, IFMESession session) throws Exception
   {
      String awsKeyId = null;
      String awsKeySecret = null;
      Properties props = new Properties();

      // A missing staging-dir directive yields an empty string rather than null, which Properties
      // would reject.
      props.setProperty("s3_staging_dir", JdbcCommon.getWwjdStringDirective(mappingFile, session, "_S3_STAGING_DIR", ""));

      //Try to use the AWS credentials found in the connection; If not found get the credentials from CredentialsFinder.
      try
      {
         AwsConnectionHelper awsHelper = new AwsConnectionHelper(session, "_AWS_CONNECTION", "_ACCESS_KEY_ID", "_SECRET_ACCESS_KEY");
         awsHelper.process(mappingFile);
         if (awsHelper.hasCredentials())
         {
            awsKeyId = awsHelper.getAccessKey();
            awsKeySecret = awsHelper.getSecretKey();
         }
         else
         {
            AWSCredentials creds = CredentialsFinder.get();
            awsKeyId = creds.getAWSAccessKeyId();
            awsKeySecret = creds.getAWSSecretKey();
         }
      }
      catch (Exception ex)
      {
         //Fall back to format parameters
         FormatConnectionHelper.AWSParameters credentials = getAWSCredentials(mappingFile, session);
         // Any exception in the block above ends up here, including one from CredentialsFinder
         // after the connection held no credentials.
         awsKeyId = credentials.accessKey;
         awsKeySecret = credentials.secretKey;
      }

      // The driver receives the AWS access key id as user and the secret key as password.
      props.setProperty("user", awsKeyId);
      props.setProperty("password", awsKeySecret);
      return props;
   }

   @Override
   public String driverClassName(IFMEMappingFile mappingFile, IFMESession session)
   {
      return "com.amazonaws.athena.jdbc.AthenaDriver";
   }

   @Override
   public String jdbcTypeToMetafile(ColumnMetadata column) throws FallbackMetafileTypeException
   {
      // DATE shares the timestamp type, and both long types map to string. Unlisted types such as
      // VARCHAR fall through to the exception, which carries "string" as the fallback.
      switch (column.getType_())
      {
         case Types.BIGINT:
            return "bigint";
         case Types.TINYINT:
            return "tinyint";
         case Types.SMALLINT:
            return "smallint";
         case Types.LONGNVARCHAR:
         case Types.LONGVARBINARY:
            return "string";
         case Types.INTEGER:
            return "int";
         case Types.DOUBLE:
            return "double";
         case Types.BOOLEAN:
            return "boolean";
         case Types.TIMESTAMP:
         case Types.DATE:
            return "timestamp";
      }

      throw new FallbackMetafileTypeException("string");
   }

   @Override
   public ConnectionType getConnectionType()
   {
      return ConnectionType.WEB_CONNECTION;
   }
}
