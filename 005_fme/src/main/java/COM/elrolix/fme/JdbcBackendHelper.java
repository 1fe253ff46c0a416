package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;

/**
 * When adding a new JDBC format to FME, there's a number of different things that may need specializing.
 * This base class defines those that most / all may want to specialize.
 */
public abstract class JdbcBackendHelper {

    /**
     * Shared with the reader or writer that owns this helper, so messages from both carry the same
     * prefix.
     */
    protected JdbcLogger logger_;

    enum Direction {READER, WRITER}

    /**
     * Fixed at construction; lets one subclass behave differently when reading and when writing.
     */
    protected Direction direction_;

    /**
     * Thrown when jdbcTypeToMetafile() encounters a type that jdbc-helper knows how to handle but
     * the backend-helper does not.  This exception can be specialized to specify what kind of
     * FME Type should be used, And if an FME metafile entry should be added.
     */
    static class FallbackMetafileTypeException extends Exception {
        /**
         * Name of the type the backend helper chose as a fallback; the caller reads it after
         * catching the exception.
         */
        public String typeName_;
        FallbackMetafileTypeException(String typeName) {typeName_ = typeName;}
    }

    protected Connection jdbcConnection_;
    /**
     * Default used until setConnection() supplies the caller's timeout.
     */
    protected int queryTimeout_ = 30;

    /**
     * No connection is set here; jdbcConnection_ stays null until setConnection() is called.
     */
    JdbcBackendHelper(JdbcLogger logger, Direction direction) {logger_ = logger; direction_ = direction; }
    public void setConnection(Connection conn, int timeout) {jdbcConnection_ = conn; queryTimeout_ = timeout;}

    public abstract String geometryTypeAttr();
    public abstract String geometryTypeNone();

    /**
     * Most of our subclasses could get away with just defining geometryTypeNone
     * but there is a lot of cross over between fme_no_geometry and fme_null,
     * and subclasses need a little more control for when they see a Null Geometry
     * vs. No Geometry entry in the metafile
     */
    public String geometryType(IFMEGeometry g) {return geometryTypeNone();}


    /**
     * The java library can mostly just handle the jdbc connection string. This points to the location of a database
     * but does not include user/password info.  However, to simplify the workspaces,
     * we allow the "connection" parameter to be a single value, which points to a named connection file
     * which contains both a connection string as well as the user/pass credentials.
     * To keep this housekeeping out of the main jdbc-helper, we introduce these classes that expose specific
     * "properties" of the connection, extract them from either user-specified parameters or from the named connection,
     * and provide them to the backend-helper.  This function extracts the base connection string from whatever the
     * user entered.
     *
     * @param userConnectionParam the raw parameter entered by the user.
     */
    abstract public String connectionString(String userConnectionParam, IFMEMappingFile factory, IFMESession session) throws Exception;

    /**
     * see @connectionString()
     * The most important part that's used here is the user/pass, but additional properties can
     * be specified as well.
     */
    abstract public Properties connectionProperties(String userConnectionParam, IFMEMappingFile factory, IFMESession session) throws Exception;

    /**
     * The jdbc library is able to connect to multiple different databases, with different java class files
     * that need to be loaded to connect to the different databases.  When we just have a simple connection string
     * we can't specify what class needs to be loaded, so let the base-helper do it.
     */
    abstract public String driverClassName(IFMEMappingFile factory, IFMESession session);

    /**
     * Gives subclasses a chance to map a driver-specific column type onto another jdbc type.
     * By default the jdbc type is returned unchanged.
     *
     * @return Altered JDBC type
     */
    public int remapCustomColumnType(int jdbcType, String typeName) { return jdbcType; }

    /**
     * The ability to convert an arbitrary jdbc column into a text representation is basically
     * dependent on the backend-helper class.  We here take the jdbc column information (unsigned int
     * jdbc column type, db-specific-name, precision and scale) and convert it to a string for the metafile.
     * Note: this is a method the backend-helper might need to customize -- we expect flexibility needed
     * is probably highly dependent on the specific db data being read.
     *
     * @return a string describing the jdbc-column-type, appropriate to use in the FME-Metafile
     * @throws FallbackMetafileTypeException When the database supports a jdbc type that has no meta-file
     *                                       representation, we're not entirely sure what is reasonable to use
     *                                       as a fall-back datatype.  Rather than approximating, or enforcing
     *                                       a specific fall-back type, we defer the decision to the backend-
     *                                       helper.  The caller is expected to log a message informing
     *                                       the end-user of the fall-back column.
     */
    public abstract String jdbcTypeToMetafile(int jdbcType, String typeName, int displaySize, int precision,
                                         int scale) throws FallbackMetafileTypeException;

    /**
     * Subclasses return true when their database needs an explicit commit after DDL statements
     * such as CREATE TABLE.
     */
    public boolean requiresCommitAfterDdl() { return false; }

    /**
     * Subclasses may hold more table settings in their own kind of feature type.
     */
    public WriterFeatureType createWriterFeatureType() {
        return new WriterFeatureType();
    }

    /**
     * Subclasses may extend the prefix of the CREATE TABLE statement.
     */
    public String createTablePrefix(WriterFeatureType w) {
        return "CREATE TABLE";
    }

    /**
     * Give subclasses a chance to make modifications to the create-table statement after the
     * generic columns and geom column have been set up.
     * @return create table string
     */
    public String specializeCreateTableType(String columnName, String columnType, IFMEFeature feature) { return columnType; }

