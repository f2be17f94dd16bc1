package org.postgresql.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Base of the type descriptors: a type of one connection, with the conversions between Java
 * objects, datums and the server's text form.
 */
abstract class AbstractTypeDescriptor implements TypeDescriptor {
  private final BaseConnection conn;
  private final TypeMetadata typeMetadata;

  AbstractTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
    if (conn == null || typeMetadata == null) {
      throw new PSQLException("A type descriptor needs a connection and type metadata.",
          PSQLState.INVALID_PARAMETER_VALUE);
    }
    this.conn = conn;
    this.typeMetadata = typeMetadata;
  }

  BaseConnection getConn() {
    return conn;
  }

  TypeMetadata getTypeMetadata() {
    return typeMetadata;
  }

  @Override
  public String getSQLTypeName() {
    return typeMetadata.getSQLTypeName().getSQLTypeName();
  }

  @Override
  public int getTypeOid() {
    return typeMetadata.getTypeOid();
  }

  /**
   * The delimiter between elements of arrays of this type.
   */
  char getTypeDelim() {
    return typeMetadata.getTypeDelim();
  }

  String errorStringInfo() {
    return "[" + getSQLTypeName() + ", oid " + getTypeOid() + "]";
  }

  /**
   * The Java class of this type's values.
   */
  abstract Class<?> getJavaObjAbstractClass();

  /**
   * Converts a Java object to a datum of this type; an object of another type fails.
   */
  abstract SQLDatum toDatum(Object in) throws SQLException;

  abstract SQLDatum deserializeStringToDatum(String s) throws SQLException;

  /**
   * The descriptor of a type by name as the search path resolves it, e.g. "address" or
   * "public.address[]".
   */
  static AbstractTypeDescriptor getDescriptor(BaseConnection conn, String typeName) throws SQLException {
    TypeDescriptorFactory factory = UDTTypeDescriptorFactory.INSTANCE;
    try (PreparedStatement ps = conn.prepareStatement(factory.getMetaDataSQLBySQLName(conn, null, null))) {
      ps.setString(1, typeName);
      try (ResultSet rs = ps.executeQuery()) {
        return factory.createDescriptorByNameMetadataQuery(conn, typeName, rs);
      }
    }
  }

  /**
   * The descriptor of a type by oid; builtin types need no catalog query.
   */
  static AbstractTypeDescriptor getDescriptor(BaseConnection conn, int typeOid) throws SQLException {
    TypeMetadata builtin = BuiltinTypeMetadataCache.getCachedTypeMetadata(typeOid);
    if (builtin != null) {
      return BuiltinTypeDescriptorFactory.INSTANCE.createTypeDescByMetadata(conn, builtin);
    }
    TypeDescriptorFactory factory = UDTTypeDescriptorFactory.INSTANCE;
    try (PreparedStatement ps = conn.prepareStatement(factory.getMetaDataSQLByTypeOid(conn))) {
      ps.setInt(1, typeOid);
      try (ResultSet rs = ps.executeQuery()) {
        return factory.createDescriptorByOidMetadataQuery(conn, typeOid, rs);
      }
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + errorStringInfo();
  }
}
