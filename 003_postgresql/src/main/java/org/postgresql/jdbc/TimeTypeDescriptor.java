/*
 * Describes the time type, converting user objects and server text into TimeDatum through the
 * connection's TimestampUtils. The subclass TimeTZTypeDescriptor overrides withTimeZone, so its
 * values are written with the offset.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Time;

import org.postgresql.core.BaseConnection;

class TimeTypeDescriptor extends BuiltinTypeDescriptor {

  TimeTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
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
    return Time.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // The connection is passed so that strings parse too. LocalTime and any java.util.Date also
    // convert.
    Time value = ObjectConverter.doConvert(in, Time.class, getConn());
    return new TimeDatum(value, getConn(), withTimeZone());
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // The flag from withTimeZone is fixed into each datum when it is created, so the datum knows
    // how to write itself.
    return new TimeDatum(getConn().getTimestampUtils().toTime(null, s), getConn(), withTimeZone());
  }
}
