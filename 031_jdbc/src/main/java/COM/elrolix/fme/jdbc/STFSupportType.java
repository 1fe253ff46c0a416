/*
 * Enumerates feature-table support kinds, each tied to a fixed integer code, with a static lookup
 * from code back to constant.
 */
package COM.elrolix.fme.jdbc;

import java.util.HashMap;
import java.util.Map;

public enum STFSupportType {

  STF_SUPPORT_FEATURE_TABLE (0),
  STF_SUPPORT_CREATE_FEATURE_TABLES_FROM_DATA (1),
  STF_SUPPORT_FEATURE_TABLES_ONLY (2),
  STF_SUPPORT_WRITER_GET_SCHEMA (3),
  STF_SUPPORT_FACTORY_FEATURE_TABLE_SHIM (4);

  private final int value_;
  private static Map<Integer, STFSupportType> intToSTFSupportTypeMap = new HashMap<Integer, STFSupportType>();

  static {
    for (STFSupportType value : STFSupportType.values()) {
      intToSTFSupportTypeMap.put(value.value_, value);
    }
  }

  /**
   * Example: 3 gives STF_SUPPORT_WRITER_GET_SCHEMA, and an unlisted code gives null.
   */
  public static STFSupportType valueOf(int value) {
    return intToSTFSupportTypeMap.get(value);
  }

  private STFSupportType (int value) {
    this.value_ = value;
  }
}
