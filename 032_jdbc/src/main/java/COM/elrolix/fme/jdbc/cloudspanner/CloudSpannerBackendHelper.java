/*
 * Supplies the Cloud Spanner parts the shared JDBC backend needs. The URL is fixed; the project,
 * instance, database and an OAuth access token travel as driver properties. For table definitions
 * it quotes identifiers with the live connection's quote string, using a backtick before
 * connecting. It builds a PRIMARY KEY clause from the columns flagged as primary keys and rejects
 * tables with none. Columns whose metadata reports OTHER are read as arrays and are described in
 * the schema as large strings.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.OAuthV2ConnectionHelper;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

class CloudSpannerBackendHelper extends JdbcBackendHelper
{
   /**
    * Names of the directives that connectionProperties reads into the Database, Instance and
    * Project properties.
    */
   private static final String DATABASE_PROP = "_DATABASE";
   private static final String INSTANCE_PROP = "_INSTANCE";
   private static final String PROJECT_PROP = "_PROJECT";
   /**
    * Directive that names an OAuth connection; when it is empty, the token comes from the
    * CLOUDSPANNER_JDBC format parameters instead.
    */
   private static final String OAUTH_CONNECTION_DIRECTIVE = "_OAUTH_CONNECTION";

   /**
    * Joins the quoted primary key column names, for example `a`, `b`.
    */
   private static final Joiner COMMA_JOINER = Joiner.on(", ");

   CloudSpannerBackendHelper(JdbcLogger jdbcLogger, Direction direction, IFMESession session)
   {
      super(jdbcLogger, direction, session, null, new ResultSetReader(jdbcLogger), new FeatureBinder(jdbcLogger));
   }

   @Override
   public String geometryTypeAttr()
   {
      return "cloudspanner_type";
   }

   @Override
   public String geometryTypeNone()
   {
      return "cloudspanner_none";
   }

   @Override
   public String connectionString(String dsName, IFMEMappingFile mappingFile, IFMESession session)
   {
      // A fixed URL; the connection details are passed as properties.
      return "jdbc:cloudspanner://localhost";
   }

   @Override
   public Properties connectionProperties(String dsName, IFMEMappingFile mappingFile, IFMESession session) throws Exception
   {

      Properties props = new Properties();

      // Connection details are passed to the driver as properties.
      setPropertyFromMappingFile(mappingFile, session, props, "Database", DATABASE_PROP);
      setPropertyFromMappingFile(mappingFile, session, props, "Instance", INSTANCE_PROP);
      setPropertyFromMappingFile(mappingFile, session, props, "Project", PROJECT_PROP);
      // A token is requested each time properties are built; nothing in this class caches it.
      props.setProperty("OAuthAccessToken", getValidAccessToken(mappingFile, session));

      return props;
   }

   private String getValidAccessToken(IFMEMappingFile mappingFile, IFMESession session) throws Exception
   {
      OAuthV2ConnectionHelper auth = new OAuthV2ConnectionHelper(session);
      String specifiedConnection = JdbcCommon.getStringDirective(mappingFile, OAUTH_CONNECTION_DIRECTIVE, "");
      // A named connection takes precedence, and its value is decoded from FME parsable text
      // before the token lookup.
      if (!StringUtils.isEmpty(specifiedConnection))
      {
         return auth.getValidAccessToken(session.decodeFromFMEParsableText(specifiedConnection));
      }
      else
      {
         return auth.getValidAccessToken("CLOUDSPANNER_JDBC", mappingFile);
      }
   }

   @Override
   public String driverClassName(IFMEMappingFile mappingFile, IFMESession session)
   {
      return "nl.topicus.jdbc.CloudSpannerDriver";
   }

   @Override
   public String jdbcTypeToMetafile(ColumnMetadata column) throws FallbackMetafileTypeException
   {
      // Sizes come from the column metadata: VARBINARY uses precision, so 16 gives bytes(16), and
      // NVARCHAR uses display size, so 255 gives string(255). OTHER and every unlisted type become
      // string(2621440), the unlisted ones through the fallback exception.
      switch (column.getType_())
      {
         case Types.BIGINT:
            return "int64";
         case Types.DOUBLE:
            return "float64";
         case Types.DATE:
             return "date";
         case Types.VARBINARY:
            return "bytes(" + column.getPrecision_() + ")";
         case Types.BOOLEAN:
            return "bool";
         case Types.TIMESTAMP:
            return "timestamp";
         case Types.OTHER:
            return "string(2621440)";
         case Types.NVARCHAR:
            return "string(" + column.getDisplaySize_() + ")";
      }

      throw new FallbackMetafileTypeException("string(2621440)");
   }

   @Override
   public String escapeAndQuoteIdentifier(String identName) throws SQLException
   {
      // A backtick is used while no connection is open. Once connected, the quote string comes
      // from the driver's metadata, so a name such as Orders becomes `Orders` when the driver also
      // reports a backtick.
      String quoteChar = (jdbcConnection_ == null) ? "`" : jdbcConnection_.getMetaData().getIdentifierQuoteString();
      return quoteChar + identName + quoteChar;
   }

   @Override
   public String getTableConstraints(ArrayList<WriterFeatureType.DefLineColumn> columns) throws SQLException
   {
      // Columns whose index type is "Primary Key" make up the table's primary key.
      List<String> idColumns = new ArrayList<String>();
      for (WriterFeatureType.DefLineColumn column : columns)
      {
         // The match ignores case, so "primary key" also counts, and columns with no index type
         // are skipped.
         if ((column.getIndexType_() != null) && column.getIndexType_().equalsIgnoreCase("Primary Key"))
         {
            idColumns.add(escapeAndQuoteIdentifier(column.getName_()));
         }
      }

      // A table without a primary key is refused: a message is logged and IllegalArgumentException
      // is thrown, so no definition is returned.
      if (idColumns.isEmpty())
      {
         logger_.logMessage(932964, 2);
         throw new IllegalArgumentException("no primary keys");
      }

      // Key columns id and ts give " PRIMARY KEY (`id`, `ts`)" under backtick quoting; the leading
      // space separates the clause from the text before it.
      return String.format(" PRIMARY KEY (%s)", COMMA_JOINER.join(idColumns));
   }

   @Override
   public String getColumnConstraints(String notNull)
   {
      // Any other value, in any case and including null, adds no constraint.
      return "Not Null".equalsIgnoreCase(notNull) ? " Not Null" : "";
   }

   /**
    * Deal with type mismatch between the Cloud Spanner Metadata column types
    * and actual result types from the ResultSet objects.
    * 
    * @param columnSqlType
    *            The type per metadata.
    * @param columnTypeName
    *            The name from metadata.
    * 
    * @return columnSqlType The actual type expected in the ResultSet objects.
    */
   @Override
   public int remapCustomColumnType(int columnSqlType, String columnTypeName)
   {
      if (columnSqlType == Types.OTHER)
      {
         // Columns reported as OTHER are read as arrays.
         return Types.ARRAY;
      }
      else
      {
         // Every type other than OTHER passes through unchanged, and columnTypeName is not
         // consulted.
         return columnSqlType;
      }
   }

   @Override
   public ConnectionType getConnectionType()
   {
      return ConnectionType.WEB_CONNECTION;
   }
}
