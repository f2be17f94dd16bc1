/*
 * Maps a PostgreSQL builtin type to the descriptor class that converts its values, choosing by the
 * oid held in an already-built TypeMetadata. Callers use the shared INSTANCE and call
 * createTypeDescByMetadata, which builds a new descriptor from the connection and that metadata on
 * every call. The switch covers the same 22 oids that BuiltinTypeMetadataCache fills, so adding a
 * builtin type means changing both tables. Any other oid is logged and rejected with
 * INVALID_PARAMETER_VALUE. All four methods that would look a type up by SQL query throw
 * not-implemented, so these descriptors can only come from metadata the caller already holds.
 */
package org.postgresql.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.Driver;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.Oid;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Implementation of TypeDescriptorFactory for builtin types, which are included in PostgreSQL core
 * codes. Builtin types have constant oids, and their descriptors are chosen by oid.
 *
 * @see BuiltinTypeDescriptor
 */
class BuiltinTypeDescriptorFactory implements TypeDescriptorFactory {
  /**
   * Log output from this factory appears under the TypeDescriptorFactory interface name, not under
   * this class.
   */
  private static final Log LOGGER = Logger.getLogger(TypeDescriptorFactory.class.getName());

  /**
   * The one shared instance; the private constructor below keeps other code from making more.
   */
  static final TypeDescriptorFactory INSTANCE = new BuiltinTypeDescriptorFactory();

  private BuiltinTypeDescriptorFactory() {

  }

  @Override
  public String getTag() {
    // The tag is the simple class name of TypeDescriptor, "TypeDescriptor", and not this factory's
    // own name.
    return TypeDescriptor.class.getSimpleName();
  }

  @Override
  public AbstractTypeDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
    final int typeOid = typeMetadata.getTypeOid();
    switch (typeOid) {
      case Oid.INT2:
        return new Int2TypeDescriptor(conn, typeMetadata);
      case Oid.INT4:
        return new Int4TypeDescriptor(conn, typeMetadata);
      case Oid.INT8:
        return new Int8TypeDescriptor(conn, typeMetadata);
      // oid values reuse the int8 descriptor, so they get the same Java mapping as int8.
      case Oid.OID:
        return new Int8TypeDescriptor(conn, typeMetadata);
      case Oid.FLOAT4:
        return new Float4TypeDescriptor(conn, typeMetadata);
      case Oid.FLOAT8:
        return new Float8TypeDescriptor(conn, typeMetadata);
      case Oid.NUMERIC:
        return new NumericTypeDescriptor(conn, typeMetadata);
      case Oid.BOOL:
        return new BoolTypeDescriptor(conn, typeMetadata);
      // Six string-like oids, including the literal 3969, all share StringTypeDescriptor.
      case Oid.BPCHAR:
        return new StringTypeDescriptor(conn, typeMetadata);
      case Oid.VARCHAR:
        return new StringTypeDescriptor(conn, typeMetadata);
      case 3969: // nvarchar2
        return new StringTypeDescriptor(conn, typeMetadata);
      case Oid.NAME:
        return new StringTypeDescriptor(conn, typeMetadata);
      case Oid.TEXT:
        return new StringTypeDescriptor(conn, typeMetadata);
      case Oid.CHAR:
        return new StringTypeDescriptor(conn, typeMetadata);
      case Oid.DATE:
        return new DateTypeDescriptor(conn, typeMetadata);
      case Oid.TIMESTAMP:
        return new TimestampTypeDescriptor(conn, typeMetadata);
      case Oid.TIMESTAMPTZ:
        return new TimestampTZTypeDescriptor(conn, typeMetadata);
      case Oid.TIME:
        return new TimeTypeDescriptor(conn, typeMetadata);
      case Oid.TIMETZ:
        return new TimeTZTypeDescriptor(conn, typeMetadata);
      case 90: // clob
        return new ClobTypeDescriptor(conn, typeMetadata);
      case 88: // blob
        return new BlobTypeDescriptor(conn, typeMetadata);
      case Oid.BYTEA:
        return new ByteaTypeDescriptor(conn, typeMetadata);
      default:
        // For example, an oid 9999 whose SQL type name is foo gives "Unsupported type foo with oid
        // 9999."
        String errMsg = "Unsupported type "
            + typeMetadata.getSQLTypeName().getSQLTypeName()
            + " with oid " + typeOid + ".";
        LOGGER.error(errMsg);
        throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
    }
  }

  @Override
  public String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) throws SQLException {
    // This and the three methods below throw whenever they are called, so a builtin descriptor is
    // never built from a metadata query result.
    throw Driver.notImplemented(this.getClass(), "getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName)");
  }

  @Override
  public AbstractTypeDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs) throws SQLException {
    throw Driver.notImplemented(this.getClass(), "createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs)");
  }

  @Override
  public String getMetaDataSQLByTypeOid(BaseConnection conn) throws SQLException {
    throw Driver.notImplemented(this.getClass(), "getMetaDataSQLByTypeOid(BaseConnection conn)");
  }

  @Override
  public AbstractTypeDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs) throws SQLException {
    throw Driver.notImplemented(this.getClass(), "createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs)");
  }
}
