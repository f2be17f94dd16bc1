/*
 * Holds a timestamp value together with the connection whose TimestampUtils formats it when the
 * value is written. A flag chooses whether the zone offset is included.
 */
package org.postgresql.jdbc;

import java.sql.Timestamp;

import org.postgresql.core.BaseConnection;

/**
 * A timestamp value, written with the zone offset for timestamptz.
 */
final class TimestampDatum extends SQLDatum {
  private final Timestamp value;
  /**
   * Formatting uses this connection's TimestampUtils, so the connection's settings apply at write
   * time.
   */
  private final BaseConnection conn;
  private final boolean withTimeZone;

  TimestampDatum(Timestamp value, BaseConnection conn, boolean withTimeZone) {
    this.value = value;
    this.conn = conn;
    this.withTimeZone = withTimeZone;
  }

  @Override
  Timestamp toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    // A null value writes SQL NULL without using the connection.
    return value == null ? null : conn.getTimestampUtils().toString(null, value, withTimeZone);
  }
}
