/*
 * Turns attributes of an IFMEFeature into JDBC values, either binding them to a PreparedStatement
 * parameter or returning them as Java objects. bindValue and fetchAttribute both first check that
 * the attribute is present and not null. They then ask getAttributeBinder for a binder chosen by
 * the java.sql.Types code and the signed flag, and hand the work to it. Each binder reads the
 * attribute through one of the typed getters here; unsigned getters range-check, and date and time
 * binders go through createTimestamp, which tries the compact digit form first and falls back to
 * extended ISO 8601. Column types with no binder are logged through the rate-limited logger and
 * become SQL NULL, or null when fetching.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only per-instance state is the logger; the inner binders are non-static so they can call the
 * enclosing getters and overridable hooks.
 */
public class FeatureBinder {
  /**
   * Receives the rate-limited messages for unsupported column types (930015) and for discarded
   * time zone offsets (932983).
   */
  protected final JdbcLogger logger_;
  /**
   * Pattern.toString returns the source regex, so these patterns are joined by string
   * concatenation into larger ones; this one is four-digit year, two-digit month and day with
   * dashes.
   */
  private static final Pattern date = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
  /**
   * Optional fractional seconds such as ".5" or ".123456789".
   */
  private static final Pattern fractional = Pattern.compile("(\\.\\d+)?");
  /**
   * Optional offset: "Z", "+hh", "-hh", "+hh:mm" or "-hh:mm".
   */
  private static final Pattern offset = Pattern.compile("(Z|[-+]\\d{2}(:\\d{2})?)?");
  /**
   * hh:mm:ss with optional fraction and offset, e.g. "12:30:45.5+02:00".
   */
  private static final Pattern time = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}"+fractional+offset+")");
  /**
   * Date then time, joined by a space, a "T" or nothing.
   */
  private static final Pattern dateAndtime = Pattern.compile(date+"( |T)?"+time);
  
  public FeatureBinder(JdbcLogger logger) {
    logger_ = logger;
  }
  
  /**
   * Missing or null attributes bind SQL NULL of the type from getNullType, and so do column types
   * getAttributeBinder rejects, after a rate-limited log entry. Conversion errors from the binder
   * propagate as they are, unlike fetchAttribute, which wraps them.
   */
  public void bindValue(String attrname, IFMEFeature feature, int parameterIndex, PreparedStatement ps, int colType, CachedParameterMetadata meta) throws Exception {
    boolean signed = meta.isSigned_();
    int precision = meta.getPrecision_();
    int scale = meta.getScale_();
    String colTypeName = meta.getTypeName_();
    // Computed before the presence check because both the missing-attribute path and the
    // unsupported-type path need it.
    int nullType = getNullType(colType);
    
    if (!featureContainsAttribute(feature, attrname)) {
      ps.setNull(parameterIndex, nullType);
      return;
    }
    
    try {
      FeatureAttributeBinder binder = getAttributeBinder(colType, signed, colTypeName);
      binder.bindToParameter(attrname, feature, precision, scale, parameterIndex, ps);
    } catch (UnsupportedWriterTypeException ex) {
      logger_.logLimitedMessage(930015, 1, 10, attrname, JdbcCommon.getSqlType(colType));
      ps.setNull(parameterIndex, nullType);
    }
  }
  
  /**
   * Returns the same value the matching binder would bind, boxed; null for missing or null
   * attributes and for unsupported column types. Other failures are rethrown wrapped in a message
   * naming the attribute, its raw string value and the column type name, with the original as
   * cause.
   */
  public Object fetchAttribute(String attrname, IFMEFeature feature, int colType, int precision, int scale, boolean signed, String colTypeName) throws Exception {
    if (!featureContainsAttribute(feature, attrname)) {
      return null;
    }
    
    try {
      FeatureAttributeBinder binder = getAttributeBinder(colType, signed, colTypeName);
      return binder.fetch(attrname, feature, precision, scale);
    } catch (UnsupportedWriterTypeException ex) {
      logger_.logLimitedMessage(930015, 1, 10, attrname, JdbcCommon.getSqlType(colType));
      return null;
    } catch (Exception e) {
      throw new Exception(String.format("Unable to represent attribute '%s' with value '%s' as type '%s'.  More Details: %s", attrname, feature.getStringAttribute(attrname), colTypeName, e.getMessage()), e);
    }
  }
  
  /**
   * True only when the attribute exists and is not null.
   */
  boolean featureContainsAttribute(IFMEFeature feature, String attrname) {
    return !feature.getAttributeNullMissingAndType(attrname).isMissingOrNull();
  }
  
  /**
   * Used only for setNull; non-null values go through getAttributeBinder, which sends CLOB and
   * NCLOB to the string binder and BINARY to the byte-array binder.
   */
  protected int getNullType(int colType) {
    int nullType = colType;
    switch (colType) {
    // BINARY is bound as VARBINARY
    case Types.BINARY:
      nullType = Types.VARBINARY;
      break;
    // CLOB and NCLOB are bound as VARCHAR
    case Types.CLOB:
    case Types.NCLOB:
      nullType = Types.VARCHAR;
      break;
    default:
      break;
    }
    
    return nullType;
  }

  private long getLong(String attrname, IFMEFeature feature) throws Exception {
    return feature.getLongAttribute(attrname);
  }

  private BigDecimal getBigDecimal(String attrname, IFMEFeature feature) throws Exception {
    // Goes through the unsigned 64-bit accessor and a BigInteger, so values above Long.MAX_VALUE
    // keep all digits; the result has scale 0.
    return new BigDecimal(feature.getULongAsBigIntAttribute(attrname));
  }

  private int getInteger(String attrname, IFMEFeature feature) throws Exception {
    return feature.getIntAttribute(attrname);
  }

  /**
   * Accepts only 0 to 4294967295 (0xffffffff) and returns a long because an int cannot hold the
   * upper half; out-of-range input gives e.g. "'a' must be between 0 and 4294967295 to be written
   * as UINT" after the %0, %1, %2 placeholders are replaced.
   */
  private long getUnsignedInteger(String attrname, IFMEFeature feature) throws Exception {
    long val = feature.getLongAttribute(attrname);
    long min = 0;
    long max = 0xffffffffL;
    if (val < min || val > max) {
      throw new Exception("'%0' must be between %1 and %2 to be written as UINT".replace("%0", attrname).replace("%1", String.valueOf(min)).replace("%2", String.valueOf(max)));
    }

    return val;
  }

  private short getShort(String attrname, IFMEFeature feature) throws Exception {
    return feature.getShortAttribute(attrname);
  }

  /**
   * Accepts only 0 to 65535; returned as int since short tops out at 32767.
   */
  private int getUnsignedShort(String attrname, IFMEFeature feature) throws Exception {
    int val = feature.getIntAttribute(attrname);
    int min = 0 ;
    int max = 0xffff;
    if (val < min || val > max) {
      throw new Exception("'%0' must be between %1 and %2 to be written as USMALLINT".replace("%0", attrname).replace("%1", String.valueOf(min)).replace("%2", String.valueOf(max)));
    }

    return val;
  }

  private byte getByte(String attrname, IFMEFeature feature) throws Exception {
    return feature.getByteAttribute(attrname);
  }

  /**
   * (1<<8)-1 is 255; read as short so 128 to 255 fit, and negatives are rejected.
   */
  private short getUnsignedByte(String attrname, IFMEFeature feature) throws Exception {
    short val = feature.getShortAttribute(attrname);
    int min = 0;
    int max = (1<<8)-1;
    if (val < min || val > max) {
      throw new Exception("'%0' must be between %1 and %2 to be written as UTINYINT".replace("%0", attrname).replace("%1", String.valueOf(min)).replace("%2", String.valueOf(max)));
    }

    return val;
  }

  private boolean getBoolean(String attrname, IFMEFeature feature) throws Exception {
    return feature.getBooleanAttribute(attrname);
  }

  private double getDouble(String attrname, IFMEFeature feature) throws Exception {
    return feature.getDoubleAttribute(attrname);
  }

  private float getFloat(String attrname, IFMEFeature feature) throws Exception {
    return feature.getFloatAttribute(attrname);
  }

  private String getString(String attrname, IFMEFeature feature) throws Exception {
    return feature.getStringAttribute(attrname);
  }

  private byte[] getByteArray(String attrname, IFMEFeature feature) throws Exception {
    return feature.getByteArrayAttribute(attrname);
  }
  
  /**
   * Parses only the date part; SimpleDateFormat uses the JVM default time zone, so the Date is
   * local midnight of that day.
   */
  Date getDate(String attrname, IFMEFeature feature) throws Exception {
    Timestamp timestamp = createTimestamp(attrname, feature, true, false);
    return new Date(timestamp.getTime());
  }
  
  /**
   * Parses only the time part, so the date fields fall to the epoch day; Timestamp.getTime
   * includes whole milliseconds of the nanos, so milliseconds survive but finer digits are lost.
   */
  Time getTime(String attrname, IFMEFeature feature) throws Exception {
    Timestamp timestamp = createTimestamp(attrname, feature, false, true);
    return new Time(timestamp.getTime());
  }
  
  protected Timestamp getTimestamp(String attrname, IFMEFeature feature) throws Exception {
    return createTimestamp(attrname, feature, true, true);
  }
  
  /**
   * Parses the compact form: 8 digits for a date, 6 for a time, 14 for both, with an optional
   * ".fraction" and trailing offset. Any other shape throws, which createTimestamp uses as its cue
   * to try the ISO form.
   */
  private Timestamp createTimestampFromFmeDatetime (String attrname, String rawVal, boolean useDate, boolean useTime) throws Exception {
    // Strips a trailing "+hh", "-hh", "+hhmm" or "+hh:mm" (the colon is optional); the rest is
    // read in the JVM default zone and the offset is lost.
    String val = rawVal.replaceAll("[-+]\\d\\d(:?\\d\\d)?$", "");
    String fractionalDate = val;
    String[] fractions = fractionalDate.split("\\.");
    int nanos = 0;
    // Exactly one dot means fractional seconds; a value with more dots keeps them and then fails
    // the length checks below.
    if (fractions.length == 2) {
      val = fractions[0];
      String nanovalstr = fractions[1];
      // Keeps at most nine digits, nanosecond resolution, truncating rather than rounding.
      if (nanovalstr.length() > 9) {
        nanovalstr = nanovalstr.substring(0, 9);
      }
      
      nanos = Integer.parseInt(nanovalstr);
      // Scales to nanoseconds: ".5" gives 5 × 10^8 = 500000000, ".123" gives 123 × 10^6 =
      // 123000000.
      if (nanovalstr.length() < 9) {
        double factor = Math.pow(10, (9 - nanovalstr.length()));
        nanos *= factor;
      }
    }
    
    SimpleDateFormat sdf;
    // For a timestamp, 8 digits get defaultTimeForTimestamp appended and 6 digits get
    // defaultDateForTimestamp prepended; since the latter throws here, time-only input fails with
    // the invalid-timestamp message unless a subclass supplies a date.
    if (useTime && useDate) {
      try {
        if (val.length() == 8) {
          val = val + defaultTimeForTimestamp();
        } else if (val.length() == 6) {
          val = defaultDateForTimestamp() + val;
        } else if (val.length() != 14) {
          throw new Exception();
        }
        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      } catch (Exception ex) {
        throw new Exception(String.format("Attribute '%s' does not contain a valid timestamp", attrname));
      }
    } else if (!useTime && (val.length() == 8 || val.length() == 14)) {
      if (val.length() == 14) {
          val = val.substring(0,8);
      }
      sdf = new SimpleDateFormat("yyyyMMdd");
    } else if (!useDate && (val.length() == 6 || val.length() == 14)) {
      if (val.length() == 14) {
          val = val.substring(8);
      }
      sdf = new SimpleDateFormat("HHmmss");
    } else {
      throw new Exception(String.format("Attribute '%s' does not contain a valid %s", attrname, useTime ? "time" : "date"));
    }
    
    // SimpleDateFormat is lenient by default, so out-of-range fields roll over into the next unit
    // instead of failing.
    java.util.Date d = sdf.parse(val);
    Timestamp ts = new Timestamp(d.getTime());
    // Replaces the sub-second part with the parsed fraction; the formats carry whole seconds only.
    ts.setNanos(nanos);
    return ts;
  }
  
  /**
   * Trace for a time column with "12:30:45.5+02:00": the compact attempt strips the offset, leaves
   * "12:30:45" (8 chars), which time-only rejects; the ISO check passes, conversion gives
   * "123045.5+0200", which parses to 12:30:45 plus 500000000 ns and logs the offset warning.
   */
  Timestamp createTimestamp(String attrname, IFMEFeature feature, boolean useDate, boolean useTime) throws Exception {
    String val = null;
    val = feature.getStringAttribute(attrname);

    try {
      // If the value is in fme_datetime format
      Timestamp ts = createTimestampFromFmeDatetime(attrname, val, useDate, useTime);
      // Logged only after a successful parse, since the offset was stripped rather than applied.
      warnOffsetIgnored(attrname, val);
      return ts;      
    } catch (Exception ex) {
      // If the value is not in fme_datetime format
      // If the value is in ISO_8601:2004 format
      if (validateExtendedIsoDatetime(val)) {
        // Convert the ISO value to fme_datetime format, then do the usual stuff on that value
        val = convertExtendedIsoDatetimeToFmeDatetime(val);
        Timestamp ts = createTimestampFromFmeDatetime(attrname, val, useDate, useTime);
        // Passed the converted value, so the logged text is the compact form, e.g. "+0000" for an
        // input ending in "Z".
        warnOffsetIgnored(attrname, val);
        return ts;
      } else {
        throw ex;
      }
    }
  }
  
  private void warnOffsetIgnored(String attrname, String val) {
    if (Pattern.compile("[-+]\\d\\d(:?\\d\\d)?$").matcher(val).find()) {
      logger_.logLimitedMessage(932983, 1, 10, attrname, val);
    }
  }
  
  /**
   * Anchored match: the whole string must be date-and-time, date alone or time alone, each with
   * the optional fraction and offset allowed by the time pattern.
   */
  boolean validateExtendedIsoDatetime(String val) {
    boolean returnVal;
    Pattern iso_full = Pattern.compile("^("+dateAndtime+"|"+date+"|"+time+")$");

    Matcher iso_full_matcher = iso_full.matcher(val);
    returnVal = iso_full_matcher.find();

    return returnVal;
  }
  
  String convertExtendedIsoDatetimeToFmeDatetime(String val) {
    String returnVal = val.replace("Z", "+00:00");

    // Dashes are removed only when positions 4 and 7 show a date prefix, so an offset's minus sign
    // stays: "12:30:45-05:00" becomes "123045-0500".
    if ((returnVal.length() >= 10) && (returnVal.charAt(4) == '-') && (returnVal.charAt(7) == '-')) {
    	returnVal = returnVal.replaceFirst("-", "");
    	returnVal = returnVal.replaceFirst("-", "");
    }
    // Drops colons, the "T" and spaces, leaving the compact digit layout plus any fraction and
    // offset.
    returnVal = returnVal.replaceAll("[\\:T ]", "");

    return returnVal;
  }
  
  /**
   * Uses the string form so the exact digits are kept, not a double approximation.
   */
  private BigDecimal getBigDecimal(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
    /* 
     * A precision and scale of 0 means the column has no explicit
     * precision/scale, so the value is not range checked.
     */
    BigDecimal bigDecimalValue = new BigDecimal(feature.getStringAttribute(attrname));
    // Compares integer digits only: decimal(5,2) allows 3, so "1234.5" (precision 5, scale 1, 4
    // integer digits) is rejected; "1E+3" has precision 1 and scale -3, so it counts as 4. Extra
    // fractional digits are not checked here.
    if ( ((bigDecimalValue.precision() - bigDecimalValue.scale()) > (precision - scale)) && (precision != 0 || scale != 0)) {
      throw new Exception(String.format("Attribute '%s' could not be represented as a decimal(%d,%d)", attrname, precision, scale));
    }
    
    return bigDecimalValue;
  }
  
  /**
   * Throwing here makes time-only values invalid for TIMESTAMP columns; an override must return 8
   * digits in yyyyMMdd form to produce a 14-digit value.
   */
  protected String defaultDateForTimestamp() throws Exception {
    throw new Exception();
  }
  
  /**
   * Midnight, appended to date-only values bound to TIMESTAMP columns.
   */
  protected String defaultTimeForTimestamp() throws Exception {
    return "000000";
  }
  
  /**
   * Returns a new binder per call; the signed flag matters only for TINYINT, SMALLINT, INTEGER and
   * BIGINT, and any other code throws UnsupportedWriterTypeException, which callers turn into a
   * logged NULL.
   */
  protected FeatureAttributeBinder getAttributeBinder(int colType, boolean signed, String colTypeName) throws UnsupportedWriterTypeException {
    switch (colType) {
    case Types.LONGNVARCHAR:
    case Types.NCHAR:
    case Types.NVARCHAR:
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.CLOB:
    case Types.NCLOB:
      return new StringAttributeBinder();
    case Types.BIT:
    case Types.BOOLEAN:
      return new BooleanAttributeBinder();
    case Types.TINYINT:
      return signed ? new ByteAttributeBinder() : new UnsignedByteAttributeBinder();
    case Types.BIGINT:
      // Unsigned BIGINT goes through BigDecimal because its upper range exceeds long.
      return signed ? new LongAttributeBinder() : new UnsignedLongAttributeBinder();
    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
    // OTHER, JAVA_OBJECT and STRUCT are also written as raw bytes.
    case Types.OTHER:
    case Types.JAVA_OBJECT:
    case Types.STRUCT:
    case Types.BLOB:
      return new ByteArrayAttributeBinder();
    case Types.NUMERIC:
    case Types.DECIMAL:
      return new BigDecimalAttributeBinder();
    case Types.INTEGER:
      return signed ? new IntegerAttributeBinder() : new UnsignedIntegerAttributeBinder();
    case Types.SMALLINT:
      return signed ? new ShortAttributeBinder() : new UnsignedShortAttributeBinder();
    case Types.FLOAT:
    case Types.DOUBLE:
      return new DoubleAttributeBinder();
    case Types.REAL:
      return new FloatAttributeBinder();
    case Types.DATE:
      return new DateAttributeBinder();
    case Types.TIME:
      // Routed through an overridable hook so a subclass can return NanoTimeAttributeBinder and
      // keep fractional seconds.
      return getTimeAttributeBinder();
    case Types.TIMESTAMP:
      return new TimestampAttributeBinder();
    case Types.SQLXML:
      return new SQLXMLAttributeBinder();
    default:
      throw new UnsupportedWriterTypeException("unsupported writer column type");
    }
  }
  
  protected FeatureAttributeBinder getTimeAttributeBinder() {
    return new TimeAttributeBinder();
  }
  
  /**
   * The private constructor limits raising it to this class; being protected lets subclasses that
   * override getAttributeBinder throw and catch it.
   */
  protected static class UnsupportedWriterTypeException extends Exception {
    private static final long serialVersionUID = 2018022800;
    
    private UnsupportedWriterTypeException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Every binder pairs fetch, which returns the converted value boxed, with bindToParameter, which
   * binds the same value with the matching setter; precision and scale are ignored except by
   * BigDecimalAttributeBinder.
   */
  private class LongAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getLong(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      long val = getLong(attrname, feature);
      ps.setLong(parameterIndex, val);
    }
  }

  private class IntegerAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getInteger(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      int val = getInteger(attrname, feature);
      ps.setInt(parameterIndex, val);
    }
  }

  /**
   * Bound with setBigDecimal because unsigned 64-bit values may exceed long.
   */
  private class UnsignedLongAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getBigDecimal(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      BigDecimal val = getBigDecimal(attrname, feature);
      ps.setBigDecimal(parameterIndex, val);
    }
  }
  
  /**
   * Widened to long and bound with setLong so values above Integer.MAX_VALUE fit.
   */
  private class UnsignedIntegerAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getUnsignedInteger(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      long val = getUnsignedInteger(attrname, feature);
      ps.setLong(parameterIndex, val);
    }
  }
  
  private class ShortAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getShort(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      short val = getShort(attrname, feature);
      ps.setShort(parameterIndex, val);
    }
  }
  
  /**
   * Widened to int and bound with setInt.
   */
  private class UnsignedShortAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getUnsignedShort(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      int val = getUnsignedShort(attrname, feature);
      ps.setInt(parameterIndex, val);
    }
  }
  
  private class ByteAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getByte(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      byte val = getByte(attrname, feature);
      ps.setByte(parameterIndex, val);
    }
  }
  
  /**
   * Widened to short and bound with setShort.
   */
  private class UnsignedByteAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getUnsignedByte(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      short val = getUnsignedByte(attrname, feature);
      ps.setShort(parameterIndex, val);
    }
  }
  
  private class BooleanAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getBoolean(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      boolean val = getBoolean(attrname, feature);
      ps.setBoolean(parameterIndex, val);
    }
  }
  
  private class DoubleAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getDouble(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      double val = getDouble(attrname, feature);
      ps.setDouble(parameterIndex, val);
    }
  }
  
  private class FloatAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getFloat(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      float val = getFloat(attrname, feature);
      ps.setFloat(parameterIndex, val);
    }
  }
  
  /**
   * Passes the column's precision and scale through for the integer-digit range check.
   */
  public class BigDecimalAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getBigDecimal(attrname, feature, precision, scale);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      BigDecimal val = getBigDecimal(attrname, feature, precision, scale);
      ps.setBigDecimal(parameterIndex, val);
    }
  }
  
  private class ByteArrayAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getByteArray(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      byte[] val = getByteArray(attrname, feature);
      ps.setBytes(parameterIndex, val);
    }
  }
  
  private class StringAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getString(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      String val = getString(attrname, feature);
      ps.setString(parameterIndex, val);
    }
  }
  
  private class SQLXMLAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return feature.getStringAttribute(attrname);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      // The SQLXML object comes from the statement's own connection; fetch returns only the plain
      // string.
      SQLXML xml = ps.getConnection().createSQLXML();
      xml.setString(feature.getStringAttribute(attrname));
      ps.setSQLXML(parameterIndex, xml);
    }
  }
  
  private class DateAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getDate(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      Date val = getDate(attrname, feature);
      ps.setDate(parameterIndex, val);
    }
  }
  
  private class TimeAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getTime(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      Time val = getTime(attrname, feature);
      ps.setTime(parameterIndex, val);
    }
  }
  
  /**
   * Parses only the time part but keeps the Timestamp, so up to nine fractional digits survive;
   * getAttributeBinder does not pick it by default.
   */
  public class NanoTimeAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return createTimestamp(attrname, feature, false, true);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      java.sql.Timestamp ts = createTimestamp(attrname, feature, false, true);
      ps.setTimestamp(parameterIndex, ts);
    }
  }
  
  /**
   * Needs both date and time, with missing parts filled by the two default hooks.
   */
  private class TimestampAttributeBinder implements FeatureAttributeBinder {
    public Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception {
      return getTimestamp(attrname, feature);
    }

    public void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception {
      java.sql.Timestamp ts = getTimestamp(attrname, feature);
      ps.setTimestamp(parameterIndex, ts);
    }
  }
}
