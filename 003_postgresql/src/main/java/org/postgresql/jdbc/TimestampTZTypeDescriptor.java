package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

/**
 * The timestamp type with time zone: as TimestampTypeDescriptor, written with the zone offset.
 */
class TimestampTZTypeDescriptor extends TimestampTypeDescriptor {

  TimestampTZTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  boolean withTimeZone() {
    return true;
  }
}
