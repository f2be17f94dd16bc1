package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Types;

import org.postgresql.core.BaseConnection;

/**
 * Base of the descriptors of builtin types, whose oids are fixed.
 *
 * @see BuiltinTypeDescriptorFactory
 */
abstract class BuiltinTypeDescriptor extends AbstractTypeDescriptor {

  BuiltinTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  public int getSQLType() {
    switch (getTypeOid()) {
      case 21: return Types.SMALLINT;
      case 23: return Types.INTEGER;
      case 20:
      case 26: return Types.BIGINT;
      case 700: return Types.REAL;
      case 701: return Types.DOUBLE;
      case 1700: return Types.NUMERIC;
      case 16: return Types.BOOLEAN;
      case 1042:
      case 18: return Types.CHAR;
      case 1082: return Types.DATE;
      case 1114: return Types.TIMESTAMP;
      case 1184: return Types.TIMESTAMP_WITH_TIMEZONE;
      case 1083: return Types.TIME;
      case 1266: return Types.TIME_WITH_TIMEZONE;
      case 90: return Types.CLOB;
      case 88: return Types.BLOB;
      case 17: return Types.BINARY;
      default: return Types.VARCHAR;
    }
  }
}
