/*
 * Adapts the generic feature binder for Snowflake: values fetched by the base binder become
 * strings, and BIGINT columns bind through a BigDecimal binder while other types use the base
 * choice.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.FeatureAttributeBinder;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fmeobjects.IFMEFeature;

import java.sql.Types;

import javax.xml.bind.DatatypeConverter;

public class SnowflakeFeatureBinder extends FeatureBinder {
   public SnowflakeFeatureBinder(JdbcLogger log) {
      super(log);
   }

   public String fetchAttributeAsString(String attrName, IFMEFeature feat, int jdbcType, int precision, int scale, boolean signed, String typeName) throws Exception {

      Object obj = super.fetchAttribute(attrName, feat, jdbcType, precision, scale, signed, typeName);
      if(obj == null) {
         return null;
      }
      // Binary values are rendered as hex strings
      if (obj instanceof byte[]) {
         // For example, bytes 0x0A and 0xFF give "0AFF", in upper case.
         return DatatypeConverter.printHexBinary((byte[])obj);
      }
      return obj.toString();
   }

   @Override
   protected FeatureAttributeBinder getAttributeBinder(int jdbcType, boolean signed, String typeName) throws FeatureBinder.UnsupportedWriterTypeException {
      // Only BIGINT is overridden here; signed and typeName matter only for the base lookup.
      switch(jdbcType) {
         case Types.BIGINT:
            return new FeatureBinder.BigDecimalAttributeBinder();
      }
      return super.getAttributeBinder(jdbcType, signed, typeName);
   }
}
