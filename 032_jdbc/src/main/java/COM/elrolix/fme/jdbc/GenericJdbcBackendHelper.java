package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.ResultSetMetaData;
import java.util.Properties;

class GenericJdbcBackendHelper extends JdbcBackendHelper {
   private final IConnectionSettingsBuilder connectionSettingsBuilder_;

   // Picks a database-specific helper from the JDBC URL prefix, falling back to the generic one.
   public static GenericJdbcBackendHelper createHelper(String url, JdbcLogger logger, Direction direction, IFMESession session) {
      GenericJdbcConnectionSettingsBuilder builder = new GenericJdbcConnectionSettingsBuilder(new JdbcMappingFileReader());
      return url.startsWith("jdbc:teradata:") ? new TeradataBackendHelperLite(logger, direction, session, builder) : (url.startsWith("jdbc:firebirdsql:") ? new FirebirdBackendHelper(logger, direction, session, builder) : new GenericJdbcBackendHelper(logger, direction, session, builder));
   }

   GenericJdbcBackendHelper(JdbcLogger logger, Direction direction, IFMESession session, IConnectionSettingsBuilder connectionSettingsBuilder) {
      super(logger, direction, session, null, new ResultSetReader(logger), new FeatureBinder(logger));
      this.connectionSettingsBuilder_ = connectionSettingsBuilder;
   }

   public String geometryTypeAttr() {
      return "jdbc_type";
   }

   public String geometryTypeNone() {
      return "jdbc_none";
   }

   public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session) {
      return this.connectionSettingsBuilder_.connectionString(connection, mappingFile, session);
   }

   public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) {
      return this.connectionSettingsBuilder_.connectionProperties(connection, mappingFile, session);
   }

   public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
      return JdbcCommon.getWwjdStringDirective(mappingFile, session, "_JAVA_DRIVER_CLASS", "");
   }

   // Maps java.sql.Types codes to metafile type names; display size defaults to 200 when unknown.
   public String jdbcTypeToMetafile(ColumnMetadata metadata) throws FallbackMetafileTypeException {
      // Only the char, binary and n-variant lengths use size. For example, VARCHAR with display
      // size 0 gives "varchar(200)".
      int size = metadata.getDisplaySize_() != 0 ? metadata.getDisplaySize_() : 200;
      // The case labels are java.sql.Types constants, e.g. -9 NVARCHAR, 12 VARCHAR, 2005 CLOB.
      switch(metadata.getType_()) {
      case -16:
         // LONGNVARCHAR always gets this fixed length, whatever the reported size.
         return "nvarchar(1000000)";
      case -15:
         return "nchar(" + size + ")";
      case -9:
         return "nvarchar(" + size + ")";
      case -7:
      case 16:
         return "bit";
      case -6:
         return "tinyint";
      case -5:
         return "bigint";
      case -4:
         return "blob";
      case -3:
         return "varbinary(" + size + ")";
      case -2:
         return "binary(" + size + ")";
      case -1:
         return "clob";
      case 1:
         return "char(" + size + ")";
      case 2:
         // Precision and scale are used as reported, with no default. Precision 10 and scale 2
         // give "numeric(10,2)".
         return "numeric(" + metadata.getPrecision_() + ',' + metadata.getScale_() + ')';
      case 3:
         return "decimal(" + metadata.getPrecision_() + ',' + metadata.getScale_() + ')';
      case 4:
         return "integer";
      case 5:
         return "smallint";
      case 6:
      // FLOAT and DOUBLE both map to "double", which specializeCreateTableType later widens.
      case 8:
         return "double";
      case 7:
         return "real";
      case 12:
         return "varchar(" + size + ')';
      case 91:
         return "date";
      case 92:
         return "time";
      case 93:
         return "timestamp";
      // OTHER, STRUCT and BLOB are all stored as blob. ARRAY (2003) below goes to clob.
      case 1111:
      case 2002:
      case 2004:
         return "blob";
      case 2003:
         return "clob";
      case 2005:
         return "clob";
      case 2011:
         return "nclob";
      default:
         // Unmapped codes throw instead of returning, and the exception carries "clob" as the
         // fallback type name.
         throw new FallbackMetafileTypeException("clob");
      }
   }

   public String specializeCreateTableType(String tableName, String type, IFMEFeature feature) {
      // Only the exact name "double" is rewritten. For example, "double" becomes "double
      // precision" and "real" passes through unchanged.
      return type.equals("double") ? "double precision" : type;
   }

   protected boolean columnIsWritable(ResultSetMetaData metaData, int column) {
      // Every column is reported writable, whatever the metadata says.
      return true;
   }
}
