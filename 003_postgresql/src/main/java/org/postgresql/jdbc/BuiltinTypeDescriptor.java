/*
 * Maps the fixed oid of a builtin type to its java.sql.Types code. Subclasses add the Java class
 * and the two conversions.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Types;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.Oid;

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
    // Oids that share a JDBC code fall through to one return: INT8 and OID both give BIGINT, and
    // BPCHAR and CHAR both give CHAR.
    switch (getTypeOid()) {
      case Oid.INT2: return Types.SMALLINT;
      case Oid.INT4: return Types.INTEGER;
      case Oid.INT8:
      case Oid.OID: return Types.BIGINT;
      case Oid.FLOAT4: return Types.REAL;
      case Oid.FLOAT8: return Types.DOUBLE;
      case Oid.NUMERIC: return Types.NUMERIC;
      case Oid.BOOL: return Types.BOOLEAN;
      case Oid.BPCHAR:
      case Oid.CHAR: return Types.CHAR;
      case Oid.DATE: return Types.DATE;
      case Oid.TIMESTAMP: return Types.TIMESTAMP;
      case Oid.TIMESTAMPTZ: return Types.TIMESTAMP_WITH_TIMEZONE;
      case Oid.TIME: return Types.TIME;
      case Oid.TIMETZ: return Types.TIME_WITH_TIMEZONE;
      // The literal oids 90 and 88 report CLOB and BLOB.
      case 90: return Types.CLOB;
      case 88: return Types.BLOB;
      case Oid.BYTEA: return Types.BINARY;
      // Any oid not listed above reports VARCHAR.
      default: return Types.VARCHAR;
    }
  }
}
