/*
 * Wraps a Blob and writes its whole content as a backslash-x prefix followed by the hex digits of
 * its bytes.
 */
package org.postgresql.jdbc;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * A blob value, written in bytea's hex form.
 */
class BlobDatum extends SQLDatum {
  private final Blob value;

  BlobDatum(Blob value) {
    this.value = value;
  }

  @Override
  Blob toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() throws SQLException {
    if (value == null) {
      return null;
    }
    // Reads from position 1, which is JDBC's first byte, for the full length cast to int.
    return "\\x" + ByteaHex.bytesArrayToHexString(value.getBytes(1L, (int) value.length()));
  }
}
