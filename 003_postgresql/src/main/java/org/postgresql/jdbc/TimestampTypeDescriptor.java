/*
 * Describes the timestamp type, converting user objects and server text into TimestampDatum
 * through the connection's TimestampUtils. The subclass TimestampTZTypeDescriptor overrides
 * withTimeZone, so its values are written with the offset.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.postgresql.core.BaseConnection;

class TimestampTypeDescriptor extends BuiltinTypeDescriptor {

  TimestampTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  /**
   * True for the type with time zone.
   */
  boolean withTimeZone() {
    return false;
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Timestamp.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // The connection is passed so that strings parse too. LocalDateTime, OffsetDateTime, Instant
    // and any java.util.Date also convert.
    Timestamp value = ObjectConverter.doConvert(in, Timestamp.class, getConn());
    return new TimestampDatum(value, getConn(), withTimeZone());
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // The flag from withTimeZone is fixed into each datum when it is created, so the datum knows
    // how to write itself.
    return new TimestampDatum(getConn().getTimestampUtils().toTimestamp(null, s), getConn(), withTimeZone());
  }
}
