package org.postgresql.jdbc;

import java.sql.SQLException;

/**
 * This class corresponds to the SQLType of bytea. It encapsulates the operations
 * of the byte array.
 *
 * @see ByteaTypeDescriptor
 */
class ByteaDatum extends SQLDatum {
  private final byte[] value;

  ByteaDatum(byte[] value) {
    this.value = value;
  }

  @Override
  byte[] toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() throws SQLException {
    if (value == null || value.length <= 0) {
      return null;
    }

    // "\\x" marks hex input for bytea, so two bytes become "\x" followed by four hex digits.
    return "\\x" + ByteaHex.bytesArrayToHexString(value);
  }

}
