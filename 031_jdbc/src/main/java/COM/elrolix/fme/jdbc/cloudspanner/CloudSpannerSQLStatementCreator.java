/*
 * Adjusts the generic SQL statement creator for Spanner. Updates leave primary-key columns out of
 * their column list, and truncation is done as a DELETE with an always-true condition. The update
 * path casts each schema column to CloudSpannerColumnMetadata, so that schema must come from
 * CloudSpannerBackendHelper.getTableSchema.
 */
package COM.elrolix.fme.jdbc.cloudspanner;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CloudSpannerSQLStatementCreator extends SQLStatementCreator
{

    public CloudSpannerSQLStatementCreator(final JdbcBackendHelper backendHelper, final JdbcLogger logger, final IFMESession session)
    {
        super(backendHelper, logger, session);
    }

    @Override
    public String getUpdateStatement(
            final WriterFeatureType writerFT, final IFMEFeature feature,
            final List<ColumnMetadata> schema, final ArrayList<String> userAttributes)
            throws Exception
    {
        // Leave the primary key columns out of the update
        final List<ColumnMetadata> columnsExceptPrimaryKeys = schema.stream()
                .filter(columnMetadata -> !((CloudSpannerColumnMetadata)columnMetadata).isPrimaryKey_())
                .collect(Collectors.toList());
        // A column built as plain ColumnMetadata fails the cast with ClassCastException. The
        // filter keeps schema order, so (id key, name, qty) leaves (name, qty).
        return super.getUpdateStatement(writerFT, feature, columnsExceptPrimaryKeys, userAttributes);
    }

    @Override
    public String getTruncateStatement(WriterFeatureType writerFT) throws SQLException {
        // Appends an always-true condition so the delete targets every row. For example, a base
        // DELETE FROM `t` becomes DELETE FROM `t` WHERE 1 = 1.
        return getDeleteStatement(writerFT) + " WHERE 1 = 1";
    }

}
