/*
 * Specializes the generic feature binder for Teradata by supplying its own time attribute binder
 * and by binding null TIME parameters with the TIMESTAMP type instead.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;

import java.sql.Types;

class TeradataFeatureBinder extends FeatureBinder {

    public TeradataFeatureBinder(JdbcLogger logger) {
        super(logger);
    }

    @Override
    protected FeatureAttributeBinder getTimeAttributeBinder() {
        // A new binder instance is created on each call.
        return new NanoTimeAttributeBinder();
    }

    @Override
    protected int getNullType(int sqlType) {
        // The base class picks the null type first; only a TIME result is remapped, so every other
        // type passes through unchanged.
        final int nullType = super.getNullType(sqlType);

        // Null time values are bound as timestamps.
        switch (nullType) {
            case Types.TIME:
                return Types.TIMESTAMP;
            default:
                return nullType;
        }
    }

}
