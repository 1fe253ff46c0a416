package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.sql.Types;

import javax.xml.bind.DatatypeConverter;

public class SnowflakeFeatureBinder extends FeatureBinder {
  public SnowflakeFeatureBinder(JdbcLogger logger) {
    super(logger);
  }

  /**
   * Support method to coerce mapped attribute values to string so they can be loaded using COPY
   * INTO
   */
  public String fetchAttributeAsString(String attributeName, IFMEFeature feature, int sqlType,
      int precision, int scale, boolean isSigned, String sqlTypeName) throws Exception {
    Object value =
        super.fetchAttribute(attributeName, feature, sqlType, precision, scale, isSigned, sqlTypeName);

    // Null stays null, so the bulk CSV writes it as an empty unquoted field.
    if (value == null) {
      return null;
    }

    // Hex output is uppercase, e.g. bytes 0x0A 0xFF give 0AFF.
    if (value instanceof byte[]) {
      // binary values are staged as hex strings
      return DatatypeConverter.printHexBinary((byte[]) value);
    } else {
      return value.toString();
    }
  }

  @Override
  protected FeatureAttributeBinder getAttributeReader(int jdbcType, boolean isSigned, String typeName)
          throws UnsupportedWriterTypeException {
    if (jdbcType == Types.BIGINT) {
      // BIGINT values are read as BigDecimal
      return new BigDecimalAttributeBinder();
    }
    // All other types use the base class readers.
    return super.getAttributeReader(jdbcType, isSigned, typeName);
  }
}