    /**
     * @param index_tag - "Unique", "UniqueNotNull", "NotNull", etc.
     *    @throws Exception - thrown when tag is not known
     */
    public String getIndexCreationString(String index_tag) throws Exception {
        // Matching is exact and case-sensitive. A null tag throws NullPointerException from the
        // String switch, not the plain Exception.
        switch (index_tag) {
            case "PrimaryKey": return "PRIMARY KEY";
            case "Unique": return "UNIQUE";
            case "NotNull": return "NOT NULL";
            case "UniqueNotNull": return "UNIQUE NOT NULL";
            case "Null": return "NULL";
            default: throw new Exception();
        }
    }

    /**
     * End-of-sql inserts can have sql commands that process the content of what
     * is to be inserted.  By default a plain bind placeholder is used.
     */
    public String specializeInsertCommand(String columnType) {
        // The argument is ignored here; every value is bound through a single JDBC placeholder.
        return "?";
    }

    public String spatialColumnSelect(String columnName, Connection connection) throws Exception {
        // Typically just quote it
        return escapeAndQuoteIdentifier(columnName, connection);
    }

    /**
     * A null connection falls back to the double quote. Otherwise the driver's quote string is
     * used, which under JDBC is a single space when quoting is unsupported.
     */
    public String escapeAndQuoteIdentifier(String identifier, Connection connection) throws Exception {
        String identifierQuote = null;
        if (connection == null) {
            identifierQuote = "\"";
        } else {
            identifierQuote = connection.getMetaData().getIdentifierQuoteString();
        }
        // Double any embedded quote characters so the identifier cannot break out of its quotes
        if (identifierQuote != null && !identifierQuote.trim().isEmpty()) {
            // For example, with quote " the identifier a"b becomes "a""b" after wrapping.
            identifier = identifier.replace(identifierQuote, identifierQuote + identifierQuote);
        }
        return identifierQuote +identifier + identifierQuote;
    }
    /**
     * No default exists; subclasses that need a default date for timestamps must override this.
     */
    public String defaultDateForTimestamp() throws Exception {
        throw new Exception();
    }
    public String defaultTimeForTimestamp() throws Exception {
        throw new Exception();
    }

    /**
     * The base assumes no spatial column types. Reader-side detection goes through
     * readerColumnIsSpatial(), so overriding either one changes reading.
     */
    public boolean columnIsSpatial(String s) { return false; }
    /**
     * The column name is ignored by default; subclasses override this to detect spatial columns by
     * name.
     */
    public boolean readerColumnIsSpatial(String type, String name) {
      // By default, just compare against the type name
      return columnIsSpatial(type);
    }

    public boolean isFeatureIdentifierSupported() {
      return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Extents-metadata handling entry points.

    public boolean isExtentMetadataSupported() { return false; }

    // Get the sql-string to use to query extents for the given column.  conn will have been constructed
    // using a java library that handles the jdbc-connection, and can be used as you see fit.
    public String getExtentsQuery(String tableName, String columnName, String columnType, Connection conn) throws Exception {
        // Pairs with isExtentMetadataSupported(), which returns false here, so subclasses override
        // both together.
        throw new Exception("Extent metadata not supported for this format");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Geometry-handling entry points.

    public IFMEGeometry createGeometry(IFMESession session, byte [] serialized_geom, String type) throws Exception {
        // Subclasses that read geometry must override this; the base always throws.
        throw new Exception("createGeometry not implemented");
    }

    /**
     * Schema features use the subclass's own "none" name, while metadata features use fme_no_geom.
     */
    public String[] getSchemaGeometryTypes() { return new String[] {geometryTypeNone()}; }
    public String[] getMetadataGeometryTypes() { return new String[] {JdbcPriv.kFME_MetaFMENoGeom}; }

    /**
     * Writes fme_geometry{0}, fme_geometry{1}, and so on in array order. Two names set indices 0
     * and 1 only, and any higher indices already on the feature are left in place.
     */
    public void setGeometryTypeAttrs(IFMEFeature f, String[] typenames) {
      for (int i = 0; i < typenames.length; i++) {
        f.setStringAttribute(String.format("fme_geometry{%d}", i), typenames[i]);
      }
    }
    public void setSchemaGeometryTypeAttrs(IFMEFeature f) {
      setGeometryTypeAttrs(f, getSchemaGeometryTypes());
    }
    public void setMetadataGeometryTypeAttrs(IFMEFeature f) {
      setGeometryTypeAttrs(f, getMetadataGeometryTypes());
    }


    /**
     * Pairs with buildSpatialEnvelopeClause(), which throws here, so subclasses enable both
     * together.
     */
    public boolean isEnvelopeIntersectsSupported() {return false;}
    public String buildSpatialEnvelopeClause(String tableName, String columnName, String columnType, int spatialColumnIndex, JdbcReader.Envelope envelope, Connection connection, ArrayList<String> bindVars) throws Exception {
        throw new Exception("buildSpatialEnvelopeClause not implemented");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Geometry WRITER entry points.

    public boolean isSpatialWritingSupported() { return false; }

    /**
     * This allows the specializations to handle their own bookkeeping tables concerning spatial definitions.
     * @param columnName - column representing the spatial data
     * @param coordSys - coordinate system of the geometry for that column
     * @param connection - the connection being used, in case any information would be useful.
     */
    public String createEntryForGeomCol(String columnName, String coordSys, Connection connection) throws Exception {
        // Only reached for formats that override isSpatialWritingSupported(); the base throws.
        throw new Exception("createEntryForGeomCol not implemented");
    }

    public byte [] serializeGeometry(IFMEGeometry g, String coordSys, String vendorTypeName) throws Exception {
        // Pairs with isSpatialWritingSupported(), which returns false here.
        throw new Exception("serializeGeometry not implemented");
    }

    /**
     * Get the "fme-style" of the geometry column name; by default the raw name is returned.
     */
    public String getFormattedGeometryName(String rawGeomName) {
        return rawGeomName;
    }
}
