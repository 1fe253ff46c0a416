package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;

import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

import microsoft.sql.DateTimeOffset;

import org.apache.commons.lang.time.FastDateFormat;

public class MssqlFeatureBinder extends FeatureBinder {

  private static final FastDateFormat DATETIME_FORMAT = FastDateFormat
      .getInstance("yyyyMMdd HH:mm:ss.SSS");

  private static final DateTimeFormatter[] POSSIBLE_DATETIME_OFFSET_PARSERS = {
      DateTimeFormatter.ISO_OFFSET_DATE_TIME, JdbcCommon.FME_DATETIME_FORMAT_OFFSET_NOCOLON,
      JdbcCommon.FME_DATETIME_FORMAT_OFFSET_COLON, JdbcCommon.SPACE_SEPARATED_ISO_DATETIME_FORMAT
  };

  // Keeps track of the last parser that succeeded, so subsequent values try it first.
  // Values in one run usually share a format, so the right parser is found quickly and
  // then reused for all subsequent values.
  private int indexOfParserThatWorked_ = 0;

  public MssqlFeatureBinder(JdbcLogger logger) {
    super(logger);
  }

  @Override
  protected FeatureAttributeBinder getAttributeBinder(int type, boolean signed,
      String typeName) throws UnsupportedWriterTypeException {
    FeatureAttributeBinder binder = super.getAttributeBinder(type, signed, typeName);
    // The type name match ignores case. All other types keep the binder from the superclass.
    if ("datetime".equalsIgnoreCase(typeName) || "smalldatetime".equalsIgnoreCase(typeName)) {
      binder = new FeatureAttributeBinder() {

        @Override
        public Object fetch(String attributeName, IFMEFeature feature, int type, int scale)
            throws Exception {
          // Format the timestamp as a SQL Server datetime literal with milliseconds.
          Timestamp timestamp = getTimestamp(attributeName, feature);
          // The output keeps milliseconds only, so finer digits in the timestamp are dropped.
          return DATETIME_FORMAT.format(timestamp.getTime());
        }

        @Override
        public void bindToParameter(String attributeName, IFMEFeature feature, int type, int scale,
            int parameterIndex, PreparedStatement preparedStatement) throws Exception {
          preparedStatement.setTimestamp(parameterIndex, getTimestamp(attributeName, feature));
        }
      };
    } else if ("datetimeoffset".equalsIgnoreCase(typeName)) {
      binder = new FeatureAttributeBinder() {
        @Override
        public Object fetch(String attributeName, IFMEFeature feature, int type, int scale)
            throws FMEException {
          // The attribute is a string; parse it into a DateTimeOffset, rounding the
          // fractional seconds to the column scale.
          String dateTimeOffsetString = feature.getStringAttribute(attributeName);
          TemporalAccessor parsed = parseDateTimeOffset(dateTimeOffsetString, scale);
          // ZoneOffset counts seconds but DateTimeOffset takes minutes. For example, +05:30 is
          // 19800 s, which gives 330.
          int offsetInMinutes = ZoneOffset.from(parsed).getTotalSeconds() / 60;
          DateTimeOffset dateTimeOffset = DateTimeOffset
              .valueOf(Timestamp.from(Instant.from(parsed)), offsetInMinutes);
          return dateTimeOffset;
        }

        @Override
        public void bindToParameter(String attributeName, IFMEFeature feature, int type, int scale,
            int parameterIndex, PreparedStatement preparedStatement)
            throws FMEException, SQLException {
          // Bind the parsed value using the driver-specific setter, which takes the scale.
          DateTimeOffset dateTimeOffset = (DateTimeOffset) fetch(attributeName, feature, type,
              scale);
          ((SQLServerPreparedStatement) preparedStatement)
              .setDateTimeOffset(parameterIndex, dateTimeOffset, scale);
        }
      };
    }
    return binder;
  }

  @Override
  protected FeatureAttributeBinder getTimeAttributeBinder() {
    return new NanoTimeAttributeBinder();
  }

