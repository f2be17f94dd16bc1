/*
 * Holds a java.sql.Date along with the connection whose TimestampUtils formats it as text; a null
 * date serializes to null.
 */
package org.postgresql.jdbc;

import java.sql.Date;

import org.postgresql.core.BaseConnection;

final class DateDatum extends SQLDatum {
  private final Date value;
  private final BaseConnection conn;

  DateDatum(Date value, BaseConnection conn) {
    this.value = value;
    this.conn = conn;
  }

  @Override
  Date toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    // Formatting goes through the connection's TimestampUtils, which is why the connection is kept
    // with the value.
    return value == null ? null : conn.getTimestampUtils().toString(null, value, true);
  }

}
