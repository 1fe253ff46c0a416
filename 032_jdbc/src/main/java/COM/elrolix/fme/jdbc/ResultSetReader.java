/*
 * Turns one column of the current JDBC row into a named Attribute. readAttributeFromResultSet
 * chooses a private reader from the column's java.sql.Types code and, for integer types, from
 * whether the metadata marks the column signed. Each reader returns either an Attribute holding
 * the value or an Attribute.NullWithType that carries an integer type code in place of the value.
 * Dates and times become fixed-width digit strings, arrays become JSON text, and CLOB and BLOB
 * contents are copied whole before the driver object is freed.
 */
package COM.elrolix.fme.jdbc;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResultSetReader {

	/**
	 * Used only for the rate-limited warning on column types that fall through to the default
	 * branch.
	 */
	private final JdbcLogger logger_;
	
	/**
	 * Reads from the row rs is already positioned on, with column 1-based as in JDBC; typeName
	 * reaches the TIMESTAMP reader and the warning, and tableName only the warning.
	 */
	public Attribute readAttributeFromResultSet(ResultSet rs,
			int column,
			String typeName,
			String name,
			ResultSetMetaData rset_metadata,
			int sqlType,
			String tableName) throws Exception
	{


		boolean signed = isSigned(column, rset_metadata);
		switch (sqlType) 
		{
		case Types.CHAR:
		case Types.NCHAR:
			return readChar(rs, column, name);
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.SQLXML:
			return readVarchar(rs,column,name);
		case Types.BIT:
		case Types.BOOLEAN:
			return readBit(rs, column, name);
		// Unsigned integers are widened one step so their full range fits. An unsigned TINYINT up
		// to 255 overflows a byte and is read as short; SMALLINT likewise goes to int, INTEGER to
		// long and BIGINT to BigInteger.
		case Types.TINYINT:
			if( signed )
			{
				return readByte(rs, column, name);
			}
			else
			{
				return readShort(rs, column, name);
			}
		case Types.SMALLINT:
			if( signed )
			{
				return readShort(rs,column,name);
			}
			else
			{
				return readInt(rs,column,name);
			}
		case Types.INTEGER:
			if( signed )
			{
				return readInt(rs, column, name);
			}
			else
			{
				return readBigInt(rs, column, name);
			}
		case Types.BIGINT:
			if( signed )
			{
				return readBigInt(rs, column, name);
			}
			else
			{
				return readUBigInt(rs, column, name);
			}
		case Types.FLOAT:
		case Types.DOUBLE:
			return readDouble(rs, column, name);
		case Types.REAL:
			return readReal(rs,column,name);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return readDecimal(rs, column, name);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.OTHER:
		case Types.JAVA_OBJECT:
		case Types.STRUCT:
			return readBinary(rs, column, name);
		case Types.CLOB:
		case Types.NCLOB:
			return readClob(rs, column, name);
		case Types.BLOB:
			return readBlob(rs,column,name);
		case Types.DATE:
			return readDate(rs, column, name);
		case Types.TIME:
			return readTime(rs,column, name);
		case Types.TIMESTAMP:
			return readTimestamp(rs,column,name,typeName);
		case Types.ARRAY:
			return readArray(rs, column, name);
		default:
			// unsupported types are read as varchar
			logger_.logLimitedMessage(930003, 1, 10, tableName, name, JdbcCommon.getSqlType(sqlType), typeName);
			return readVarchar(rs,column,name);
		}

	}
	
	/**
	 * Protected so a subclass can give its own signedness answer; false sends integer columns to
	 * the widened readers.
	 */
	protected boolean isSigned(int column, ResultSetMetaData rsetMetaData) throws SQLException
	{
		return rsetMetaData.isSigned(column);
	}

	/**
	 * Primitive getters return 0 or false for SQL NULL, so wasNull must follow the get to tell a
	 * real 0 from NULL; the byte, short, int, bit, double and real readers use the same pattern.
	 */
	private Attribute readBigInt(ResultSet rs, int column, String name) throws Exception
	{
		long res = rs.getLong(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 13);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	/**
	 * Read through BigDecimal because an unsigned BIGINT can exceed Long.MAX_VALUE;
	 * toBigIntegerExact throws ArithmeticException if the value has a nonzero fraction.
	 */
	private Attribute readUBigInt(ResultSet rs, int column, String name) throws Exception
	{
		BigDecimal res = rs.getBigDecimal(column);
		if( res == null )
		{
			return new Attribute.NullWithType(name, 14);
		}
		else
		{
			return new Attribute(name, res.toBigIntegerExact());
		}
	}

	private Attribute readByte(ResultSet rs, int column, String name) throws Exception
	{
		byte res = rs.getByte(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 2);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	/**
	 * The bytes are copied out before free(), since a freed blob and its stream can no longer be
	 * read.
	 */
	private Attribute readBlob(ResultSet rs, int column, String name) throws SQLException, IOException
	{
		Blob blob = rs.getBlob(column);
		if( blob == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		InputStream binStream = blob.getBinaryStream();
		Attribute attribute = new Attribute(name, ByteStreams.toByteArray(binStream));

		try
		{
			blob.free();
		}
		catch( SQLException|AbstractMethodError ex )
		{
			// failing to free the blob is ignored; some drivers don't implement free()
		}
		return attribute;
	}

	private Attribute readInt(ResultSet rs, int column, String name) throws Exception
	{
		int res = rs.getInt(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 6);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	private Attribute readShort(ResultSet rs, int column, String name) throws Exception
	{
		short res = rs.getShort(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 4);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	private Attribute readBit(ResultSet rs, int column, String name) throws Exception
	{
		boolean res = rs.getBoolean(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 1);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	protected Attribute readBinary(ResultSet rs, int column, String name) throws Exception
	{
		byte[] res = rs.getBytes(column);
		if( res == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	private Attribute readChar(ResultSet rs, int column, String name) throws Exception
	{
		// The pattern " +$" removes only trailing space characters, so "  AB   " becomes "  AB"
		// and trailing tabs stay.
		String res = rs.getString(column);
		if( res == null )
		{
			// null char columns are typed the same as varchar
			return new Attribute.NullWithType(name, 12);
		}
		else
		{
			// Trailing pad spaces are removed so all drivers give the same result.  Leading
			// spaces are kept, since they may be part of the stored data.
			return new Attribute(name, res.replaceAll(" +$", ""));
		}
	}

	private Attribute readVarchar(ResultSet rs, int column, String name) throws Exception
	{
		String res = rs.getString(column);
		if( res == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	/**
	 * The finally block frees the clob on both success and failure; only unsupported-free errors
	 * are swallowed, so any other SQLException from free propagates.
	 */
	protected Attribute readClob(ResultSet rs, int column, String name) throws Exception
	{
		Clob clob = rs.getClob(column);
		if( clob == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		try
		{
			// The int cast truncates lengths above Integer.MAX_VALUE, so a mismatch with the long
			// length means the text cannot fit one String and the read is refused; getSubString
			// then starts at position 1, since CLOB positions are 1-based.
			int valuesReadLength = (int)clob.length();
			if( valuesReadLength != clob.length() )
			{
				throw new Exception("Can't read clob with more than %0 characters".replace(
						"%0", String.valueOf(Integer.MAX_VALUE)));
			}
			String attributeValue = clob.getSubString(1, valuesReadLength);
			return new Attribute(name, attributeValue);
		}
		finally
		{
			try
			{
				clob.free();
			}
			catch( SQLFeatureNotSupportedException|AbstractMethodError ex )
			{
				// some drivers don't implement free(); this is ignored
			}
		}
	}

	/**
	 * Yields eight digits, year, month and day with no separators; Calendar months count from 0,
	 * hence the +1, and fields follow the JVM default time zone.
	 */
	private Attribute readDate(ResultSet rs, int column, String name) throws Exception
	{
		Date date = rs.getDate(column);
		if( date == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		String result;
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			result = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		}

		return new Attribute(name, result);
	}

	/**
	 * Read via getTimestamp so nanoseconds are available; the result is HHmmss, a dot and nine
	 * nanosecond digits, so 9:05:07 with no fraction gives "090507.000000000".
	 */
	private Attribute readTime(ResultSet rs, int column, String name) throws Exception
	{
		Timestamp time = rs.getTimestamp(column);
		if( time == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		String result;
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			result = String.format("%02d%02d%02d.%09d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 
					cal.get(Calendar.SECOND), time.getNanos());
		}

		return new Attribute(name, result);
	}

	/**
	 * typeName is not read here. The output is fourteen date and time digits, a dot and nine
	 * nanosecond digits, using the default time zone.
	 */
	protected Attribute readTimestamp(ResultSet rs, int column, String name, String typeName) throws Exception
	{
		Timestamp ts = rs.getTimestamp(column);
		if( ts == null )
		{
			return new Attribute.NullWithType(name, 12);
		}

		String result;
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(ts);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			int seconds = cal.get(Calendar.SECOND);
			result = String.format("%04d%02d%02d%02d%02d%02d.%09d", year, month, day, hours, minutes, seconds, ts.getNanos());
		}

		return new Attribute(name, result);
	}

	private Attribute readDecimal(ResultSet rs, int column, String name) throws Exception
	{
		BigDecimal res = rs.getBigDecimal(column);
		if( res == null )
		{
			return new Attribute.NullWithType(name, 12);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	private Attribute readDouble(ResultSet rs, int column, String name) throws Exception
	{
		double res = rs.getDouble(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 9);
		}
		else
		{
			return new Attribute(name, res);
		}
	}

	private Attribute readReal(ResultSet rs, int column, String name) throws Exception
	{
		float f = rs.getFloat(column);
		if( rs.wasNull() )
		{
			return new Attribute.NullWithType(name, 8);
		}
		return new Attribute(name, f);
	}

	/**
	 * Elements become a JSON array string and a SQL NULL array becomes a typed null; the cast
	 * requires getArray to return an Object[], otherwise ClassCastException is thrown.
	 */
	private Attribute readArray(ResultSet rs, int column, String name)
			throws Exception
	{
		Array arr = rs.getArray(column);
		if ( rs.wasNull() ) {
			return new Attribute.NullWithType( name, 11 );
		}
		Object[] arrOfObj = (Object[])arr.getArray();
		JSONArray arrList = getJSONArrayFromObjectArray(arrOfObj);
		return new Attribute( name, arrList.toString() );
	}

	/**
	 * Nulls become JSONObject.NULL, arrays of primitives or wrappers are put as they are, other
	 * arrays are converted recursively and scalars are put unchanged. For example, {1, null,
	 * String[]{"a","b"}} gives [1,null,["a","b"]].
	 */
	private JSONArray getJSONArrayFromObjectArray(Object[] arr)
	{
		JSONArray array = new JSONArray();
		for (Object obj : arr)
		{
			if( obj == null )
			{
				array.put(JSONObject.NULL);
				continue;
			}
			Class<?> objClass = obj.getClass();
			if( objClass.isArray() )
			{
				Class<?> componentType = objClass.getComponentType();
				// wrapperToPrimitive returns null for non-wrapper classes, so an Integer[] is put
				// whole while a String[] takes the recursive branch.
				if( componentType.isPrimitive() || ClassUtils.wrapperToPrimitive(componentType) != null )
				{
					array.put(obj);
				}
				else 
				{
					array.put(getJSONArrayFromObjectArray((Object[])obj));
				}
			}
			else
			{
				array.put(obj);
			}
		}
		return array;
	}
	
	public ResultSetReader(JdbcLogger logger)
	{
		logger_ = logger;
	}
	
	@Getter
	public static class Attribute
	{
		@NonNull
		private final String attributeName;
		@NonNull
		private final Object attributeData;

		/**
		 * Lombok's NonNull makes this constructor throw NullPointerException on null, so SQL NULL
		 * has to be represented by NullWithType, never by a null value.
		 */
		public Attribute(@NonNull String attributeName, @NonNull Object attributeData)
		{
			this.attributeName = attributeName;
			this.attributeData = attributeData;
		}

		/**
		 * attributeData holds the boxed type code given by the reader, so consumers detect SQL
		 * NULL by this class, not by a null check.
		 */
		public static class NullWithType extends Attribute
		{
			public NullWithType(String attributeName, int attributeType)
			{
				super(attributeName, attributeType);
			}
		}

	}

}
