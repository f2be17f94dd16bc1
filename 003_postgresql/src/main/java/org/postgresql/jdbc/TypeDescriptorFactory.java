package org.postgresql.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

/**
 * Creates type descriptors of one kind of types, from metadata or from a catalog query.
 */
interface TypeDescriptorFactory {
  /**
   * Names the kind of types this factory serves, for log lines.
   */
  String getTag();

  AbstractTypeDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException;

  /**
   * The catalog query by type name; its parameters are the schema name (when given) and the type
   * name, in that order.
   */
  String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) throws SQLException;

  AbstractTypeDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs) throws SQLException;

  /**
   * The catalog query by type oid; its one parameter is the oid.
   */
  String getMetaDataSQLByTypeOid(BaseConnection conn) throws SQLException;

  AbstractTypeDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs) throws SQLException;
}
