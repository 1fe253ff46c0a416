/*
 * Adapts the generic feature binder to SQL Server. Columns named datetime or smalldatetime get
 * their own binder, time attributes use NanoTimeAttributeBinder, and null TIME parameters are
 * bound as TIMESTAMP. All other types keep the inherited behaviour.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.commons.lang.time.FastDateFormat;

public class MssqlFeatureBinder extends FeatureBinder {
    // Millisecond-precision format for datetime and smalldatetime values
    private static final FastDateFormat DATETIME_FORMAT = FastDateFormat.getInstance("yyyyMMdd HH:mm:ss.SSS");

    public MssqlFeatureBinder(JdbcLogger logger) {
        super(logger);
    }

    @Override
    protected FeatureAttributeBinder getAttributeReader(int jdbcType, boolean valueMustBeCompatibleWithAllInputTokens, String jdbcTypeName)
            throws UnsupportedWriterTypeException {
        // The superclass binder is still obtained first, so any exception it throws for the type
        // applies before the case-insensitive datetime check replaces it.
        FeatureAttributeBinder binder =
            super.getAttributeReader(jdbcType, valueMustBeCompatibleWithAllInputTokens,
                                     jdbcTypeName);
        if ("datetime".equalsIgnoreCase(jdbcTypeName) || "smalldatetime".equalsIgnoreCase(jdbcTypeName)) {
            binder = new FeatureAttributeBinder() {
                @Override
                public Object fetch(String attrValue, IFMEFeature feature, int datePrecision, int timeZoneOffsetInMillis) throws Exception {
                    // The text form is the Timestamp cut to milliseconds in the pattern yyyyMMdd
                    // HH:mm:ss.SSS, so any finer fraction is dropped and datePrecision and the
                    // time-zone offset are ignored.
                    Timestamp ts = getTimestamp(attrValue, feature);
                    return DATETIME_FORMAT.format(ts.getTime());
                }

                @Override
                public void bindToParameter(String attrName, IFMEFeature f, int datePrecision,
                        int timeZoneOffsetInMillis, int parameterIndex, PreparedStatement pstmt)
                        throws Exception {
                    // Binding passes the Timestamp itself through setTimestamp, so no string
                    // formatting takes place here.
                    pstmt.setTimestamp(parameterIndex, getTimestamp(attrName, f));
                    return;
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
    protected int getNullType(int baseType) {
        // Only TIME is remapped; every other null type from the superclass is returned unchanged.
        int nullType = super.getNullType(baseType);

        // Null TIME values are bound as TIMESTAMP
        if (nullType == Types.TIME) {
            nullType = Types.TIMESTAMP;
        }

        return nullType;
    }
}
