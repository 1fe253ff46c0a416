/*
 * Connects the generic JDBC backend to a Spanner database through the Spanner JDBC driver. It
 * builds the connection URL from project, instance and database directives and passes an OAuth
 * access token as the only connection property. It maps JDBC column types to metafile type
 * strings. When writing, it quotes identifiers and emits a table-level PRIMARY KEY clause that
 * must name at least one column; parameter metadata is built from the cached table schema rather
 * than from the prepared statement. Reading a table schema wraps each base-class column in a
 * CloudSpannerColumnMetadata that carries a primary-key flag, and CloudSpannerSQLStatementCreator
 * relies on that flag when it builds updates.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.CachedParameterMetadata;
import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.TableProbablyDoesntExistException;
import COM.elrolix.fme.jdbc.TableSchema;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.OAuthV2ConnectionHelper;

import com.google.common.base.Joiner;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

class CloudSpannerBackendHelper extends JdbcBackendHelper
{
    /**
     * One shared separator for the primary key list; a Guava Joiner is immutable, so every call
     * can reuse it.
     */
    private static final Joiner COMMA_JOINER = Joiner.on(", ");

    CloudSpannerBackendHelper(JdbcLogger logger, Direction direction, IFMESession session)
    {
        // Uses the generic ResultSetReader and FeatureBinder, so values are read and bound with no
        // Spanner-specific conversion in this class.
        super(logger, direction, session, null, new ResultSetReader(logger), new FeatureBinder(logger));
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
    public String connectionString(final String datasetPath, final IFMEMappingFile mappingFile, final IFMESession session)
    {
        // Each id falls back to an empty string when its directive is absent. For example, project
        // p1, instance i1 and database d1 give
        // jdbc:cloudspanner:/projects/p1/instances/i1/databases/d1.
        String projectId = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PROJECT", "");
        String instanceId = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_INSTANCE", "");
        String databaseId = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");
        String connectionString = String.format("jdbc:cloudspanner:/projects/%s/instances/%s/databases/%s", projectId, instanceId, databaseId);
        return connectionString;
    }

    @Override
    public Properties connectionProperties(final String datasetPath, final IFMEMappingFile mappingFile, final IFMESession session) throws Exception
    {
        Properties props = new Properties();
        // A token is requested from the OAuth helper on every call; this class keeps no token
        // between connections.
        String token = getValidAccessToken(mappingFile, session);
        props.setProperty("OAuthToken", token);
        return props;
    }

    /**
     * There are two lookup routes. A non-empty _OAUTH_CONNECTION name is first decoded from the
     * session's parsable-text form and then resolved by name alone. When the directive is empty,
     * the fixed name CLOUDSPANNER_JDBC is passed to the helper together with the mapping file.
     */
    private String getValidAccessToken(IFMEMappingFile mappingFile, IFMESession session) throws Exception {
        OAuthV2ConnectionHelper oAuthV2ConnectionHelper = new OAuthV2ConnectionHelper(session);
        String connName = JdbcCommon.getStringDirective(mappingFile, "_OAUTH_CONNECTION", "");
        if (!StringUtils.isEmpty(connName)) {
            connName = session.decodeFromFMEParsableText(connName);
            return oAuthV2ConnectionHelper.getValidAccessToken(connName);
        } else {
            connName = "CLOUDSPANNER_JDBC";
            return oAuthV2ConnectionHelper.getValidAccessToken(connName, mappingFile);
        }
    }

    @Override
    public String driverClassName(final IFMEMappingFile mappingFile, final IFMESession session)
    {
        return "com.google.cloud.spanner.jdbc.JdbcDriver";
    }

    @Override
    public String jdbcTypeToMetafile(final ColumnMetadata metadata) throws FallbackMetafileTypeException
    {
        // Types.OTHER maps to this large string type. Every unlisted type code is also given this
        // string, but through a FallbackMetafileTypeException instead of a normal return.
        final String jsonStorageConsiderations = "string(2621440)";

        switch (metadata.getType_())
        {
            // NVARCHAR width comes from the display size, so display size 100 gives string(100).
            // BINARY takes its width from the precision instead.
            case Types.NVARCHAR: return "string(" + metadata.getDisplaySize_() + ")";
            case Types.BIGINT: return "int64";
            case Types.BINARY: return "bytes(" + metadata.getPrecision_() + ")";
            case Types.DOUBLE: return "float64";
            case Types.BOOLEAN: return "bool";
            case Types.DATE: return "date";
            case Types.TIMESTAMP: return "timestamp";
            case Types.OTHER: return jsonStorageConsiderations;

            // Any other type falls back to the largest string
            default: throw new FallbackMetafileTypeException(jsonStorageConsiderations);
        }
    }

    @Override
    public String escapeAndQuoteIdentifier(String identifier) throws SQLException
    {
        String quotationString;
        // With no open connection a backtick is used; once connected, the driver's identifier
        // quote string is used. In either case, orders becomes `orders` when the backtick is the
        // quote.
        if (jdbcConnection_ == null)
        {
            quotationString = "`";
        } else
        {
            DatabaseMetaData meta = jdbcConnection_.getMetaData();
            quotationString = meta.getIdentifierQuoteString();
        }

        return quotationString + identifier + quotationString;
    }

    @Override
    public String getTableConstraints(final ArrayList<WriterFeatureType.DefLineColumn> definitionLineColumns) throws SQLException
    {
        List<String> list = new ArrayList<>();
        // Columns are collected in definition-line order, and columns with no index type are
        // skipped. For example, id and region both marked Primary Key (any letter case) give "
        // PRIMARY KEY (`id`, `region`)". When no column qualifies, a message is logged and
        // IllegalArgumentException is thrown, so no constraint string is returned.
        for (final WriterFeatureType.DefLineColumn defLineColumn : definitionLineColumns)
        {
            if (defLineColumn.getIndexType_() == null)
            {
                continue;
            }
            if (defLineColumn.getIndexType_().equalsIgnoreCase("Primary Key"))
            {
                list.add(escapeAndQuoteIdentifier(defLineColumn.getName_()));
            }
        }
        if (list.isEmpty())
        {
            logger_.logMessage(932964, 2);
            throw new IllegalArgumentException("no primary keys");
        } else
        {
            return String.format(" PRIMARY KEY (%s)", COMMA_JOINER.join(list));
        }
    }

    @Override
    public String getColumnConstraints(final String constraint)
    {
        // Only Not Null, in any letter case, produces a column constraint. Any other value,
        // including null, yields an empty string.
        if ("Not Null".equalsIgnoreCase(constraint))
        {
            return " Not Null";
        }
        return "";
    }

    @Override
    public int remapCustomColumnType(final int type, final String typeName)
    {
        // Only the type code is checked; the type name is ignored, and every code other than OTHER
        // passes through unchanged.
        if (type == Types.OTHER)
        {
            return Types.ARRAY;
        }
        return type;
    }

    @Override
    public ConnectionType getConnectionType()
    {
        return ConnectionType.WEB_CONNECTION;
    }

    @Override
    public boolean requiresAutoCommitForDDL()
    {
        return true;
    }

    @Override
    protected List<CachedParameterMetadata> getParameterMetadataList(final PreparedStatement preparedStatement, final TableSchema tableSchema, final List<String> fmeColumnNames)
    {
        // One entry is built per column name, in the given order, using the schema's precision,
        // scale, type, signedness and type name. Each name is expected to be present in
        // tableSchema, and the prepared statement itself is not consulted.
        List<CachedParameterMetadata> parameters = new ArrayList<>();
        for (final String fmeColumnName : fmeColumnNames)
        {
            final ColumnMetadata columnMetadata = tableSchema.getMetadata(fmeColumnName);
            CachedParameterMetadata parameterMetadata = new CachedParameterMetadata(columnMetadata.getPrecision_(),
                    columnMetadata.getScale_(), columnMetadata.getType_(),
                    columnMetadata.isSigned_(), columnMetadata.getTypeName_()
            );
            parameters.add(parameterMetadata);
        }
        return parameters;
    }

    @Override
    public boolean requiresAutoCommitOnForSchemaRead()
    {
        return true;
    }

    @Override
    public TableSchema getTableSchema(String tableName, int queryTimeout) throws SQLException, TableProbablyDoesntExistException
    {
        // The base class supplies the columns, and a separate metadata query then finds the
        // primary key names. Each column is rebuilt with its flag set, because the
        // CloudSpannerColumnMetadata constructor rejects a builder whose flag was never set. The
        // base schema's column order is kept.
        TableSchema columnsTemplate = super.getTableSchema(tableName, queryTimeout);
        List<String> primaryKeyColumnNames = getPrimaryKeyColumns(tableName);
        TableSchema tableSchema = new TableSchema();
        for (ColumnMetadata columnTemplate : columnsTemplate.getColumns())
        {
            final CloudSpannerColumnMetadata.Builder builder = CloudSpannerColumnMetadata.builderFrom(columnTemplate);
            // The match is an exact, case-sensitive name comparison through List.contains.
            builder.isPrimaryKey(primaryKeyColumnNames.contains(columnTemplate.getName_()));
            tableSchema.add(builder.build());
        }
        return tableSchema;
    }

    /**
     * Needs an open connection. The null catalog and schema leave the search narrowed by table
     * name only. The list is empty when the table has no primary key.
     */
    private List<String> getPrimaryKeyColumns(String tableName) throws SQLException
    {
        List<String> list = new ArrayList<>();
        // Column 4 of the primary key metadata is COLUMN_NAME
        try (ResultSet pkColumns = jdbcConnection_.getMetaData().getPrimaryKeys(null, null, tableName)) {
            while (pkColumns.next()) {
                String columnName = pkColumns.getString(4);
                list.add(columnName);
            }
        }
        return list;
    }
}
