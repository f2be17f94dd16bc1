package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

/**
 * The time type with time zone: as TimeTypeDescriptor, written with the zone offset.
 */
class TimeTZTypeDescriptor extends TimeTypeDescriptor {

  TimeTZTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  boolean withTimeZone() {
    return true;
  }
}
