/*
 * fetch returns the value on its own, while bindToParameter places it at parameterIndex of a
 * prepared statement; both take the same attribute name, feature, precision and scale.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;

import java.sql.PreparedStatement;

/**
 * Reads one feature attribute as the Java value of a column type, and binds it to a statement
 * parameter.
 */
public interface FeatureAttributeBinder {
  Object fetch(String attrname, IFMEFeature feature, int precision, int scale) throws Exception;

  void bindToParameter(String attrname, IFMEFeature feature, int precision, int scale, int parameterIndex, PreparedStatement ps) throws Exception;
}
