package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Properties;

/**
 * Backend helper for Access database files opened through the UCanAccess JDBC driver. The dataset
 * name is used as the file path.
 */
class MsAccessBackendHelper extends JdbcBackendHelper {

    MsAccessBackendHelper(JdbcLogger logger, Direction direction) {
        super(logger, direction);
    }

    /* Base class functions specific to the MS Access Backend */

    public String geometryTypeAttr() {
        return "msaccess_type";
    }

    public String geometryTypeNone() {
        return "msaccess_none";
    }

    /* Base class functions specific to the JDBC connection */

    public String connectionString(String datasetName, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
        // An unreadable _OVERWRITE directive leaves overwrite false, so the existing file is kept.
        boolean overwrite = false;
        try {
            overwrite = mappingFile.fetchBoolean("_OVERWRITE");
        } catch (Exception e) {
            /* do nothing, default to false */
        }
        String datasetTemplate = JdbcCommon.getStringDirective(mappingFile, "_DATASET_TEMPLATE", "");

        // If we are overwriting, delete the file.
        if (overwrite && datasetTemplate.length() == 0) {
            // The file is deleted only when overwriting and no _DATASET_TEMPLATE is set. A file
            // that does not exist is not an error.
            try {
                if (Files.deleteIfExists(Paths.get(datasetName))) {
                    logger_.logMessage(930030, 0, datasetName);
                }
            } catch (Exception e) {
                // We can't delete the dataset file even though we are overwriting, so we stop immediately.
                logger_.logMessage(930029, 2, datasetName, e.getMessage());
                // A failed delete is logged and rethrown, so no connection is opened on the old
                // file.
                throw (e);
            }
        }

        return "jdbc:ucanaccess://" + datasetName;
    }

    public Properties connectionProperties(String datasetName, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
        Properties props = new Properties();

        props.setProperty("immediatelyReleaseResources", "true");

        // Pass the Database version to the library
        String version = JdbcCommon.getStringDirective(mappingFile, "_VERSION", "");
        if (version.length() > 0) {
            // Example: a _VERSION value of X becomes newDatabaseVersion VX. An empty directive
            // leaves the property unset.
            props.setProperty("newDatabaseVersion", "V" + version);
        }

        // If the file exists, check whether it is encrypted
        Path file = Paths.get(datasetName);
        if (Files.exists(file)) {
            // This probe only ever logs. A read failure is a warning and the connection still goes
            // ahead. A file shorter than 21 bytes reads -1, not 0, so it gets no warning.
            try (FileInputStream stream = new FileInputStream(datasetName)) {
                // The byte checked is 20 bytes into the file
                stream.skip(20);
                if (stream.read() == 0) {
                    // The file is not encrypted, print warning
                    logger_.logMessage(930033, 1, datasetName);
                }
            } catch (Exception e) {
                logger_.logMessage(930034, 1, datasetName, e.getMessage());
            }
        }

        // Use our own opener to allow reading of encrypted databases
        props.setProperty("jackcessOpener", "COM.elrolix.fme.MsAccessCryptCodecOpener");
        // The opener is set even when there is no password. A non-empty password is passed on only
        // for reading. On a writer it is logged as unsupported and the exception stops the
        // connection.
        String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
        if (password.length() > 0) {
            if (direction_ == Direction.WRITER) {
                // Writing to encrypted databases is not supported.
                logger_.logMessage(930044, 2);
                throw new Exception();
            } else {
                props.setProperty("password", password);
            }
        }

        return props;
    }

    public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
        return "net.ucanaccess.jdbc.UcanaccessDriver";
    }

    /* Base class functions specific to the JDBC reader or writer */

    public String jdbcTypeToMetafile(int jdbcType, String typeName, int displaySize, int columnSize, int decimalDigits)
            throws FallbackMetafileTypeException {
        // See http://docs.oracle.com/javase/7/docs/api/constant-values.html#java.sql.Types for a list of jdbcType values

        switch (jdbcType) {
            case java.sql.Types.BOOLEAN:
                return "yesno";
            case java.sql.Types.SMALLINT: // 2 byte integer
                return "integer";
            case java.sql.Types.INTEGER: // 4 byte integer
                return "long";
            case java.sql.Types.DECIMAL:
                return "currency";
            case java.sql.Types.NUMERIC:
                // Example: columnSize 10 and decimalDigits 2 give decimal(10,2).
                return "decimal(" + columnSize + "," + decimalDigits + ")";
            case java.sql.Types.DOUBLE: // double precision floating point
                return "double";
            case java.sql.Types.CHAR:
                // Replication GUID
                return "replicationid";
            // Only a width of exactly 16777216 gives memo. Any other width, e.g. 255, gives
            // text(255).
            case java.sql.Types.VARCHAR:
                // A memo field reports a width of 2^24
                return displaySize == 16777216 ? "memo" : "text(" + displaySize + ")";
            case java.sql.Types.TIMESTAMP:
                return "datetime";
            case java.sql.Types.BLOB:
                return "oleobject";
            default: {
                // Types not listed fall back to memo through the exception, which carries the type
                // to use.
                throw new FallbackMetafileTypeException("memo");
            }
        }
    }

    /**
     * Maps metafile type names to the names used in CREATE TABLE. Any other name is returned
     * unchanged.
     */
    public String specializeCreateTableType(String columnName, String metafileType, IFMEFeature feature) {
        if (metafileType.equals("autonumber")) {
            return "counter";
        }
        if (metafileType.equals("replicationid")) {
            return "guid";
        }
        if (metafileType.equals("oleobject")) {
            return "ole";
        }

        return metafileType;
    }

    /**
     * Example: a`b becomes `a``b`.
     */
    public String escapeAndQuoteIdentifier(String identifier, Connection connection) throws Exception {
        // Microsoft Access uses `some identifier`, like MySQL.
        // A backtick inside the identifier is escaped by doubling it.
        return "`" + identifier.replace("`", "``") + "`";
    }

    public String defaultDateForTimestamp() throws Exception {
        return "18991230";
    }

    public String defaultTimeForTimestamp() throws Exception {
        return "000000";
    }
}
