/*
 * Connects the generic JDBC backend to Access database files through the UCanAccess driver.
 * connectionString may delete the target file when overwriting without a template, and it returns
 * a jdbc:ucanaccess URL. connectionProperties sets the driver options, checks one header byte of
 * an existing file, installs an opener class for encrypted files and refuses a password on the
 * writer side. createColumnMetadata refines columns with the driver's ORIGINAL_TYPE, so hyperlink,
 * single and byte columns get their own type names. jdbcTypeToMetafile and
 * specializeCreateTableType then turn these names into Access type strings.
 */
package COM.elrolix.fme.jdbc.msaccess;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

class MsAccessBackendHelper extends JdbcBackendHelper
{
    MsAccessBackendHelper(JdbcLogger logger, Direction direction, IFMESession session)
    {
        // Values are bound through MsAccessFeatureBinder instead of the generic FeatureBinder.
        super(logger, direction, session, null, new ResultSetReader(logger), new MsAccessFeatureBinder(logger));
    }

    @Override
    public String geometryTypeAttr()
    {
        return "msaccess_type";
    }

    @Override
    public String geometryTypeNone()
    {
        return "msaccess_none";
    }

    @Override
    public String connectionString(final String datasetPath, final IFMEMappingFile mappingFile, final IFMESession session) throws Exception
    {
        boolean overwrite = false;
        try
        {
            // Any exception from fetchBoolean, such as one for a missing directive, is swallowed
            // and leaves overwrite false.
            overwrite = mappingFile.fetchBoolean("_OVERWRITE");
        } catch (Exception ignore) {}
        String datasetTemplate = JdbcCommon.getStringDirective(mappingFile, "_DATASET_TEMPLATE", "");

        // Remove the existing file for overwrite if a database template is not supplied
        boolean fileExistedAndWasDeleted = false;
        // Deletion happens only when overwriting with no template. A failed delete is logged and
        // rethrown, so no URL is returned.
        if (overwrite && datasetTemplate.length() == 0)
            try
            {
                fileExistedAndWasDeleted = Files.deleteIfExists(Paths.get(datasetPath));
                if (fileExistedAndWasDeleted)
                    logger_.logMessage(930030, 0, datasetPath);
            }  catch (Exception e)
            {
                logger_.logMessage(930029, 2, datasetPath, e.getMessage());
                throw e;
            }

        return "jdbc:ucanaccess://" + datasetPath;
    }

    @Override
    public Properties connectionProperties(final String datasetPath, final IFMEMappingFile mappingFile, final IFMESession session) throws Exception
    {
        Properties props = new Properties();

        // Release resources immediately
        props.setProperty("immediatelyReleaseResources", "true");

        // To specify the database format version to be used on database creation
        String version = JdbcCommon.getStringDirective(mappingFile, "_VERSION", "");
        // The directive value is prefixed with V. An empty directive sets no newDatabaseVersion
        // property.
        if (version.length() > 0)
            props.setProperty("newDatabaseVersion", "V" + version);

        // Only an existing file is checked. A zero byte after skipping 20 bytes logs a message,
        // and a read failure is logged without stopping connection setup.
        if (Files.exists(Paths.get(datasetPath)))
        {
            // Inspect the byte at offset 20 of the file header
            try (FileInputStream in = new FileInputStream(datasetPath))
            {
                in.skip(20L);
                if (in.read() == 0)
                    logger_.logMessage(930033, 1, datasetPath);
            }
            catch (Exception e)
            {
                logger_.logMessage(930034, 1, datasetPath, e.getMessage());
            }
        }

        // Needs special handling for encrypted databases
        props.setProperty("jackcessOpener", "COM.elrolix.fme.jdbc.msaccess.MsAccessCryptCodecOpener");

        // Set the database password if supplied
        String passwordString = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
        // A non-empty password is accepted only when reading. On the writer side a message is
        // logged and a bare Exception ends connection setup.
        if (passwordString.length() > 0)
        {
            if (direction_ == Direction.WRITER)
            {
                logger_.logMessage(930044, 2);
                throw new Exception();
            }
            props.setProperty("password", passwordString);
        }

        // Switch memory usage suitable for the given purpose
        String memoryOptimizations = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_OPTIMIZE_FOR", "speed");
        // The default, speed, in any letter case, sets memory=true; any other value sets it to
        // false.
        boolean useMemory = "speed".equalsIgnoreCase(memoryOptimizations);
        props.setProperty("memory", String.valueOf(useMemory));

        return props;
    }

    @Override
    public String driverClassName(final IFMEMappingFile mappingFile, final IFMESession session)
    {
        return "net.ucanaccess.jdbc.UcanaccessDriver";
    }

