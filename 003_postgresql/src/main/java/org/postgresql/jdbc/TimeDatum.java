/*
 * Holds a time value together with the connection whose TimestampUtils formats it when the value
 * is written. A flag chooses whether the zone offset is included.
 */
package org.postgresql.jdbc;

import java.sql.Time;

import org.postgresql.core.BaseConnection;

/**
 * A time value, written with the zone offset for timetz.
 */
final class TimeDatum extends SQLDatum {
  private final Time value;
  /**
   * Formatting uses this connection's TimestampUtils, so the connection's settings apply at write
   * time.
   */
  private final BaseConnection conn;
  private final boolean withTimeZone;

  TimeDatum(Time value, BaseConnection conn, boolean withTimeZone) {
    this.value = value;
    this.conn = conn;
    this.withTimeZone = withTimeZone;
  }

  @Override
  Time toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    // A null value writes SQL NULL without using the connection.
    return value == null ? null : conn.getTimestampUtils().toString(null, value, withTimeZone);
  }
}
