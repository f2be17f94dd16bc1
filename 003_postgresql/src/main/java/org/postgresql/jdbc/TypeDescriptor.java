package org.postgresql.jdbc;

/**
 * Describes an SQL type of a connection: its name, oid and java.sql.Types code.
 */
public interface TypeDescriptor {
  /**
   * The qualified name, e.g. "pg_catalog.int4" or "public.address".
   */
  String getSQLTypeName();

  int getTypeOid();

  /**
   * The java.sql.Types code of the type.
   */
  int getSQLType();
}