  @Override
  protected int getNullType(int type) {
    int nullType = super.getNullType(type);
    // Nulls for TIME columns are bound with the TIMESTAMP type. All other null types pass through
    // unchanged.
    return nullType == Types.TIME ? Types.TIMESTAMP : nullType;
  }

  /**
   * Rounds the fraction first so every parser sees at most scale digits, then tries each parser in
   * turn.
   */
  private TemporalAccessor parseDateTimeOffset(String dateTimeOffsetString, int scale) {
    dateTimeOffsetString = roundFractionalSeconds(dateTimeOffsetString, scale);

    TemporalAccessor parsed = null;
    DateTimeParseException failure = null;
    int parsersChecked = 0;
    int parserIndex = indexOfParserThatWorked_;
    // Starts at the last parser that succeeded and wraps around, so each parser is tried at most
    // once per value. For example, starting at 2 with four parsers, the order is 2, 3, 0, 1.
    do {
      try {
        parsed = POSSIBLE_DATETIME_OFFSET_PARSERS[parserIndex]
            .parse(dateTimeOffsetString);
        indexOfParserThatWorked_ = parserIndex;
      } catch (DateTimeParseException parseError) {
        ++parsersChecked;
        parserIndex = (parserIndex + 1) % POSSIBLE_DATETIME_OFFSET_PARSERS.length;
        failure = parseError;
      }
    } while (parsed == null && parsersChecked < POSSIBLE_DATETIME_OFFSET_PARSERS.length);
    // Every parser failed, so failure holds the exception from the last one tried and is never
    // null here.
    if (parsed == null) {
      throw new DateTimeParseException(
          "Failed to parse '" + dateTimeOffsetString + "' as DateTimeOffset",
          dateTimeOffsetString, failure.getErrorIndex(), failure);
    }
    return parsed;
  }

  private String roundFractionalSeconds(String dateTimeOffsetString, int scale) {
    // Lets round the fractional seconds, to match the scale.
    String[] fractionalSplit = dateTimeOffsetString.split("\\.");
    // Splitting on '.' gives exactly two pieces only when there is one decimal point. Values
    // without a fraction go to the parsers unchanged.
    if (fractionalSplit.length != 2) {
      // Don't expect to have more than 2 elements.
      // If we have 2 then there was a fractional seconds to round, otherwise there wasn't
      return dateTimeOffsetString;
    }
    String fractional = fractionalSplit[1];
    // Need to make sure we split the timezone offset off before rounding.
    int offsetIndex = fractional.indexOf("+");
    if (offsetIndex == -1) {
      offsetIndex = fractional.indexOf("-");
    }
    if (offsetIndex == -1) {
      offsetIndex = fractional.indexOf("Z");
    }
    if (offsetIndex == -1) {
      offsetIndex = fractional.indexOf("z");
    }

    String offsetPart = "";
    if (offsetIndex != -1) {
      offsetPart = fractional.substring(offsetIndex);
      fractional = fractional.substring(0, offsetIndex);
    }

    try {
      // HALF_UP rounding to the column scale. For example, fraction "1235" with scale 3 gives
      // "0.124", which is kept as "124".
      fractional = new BigDecimal("0." + fractional)
          .setScale(scale, RoundingMode.HALF_UP).toPlainString();
      if (fractional.startsWith("1")) {
        // Rounding carried into the seconds, so add one second to the value with a zero fraction.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime
            .from(parseDateTimeOffset(fractionalSplit[0] + ".0" + offsetPart, scale))
            .plusSeconds(1));
      }
      if (fractional.startsWith("0.")) {
        // Strip the leading '0.' to keep only the fractional digits.
        fractional = fractional.substring(2);
      }
    } catch (Exception ex) {
      // Most likely a NumberFormatException. If so, don't round.
      return dateTimeOffsetString;
    }
    return fractionalSplit[0] + "." + fractional + offsetPart;
  }

}
