/*
 * Adapts the generic JDBC backend to DB2. It turns JDBC column metadata into metafile type strings
 * and respells two long types for CREATE TABLE. It reports every column as writable. Connection
 * strings and properties come from the injected settings builder, while the driver class name is
 * fixed.
 */
package COM.elrolix.fme.jdbc.db2;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;

class Db2BackendHelper extends JdbcBackendHelper
{
	private final IConnectionSettingsBuilder connectionSettingsBuilder_;

	Db2BackendHelper(JdbcLogger log, Direction direction, IFMESession session,
		IConnectionSettingsBuilder connectionSettingsBuilder)
	{
		// The reader and binder passed to the superclass are built with the same logger this
		// helper receives.
		super(log, direction, session, null,
			new ResultSetReader(log), new FeatureBinder(log));

		this.connectionSettingsBuilder_ = connectionSettingsBuilder;
	}

	@Override
	public String geometryTypeAttr()
	{
		return "db2_type";
	}

	@Override
	public String geometryTypeNone()
	{
		return "db2_none";
	}

	@Override
	public String jdbcTypeToMetafile(ColumnMetadata cmd)
		throws FallbackMetafileTypeException
	{
		// The JDBC type code picks the family, and the DB2 type name tells the graphic variants
		// apart from the character ones that share a code. For example, a VARCHAR column named
		// VARGRAPHIC with display size 20 yields "vargraphic(20)".
		switch (cmd.getType_())
		{
		case Types.CHAR:
			if (cmd.getTypeName_().equals("GRAPHIC"))
			{
				return "graphic(" + cmd.getDisplaySize_() + ")";
			}
			else
			{
				return "char(" + cmd.getDisplaySize_() + ")";
			}

		case Types.VARCHAR:
			if (cmd.getTypeName_().equals("VARGRAPHIC"))
			{
				return "vargraphic(" + cmd.getDisplaySize_() + ")";
			}
			else
			{
				return "varchar(" + cmd.getDisplaySize_() + ")";
			}

		case Types.LONGVARCHAR:
			if (cmd.getTypeName_().equals("LONG VARGRAPHIC"))
			{
				return "long_vargraphic";
			}
			else
			{
				return "long_varchar";
			}

		case Types.DECIMAL:
			// Precision and scale are kept, so a column with precision 10 and scale 2 becomes
			// "decimal(10,2)".
			return "decimal(" + cmd.getPrecision_() + "," + cmd.getScale_() + ")";

		case Types.INTEGER:
			return "integer";

		case Types.SMALLINT:
			return "smallint";

		case Types.BIGINT:
			return "bigint";

		case Types.REAL:
			return "real";

		case Types.DOUBLE:
			return "double";

		case Types.TIME:
			return "time";

		case Types.DATE:
			return "date";

		case Types.TIMESTAMP:
			return "timestamp";

		case Types.BLOB:
			// Large-object lengths use the precision, so a BLOB of precision 1048576 becomes
			// "blob(1048576)".
			return "blob(" + cmd.getPrecision_() + ")";

		case Types.CLOB:
			if (cmd.getTypeName_().equals("DBCLOB"))
			{
				return "dbclob(" + cmd.getPrecision_() + ")";
			}
			else
			{
				return "clob(" + cmd.getPrecision_() + ")";
			}

		case Types.SQLXML:
			return "xml";

		default:
			// Any type code not listed above throws instead of returning, with "long_varchar" as
			// the exception's argument.
			throw new FallbackMetafileTypeException("long_varchar");
		}
	}


	@Override
	protected boolean columnIsWritable(ResultSetMetaData rsmeta, int col)
	{
		// Column metadata is ignored; every column counts as writable.
		return true;
	}

	@Override
	public String specializeCreateTableType(String origType, String metafileType, IFMEFeature feature)
	{
		// Only the two underscore names produced for LONGVARCHAR are respelled with a space; any
		// other type, such as "varchar(20)", passes through unchanged.
		if (metafileType.equals("long_varchar"))
		{
			return "long varchar";
		}
		else if (metafileType.equals("long_vargraphic"))
		{
			return "long vargraphic";
		}
		else
		{
			return metafileType;
		}
	}

	@Override
	public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session)
	{
		// Both connection methods delegate to the builder given at construction, so its
		// mapping-file rules decide the result.
		return connectionSettingsBuilder_.connectionString(host, mappingFile, session);
	}

	@Override
	public Properties connectionProperties(String host, IFMEMappingFile mappingFile,
		IFMESession session)
	{
		return connectionSettingsBuilder_.connectionProperties(host, mappingFile, session);
	}

	@Override
	public String driverClassName(IFMEMappingFile mappingFile, IFMESession session)
	{
		// The driver class is the same whatever the mapping file or session holds.
		return "com.ibm.db2.jcc.DB2Driver";
	}

}
