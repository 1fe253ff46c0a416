/*
 * Adapts the generic JdbcBackendHelper to Access files opened through the UCanAccess JDBC driver.
 * It builds the connection URL and driver properties, and deletes an existing file first when the
 * mapping file asks to overwrite without a template. It maps JDBC column types to Access type
 * names and then to CREATE TABLE names, and it quotes identifiers with backticks.
 * createColumnMetadata can rewrite a column's type and type name from the driver's ORIGINAL_TYPE
 * value. jdbcTypeToMetafile reads ColumnMetadata of that kind, so the safe_hyperlink name and the
 * FLOAT and TINYINT types set there decide its result.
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

class MsAccessBackendHelper extends JdbcBackendHelper
{
    MsAccessBackendHelper(JdbcLogger hLogger, Direction eDirection, IFMESession hFMESession)
    {
        // Reads go through a plain ResultSetReader, and values are bound through
        // MsAccessFeatureBinder; both share this helper's logger.
        super(hLogger, eDirection, hFMESession, null, new ResultSetReader(hLogger), new MsAccessFeatureBinder(hLogger));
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
    public String connectionString(String sDatasetName, IFMEMappingFile sMappingFile, IFMESession hFMESession)
            throws Exception
    {
        boolean overwrite;
        // _OVERWRITE is optional: if fetchBoolean throws because the directive is missing or
        // unreadable, it counts as false and the connection still proceeds.
        try
        {
            overwrite = sMappingFile.fetchBoolean("_OVERWRITE");
        }
        catch (Exception hException)
        {
            overwrite = false;
        }
        final String datasetTemplate = JdbcCommon.getStringDirective(sMappingFile, "_DATASET_TEMPLATE", "");
        // The file is deleted only when overwrite is set and _DATASET_TEMPLATE is empty; when a
        // template is given, the existing file is not touched here.
        if (overwrite && datasetTemplate.length() == 0)
        {
            try
            {
                // deleteIfExists returns false when no file exists, so message 930030 is logged
                // only after a real removal; a failed delete is logged and rethrown, which aborts
                // building the connection string.
                if (Files.deleteIfExists(Paths.get(sDatasetName)))
                {
                    logger_.logMessage(930030, 0, sDatasetName);
                }
            }
            catch (Exception hException)
            {
                logger_.logMessage(930029, 2, sDatasetName, hException.getMessage());
                throw hException;
            }
        }
        return "jdbc:ucanaccess://" + sDatasetName;
    }

    @Override
    public Properties connectionProperties(String sDatasetName, IFMEMappingFile sMappingFile, IFMESession hFMESession)
            throws Exception
    {
        Properties hReturn = new Properties();
        hReturn.setProperty("immediatelyReleaseResources", "true");

        final String version = JdbcCommon.getStringDirective(sMappingFile, "_VERSION", "");
        // A _VERSION value of 2010 becomes newDatabaseVersion=V2010; an empty value leaves the
        // property unset.
        if (version.length() > 0)
        {
            hReturn.setProperty("newDatabaseVersion", "V" + version);
        }

        // The probe runs only for an existing file: it skips 20 bytes and reads one, logging
        // message 930033 at level 1 when that byte is 0; a file too short returns -1 and logs
        // nothing.
        if (Files.exists(Paths.get(sDatasetName)))
        {
            try
            {
                try (FileInputStream hFile = new FileInputStream(sDatasetName))
                {
                    hFile.skip(20);
                    int iByte = hFile.read();
                    if (iByte == 0)
                    {
                        logger_.logMessage(930033, 1, sDatasetName);
                    }
                }
            }
            catch (Exception hException)
            {
                // Any I/O failure is logged at level 1 and swallowed, so connection setup
                // continues.
                logger_.logMessage(930034, 1, sDatasetName, hException.getMessage());
                //ignore if we cannot detect the version
            }
        }
        // The value must match the fully qualified name of MsAccessCryptCodecOpener, because the
        // class is named here only as a string.
        hReturn.setProperty("jackcessOpener", "COM.elrolix.fme.jdbc.msaccess.MsAccessCryptCodecOpener");
        final String password = JdbcCommon.getWwjdStringDirective(sMappingFile, hFMESession, "_PASSWORD", "");
        // A password is accepted only for reading: a writer with a non-empty password logs 930044
        // and throws a bare Exception, so no properties are returned.
        if (password.length() > 0)
        {
            if (direction_ == Direction.WRITER)
            {
                logger_.logMessage(930044, 2);
                throw new Exception();
            }
            hReturn.setProperty("password", password);
        }
        return hReturn;
    }

    @Override
    public String driverClassName(IFMEMappingFile sMappingFile, IFMESession hFMESession)
    {
        return "net.ucanaccess.jdbc.UcanaccessDriver";
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata hColumnMetadata) throws FallbackMetafileTypeException
    {
        // Maps the column's JDBC type to an Access type name; an unlisted type throws
        // FallbackMetafileTypeException carrying memo as the name to use instead.
        switch (hColumnMetadata.getType_())
        {
            case Types.BOOLEAN:
                return "yesno";
            case Types.TINYINT:
                return "byte";
            case Types.BIGINT:
                return "bigint";
            case Types.VARBINARY:
                return "oleobject";
            case Types.VARCHAR:
                // VARCHAR splits three ways: the safe_hyperlink type name from
                // createColumnMetadata gives hyperlink, a display size of exactly 16777216 gives
                // memo, and any other size gives text, e.g. 255 gives text(255).
                if ("safe_hyperlink".equals(hColumnMetadata.getTypeName_()))
                {
                    return "hyperlink";
                }
                if (hColumnMetadata.getDisplaySize_() == 16777216)
                {
                    return "memo";
                }
                return "text(" + hColumnMetadata.getDisplaySize_() + ')';
            case Types.DECIMAL:
                return "currency";
            case Types.NUMERIC:
                // Precision and scale are copied in, so precision 18 and scale 4 give
                // decimal(18,4).
                return "decimal(" + hColumnMetadata.getPrecision_() + ',' + hColumnMetadata.getScale_() + ')';
            case Types.FLOAT:
                return "single";
            case Types.DOUBLE:
                return "double";
            case Types.CHAR:
                return "replicationid";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.SMALLINT:
                return "integer";
            case Types.INTEGER:
                // An auto-increment INTEGER becomes autonumber, which specializeCreateTableType
                // later turns into counter.
                if(hColumnMetadata.isAutoIncrement_())
                    return "autonumber";
                return "long";
            default:
                throw new FallbackMetafileTypeException("memo");
        }
    }

    @Override
    public String specializeCreateTableType(String sMetafileType, String sJdbcType, IFMEFeature hFeature)
    {
        // Renames the three names used only by the metafile to their CREATE TABLE forms:
        // autonumber to counter, replicationid to guid, oleobject to ole; every other name passes
        // through as given.
        if(sJdbcType.equals("autonumber"))
        {
            return "counter";
        }
        else if (sJdbcType.equals("replicationid"))
        {
            return "guid";
        }
        else if (sJdbcType.equals("oleobject"))
        {
            return "ole";
        }
        return sJdbcType;
    }

    @Override
    public String escapeAndQuoteIdentifier(String sIn)
    {
        // Example: Parcel ID becomes `Parcel ID`, so names with spaces survive in generated SQL.
        return '`' + sIn + '`';
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData hResultSetMetaData, int iColumn)
    {
        // Every column is reported writable, whatever the metadata says.
        return true;
    }

    @Override
    protected ColumnMetadata.Builder createColumnMetadata(ResultSetMetaData hResultSetMetaData, int iColumn)
            throws SQLException
    {
        // Starts from the base builder and adjusts only VARCHAR, NUMERIC and SMALLINT columns,
        // looking up the Access type the driver reports behind them.
        ColumnMetadata.Builder hBuilder = super.createColumnMetadata(hResultSetMetaData, iColumn);
        int iColumnType = hResultSetMetaData.getColumnType(iColumn);
        switch (iColumnType)
        {
            case Types.VARCHAR:
            case Types.NUMERIC:
            case Types.SMALLINT:
                // The lookup names one exact column by catalog, schema, table and column, so only
                // the first row is read.
                ResultSet hColumnsMetaData = jdbcConnection_.getMetaData().getColumns(
                        hResultSetMetaData.getCatalogName(iColumn), hResultSetMetaData.getSchemaName(iColumn),
                        hResultSetMetaData.getTableName(iColumn), hResultSetMetaData.getColumnName(iColumn));
                if (!hColumnsMetaData.next())
                {
                    // Not sure if this can actually happen, but just to be safe.
                    break;
                }

                // ORIGINAL_TYPE is a column supplied by this driver's getColumns result; when it
                // is null, the base builder is returned unchanged.
                final String originalType = hColumnsMetaData.getString("ORIGINAL_TYPE");
                if (originalType == null)
                {
                    break;
                }

                // HYPERLINK only renames the type; FLOAT and BYTE also replace the JDBC type with
                // FLOAT and TINYINT. jdbcTypeToMetafile then maps them to single and byte instead
                // of decimal or integer.
                switch (originalType)
                {
                    case "HYPERLINK":
                        hBuilder.typeName("safe_hyperlink");
                        break;
                    case "FLOAT":
                        hBuilder.typeName("safe_single");
                        hBuilder.type(Types.FLOAT);
                        break;
                    case "BYTE":
                        hBuilder.typeName("safe_byte");
                        hBuilder.type(Types.TINYINT);
                        break;
                    default:
                        break;
                }
                break;
        }
        return hBuilder;
    }
}