    @Override
    public String jdbcTypeToMetafile(final ColumnMetadata metadata) throws FallbackMetafileTypeException
    {
        // Several codes take Access names that differ from their SQL names. DECIMAL becomes
        // currency, while NUMERIC keeps precision and scale, so precision 18 and scale 4 give
        // decimal(18,4). SMALLINT becomes integer, and INTEGER becomes long unless it is
        // auto-increment.
        switch (metadata.getType_())
        {
            case Types.TINYINT: return "byte";
            case Types.BIGINT: return "bigint";
            case Types.VARBINARY: return "oleobject";
            // The driver reports a replication id field as char
            case Types.CHAR: return "replicationid";
            case Types.NUMERIC: return "decimal(" + metadata.getPrecision_() + "," + metadata.getScale_() + ")";
            case Types.DECIMAL: return "currency";
            case Types.INTEGER:
                if (metadata.isAutoIncrement_())
                    return "autonumber";
                return "long";
            case Types.SMALLINT: return "integer";
            case Types.FLOAT: return "single";
            case Types.DOUBLE: return "double";
            case Types.VARCHAR:
                // The safe_hyperlink type name is set by createColumnMetadata. A display size of
                // 16777216 gives memo; any other size gives text of that width, so 255 gives
                // text(255).
                if ("safe_hyperlink".equals(metadata.getTypeName_()))
                    return "hyperlink";
                if (metadata.getDisplaySize_() == 16777216)
                    return "memo";
                return "text(" + metadata.getDisplaySize_() + ")";

            case Types.BOOLEAN: return "yesno";
            case Types.TIMESTAMP: return "datetime";

            // Unlisted types throw with memo as the fallback type.
            default: throw new FallbackMetafileTypeException("memo");
        }
    }

    @Override
    public String specializeCreateTableType(String fmeType, String genericAccessType, IFMEFeature feature)
    {
        // Renames the three generic names that jdbcTypeToMetafile produces only for
        // Access-specific columns; all other names pass through unchanged.
        if (genericAccessType.equals("autonumber"))
            return "counter";
        else if (genericAccessType.equals("replicationid"))
            return "guid";
        else if (genericAccessType.equals("oleobject"))
            return "ole";
        else
            return genericAccessType;
    }

    @Override
    public String escapeAndQuoteIdentifier(String identifier)
    {
        // Embedded backticks are doubled, so a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData metadata, int i)
    {
        // Every column is reported writable, whatever the driver metadata says.
        return true;
    }

    @Override
    public ColumnMetadata.Builder createColumnMetadata(final ResultSetMetaData metadata, final int columnIndex) throws SQLException
    {
        // Get regular meta data from the connection first
        ColumnMetadata.Builder builder = super.createColumnMetadata(metadata, columnIndex);

        // But if the column type is a string, a numeric, or a small integer, the type might be specific
        final int type = metadata.getColumnType(columnIndex);
        if (type != Types.VARCHAR && type != Types.NUMERIC && type != Types.SMALLINT)
            return builder;

        // Get additional, specific metadata
        DatabaseMetaData conMetaData = jdbcConnection_.getMetaData();
        final String catalog = metadata.getCatalogName(columnIndex);
        final String schema = metadata.getSchemaName(columnIndex);
        final String table = metadata.getTableName(columnIndex);
        final String column = metadata.getColumnName(columnIndex);
        // Looks up this single column by catalog, schema, table and name. If no row is found, or
        // ORIGINAL_TYPE is null, the base builder is returned unchanged.
        ResultSet specificMetadata = conMetaData.getColumns(catalog, schema, table, column);
        if (!specificMetadata.next())
            return builder;

        // Get the original Access type
        final String specificType = specificMetadata.getString("ORIGINAL_TYPE");
        if (specificType == null)
            return builder;

        // HYPERLINK changes only the type name and keeps the VARCHAR code. FLOAT and BYTE also
        // change the type code, so jdbcTypeToMetafile yields single and byte. Any other original
        // type leaves the builder as it was.
        switch (specificType)
        {
            case "HYPERLINK":
                builder.typeName("safe_hyperlink");
                break;
            case "FLOAT":
                builder.typeName("safe_single");
                builder.type(Types.FLOAT);
                break;
            case "BYTE":
                builder.typeName("safe_byte");
                builder.type(Types.TINYINT);
                break;
        }
        return builder;
    }

    @Override
    public void logConnectionError(final Throwable e, final IFMEMappingFile mappingFile, final String datasetPath)
    {
        // Running out of memory gets its own message
        if (e instanceof OutOfMemoryError)
            logger_.logMessage(932985, 2);
        else
            super.logConnectionError(e, mappingFile, datasetPath);
    }
}
