/*
 * Describes one Teradata column and binds a feature's value for it into a JDBC insert. setType
 * maps a short type code such as "CV" or "I8" to a java.sql.Types constant and to a column type
 * string taken from typeMap, filling in length and scale. The static columnToTeradataType and
 * teradataToColumnType convert between database type names and codes through that same table.
 * prepare then uses the code to choose how the named attribute, or the feature geometry, is bound
 * at a given parameter index. Length and scale must be set before setType, because setType reads
 * them when it formats the column type.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMELogFile;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class TeradataColumnDefinition {

	private String				name_			= null;							// Column name
	private String				type_			= null;							// Column generic type (I8, F, etc)
	private String				columnType_		= null;							// Column specific type (bigint, float, etc)

	private int					length_			= 0;							// Column length (if applicable)
	private int					scale_			= 0;
	/**
	 * Zero means no SRID; introspection stores 0 when none is recorded or the source is a query.
	 */
	private int					srid_			= 0;

	private String				authName_		= null;
	private int					authSrid_		= 0;

	private String				srsWKT_			= null;

	private boolean				geometry_		= false;						// True if a geometry column
	private boolean				sqlKeyColumn_	= false;
	/**
	 * Stays -1 until setType assigns a java.sql.Types value, so prepare's setNull calls rely on
	 * setType having run.
	 */
	private int					sqlType_		= -1;
	private String				keyType_		= null;

	@Override
	public TeradataColumnDefinition clone() {

		// Create the clone
		TeradataColumnDefinition result = new TeradataColumnDefinition();

		// Copy our properties to the clone
		result.keyType_ = keyType_;
		result.authName_ = authName_;
		result.authSrid_ = authSrid_;
		result.columnType_ = columnType_;
		result.geometry_ = geometry_;
		result.length_ = length_;
		result.name_ = name_;
		result.scale_ = scale_;
		result.sqlType_ = sqlType_;
		result.srid_ = srid_;
		result.srsWKT_ = srsWKT_;
		result.type_ = type_;
		result.sqlKeyColumn_ = sqlKeyColumn_;

		return result;
	}

	public String getKeyType() {

		return keyType_;
	}

	public void setKeyType(String keyType) {

		keyType_ = keyType;
	}

	public int getSqlType() {

		return sqlType_;
	}

	public void setSqlType(int type) {

		sqlType_ = type;
	}

	public boolean isSqlKeyColumn() {

		return sqlKeyColumn_;
	}

	public void setSqlKeyColumn(boolean sqlKeyColumn) {

		sqlKeyColumn_ = sqlKeyColumn;
	}

	public String getAuthName() {

		return authName_;
	}

	public void setAuthName(String authName) {

		authName_ = authName;
	}

	public int getAuthSrid() {

		return authSrid_;
	}

	public void setAuthSrid(int authSrid) {

		authSrid_ = authSrid;
	}

	public String getSrsWKT() {

		return srsWKT_;
	}

	public void setSrsWKT(String srsWKT) {

		srsWKT_ = srsWKT;
	}

	public String getColumnType() {

		return columnType_;
	}

	/**
	 * Requires columnType_ to be set unless the column is a geometry; for example "varchar(50)"
	 * becomes "varchar(50) Character Set Unicode", while "int" is returned as is.
	 */
	public String getColumnCreateType() throws Exception {

		if (isGeometry())
			return "ST_GEOMETRY";

		if (columnType_.contains("char") || columnType_.contains("clob"))
			return columnType_ + " Character Set Unicode";

		return columnType_;
	}

	public void setColumnType(String columnType) {

		columnType_ = columnType;
	}

	public String getName() {

		return name_;
	}

	public String escapeName() {

		// Wraps the name in double quotes and doubles any embedded quote, so a name like a"b
		// becomes "a""b".
		return "\"" + name_.replace("\"", "\"\"") + "\"";
	}

	public void setName(String name) {

		name_ = name;
	}

	public String getType() {

		return type_;
	}

	public void setType(String type) throws Exception {

		type_ = type;
		// Unknown codes throw before type_ is used further, but type_ has already been overwritten
		// by then.
		if (type.equals("CF")) {
			setSqlType(Types.CHAR);
		} else if (type.equals("CV")) {
			setSqlType(Types.VARCHAR);
		} else if (type.equals("BF")) {
			setSqlType(Types.BINARY);
		} else if (type.equals("BV")) {
			setSqlType(Types.VARBINARY);
		} else if (type.equals("I2")) {
			setSqlType(Types.SMALLINT);
		} else if (type.equals("I")) {
			setSqlType(Types.INTEGER);
		} else if (type.equals("I8")) {
			setSqlType(Types.BIGINT);
		} else if (type.equals("I1")) {
			setSqlType(Types.TINYINT);
		} else if (type.equals("F")) {
			setSqlType(Types.FLOAT);
		} else if (type.equals("D")) {
			setSqlType(Types.DECIMAL);
		} else if (type.equals("DA")) {
			setSqlType(Types.DATE);
		} else if (type.equals("BO")) {
			setSqlType(Types.BLOB);
		} else if (type.equals("CO")) {
			setSqlType(Types.CLOB);
		} else if (type.equals("ST_GEOMETRY")) {
			setSqlType(Types.BLOB);
		} else {
			throw new Exception("Teradata (JDBC): Unexpected type '%0'".replace("%0", type));
		}

		// Convert into a columnType
		String strColumnType = TeradataColumnDefinition.teradataToColumnType(type);
		if (strColumnType != null) {
			if (strColumnType.contains("%d")) {
				// Only decimal takes two arguments: length 10 and scale 2 give "decimal(10,2)",
				// while "CV" with length 50 gives "varchar(50)".
				if (type_.equals("D")) {
					strColumnType = String.format(strColumnType, getLength(), getScale());
				} else {
					strColumnType = String.format(strColumnType, getLength());
				}
			}
			setColumnType(strColumnType);
		}
	}

	public int getLength() {

		return length_;
	}

	public void setLength(int length) {

		length_ = length;
	}

	public int getScale() {

		return scale_;
	}

	public void setScale(int scale) {

		scale_ = scale;
	}

	public int getSrid() {

		return srid_;
	}

	public void setSrid(int srid) {

		srid_ = srid;
	}

	public boolean isGeometry() {

		return geometry_;
	}

	public void setGeometry(boolean geometry) {

		geometry_ = geometry;
	}

	public TeradataColumnDefinition() {
	}

	/**
	 * Lookup for all table types we support for mapping columnType <-> teradata-type
	 */
	public static String[][] typeMap = new String[][] { { "char(%d)", "CF" }, { "varchar(%d)", "CV" }, { "byte(%d)", "BF" }, { "varbyte(%d)", "BV" }, { "byteint", "I1" }, { "smallint", "I2" }, { "int", "I" }, { "integer", "I" }, { "bigint", "I8" }, { "float", "F" }, { "decimal(%d,%d)", "D" }, { "date", "DA" }, { "clob(%d)", "CO" }, { "blob(%d)", "BO" } };

	/**
	 * Both "int" and "integer" map to "I", so the reverse lookup for "I" yields the first entry,
	 * "int".
	 */
	public static String columnToTeradataType(String strType) throws Exception {

		// Strip any type arguments, e.g. "(10)" or "(10,2)", before looking up the base type name
		String strBaseType = strType.replaceAll("(\\(.*\\))?(,.*)?$", "");

		for (int i = 0; i < typeMap.length; i++)
			if (strBaseType.equals(typeMap[i][0].split("\\(")[0]))
				return typeMap[i][1];

		// The caller must handle this exception; introspect catches it and skips the column.
		throw new Exception("Teradata (JDBC): Unknown column type '%0'".replaceAll("%0", strType));
	}

	public static String teradataToColumnType(String strType) {

		for (int i = 0; i < typeMap.length; i++)
			if (typeMap[i][1].equals(strType))
				return typeMap[i][0];

		return null;
	}

	/**
	 * Any failure inside the try, whether in parsing, attribute access or binding, is caught
	 * below: the parameter is bound to NULL and the problem is logged, so one bad value never
	 * aborts the statement.
	 */
	public void prepare(IFMEFeature feature, PreparedStatement preparedStatement, int parmNum, boolean convertGeometry, IFMEGeometryTools gtools, IFMELogFile log) throws Exception {

		try {
			// Set the database column values - (bind the input variables)
			if (isGeometry()) {
				// Binding geometry is teradata specific
				if (!convertGeometry || feature.getGeometryType() == IFMEFeature.FME_GEOM_UNDEFINED) {
					preparedStatement.setNull(parmNum, Types.BLOB);
				} else {
					int refineFlags = 0;

					refineFlags += 16;
					refineFlags += 128;
					refineFlags += 2048;

					// The geometry is taken off the feature, refined, and the refined copy is put
					// back. The WKB export therefore reads the refined form, and both local
					// handles are disposed once the feature holds it.
					IFMEGeometry geom = feature.removeGeometry();
					if (geom != null) {
						IFMEGeometry refinedGeometry = gtools.refineGeometry(geom, refineFlags);
						geom.dispose();
						feature.setGeometry(refinedGeometry);
						refinedGeometry.dispose();
					}
					byte[] wkb = feature.exportGeometryToOGCWKB();

					preparedStatement.setBinaryStream(parmNum, new ByteArrayInputStream(wkb), wkb.length);
				}
			} else if (feature.getAttributeNullMissingAndType(getName()).isMissingOrNull()) {
				preparedStatement.setNull(parmNum, getSqlType());
			} else {
				// Binding all other attributes is common
				if (getType().equals("I8")) {
					// Bigints are parsed from the string form; a bad value throws
					// NumberFormatException, which the catch below logs without a stack trace.
					preparedStatement.setObject(parmNum, Long.parseLong(feature.getStringAttribute(getName())), getSqlType());
				} else if (getType().equals("I") || getType().equals("I1") || getType().equals("I2")) {
					preparedStatement.setObject(parmNum, feature.getIntAttribute(getName()), getSqlType());
				} else if (getType().equals("F")) {
					preparedStatement.setObject(parmNum, feature.getDoubleAttribute(getName()), getSqlType());
				} else if (getType().equals("D")) {
					preparedStatement.setObject(parmNum, new java.math.BigDecimal(feature.getStringAttribute(getName()).trim()), getSqlType());
				} else if (getType().equals("CO")) {
					String value = feature.getStringAttribute(getName());
					// CLOB and BLOB values are streamed with an explicit length rather than bound
					// as objects.
					preparedStatement.setCharacterStream(parmNum, new StringReader(value), value.length());
				} else if (getType().equals("CF") || getType().equals("CV")) {
					preparedStatement.setObject(parmNum, feature.getStringAttribute(getName()), getSqlType());
				} else if (getType().equals("BO")) {
					byte[] byteArray = feature.getByteArrayAttribute(getName());
					preparedStatement.setBinaryStream(parmNum, new ByteArrayInputStream(byteArray), byteArray.length);
				} else if (getType().equals("BF") || getType().equals("BV")) {
					preparedStatement.setObject(parmNum, feature.getByteArrayAttribute(getName()), getSqlType());
				} else if (getType().equals("DA")) {
					// Process a date
					java.util.Date date = null;
					String sVal = feature.getStringAttribute(getName());
					SimpleDateFormat dfInput = new SimpleDateFormat("yyyyMMddHHmmss");
					SimpleDateFormat dfOnlyDay = new SimpleDateFormat("yyyyMMdd");
					try {
						// Fractional seconds and a signed two-digit offset are removed first, so a
						// fourteen-digit timestamp carrying them still matches yyyyMMddHHmmss. A
						// value with only eight digits fails that parse and is retried as a plain
						// day.
						date = dfInput.parse(sVal.replaceAll("\\.\\d+", "").replaceAll("[-+]\\d\\d", ""));
					} catch (ParseException e) {
						date = dfOnlyDay.parse(sVal);
					}
					preparedStatement.setDate(parmNum, new java.sql.Date(date.getTime()));
				} else {
					log.logMessageString("Teradata (JDBC): unsupported type " + getType(), 1);
					preparedStatement.setNull(parmNum, getSqlType());
				}
			}
		} catch (Exception e) {
			// The value in this attribute was invalid, so we'll log the error but continue by inserting a NULL
			preparedStatement.setNull(parmNum, getSqlType());
			// The log line reads the attribute again; for a geometry column this looks up an
			// attribute named after the column.
			log.logMessageString("Teradata (JDBC): Unable to convert attribute '%0' value '%1' to '%2' representation".replace("%0", getName()).replace("%1", feature.getStringAttribute(getName()))
					.replace("%2", getColumnType()), 1);
			// FME and number-format errors already explain themselves in the message above, so
			// only other exceptions add a stack trace to the log.
			if (e instanceof FMEException || e instanceof NumberFormatException) {
				// If the exception is from us (FME) we don't expect a stack trace
			} else {
				// But for others, we'll write the stack trace to the logfile
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				log.logMessageString(sw.toString(), 1);
			}
		}

	}
}
