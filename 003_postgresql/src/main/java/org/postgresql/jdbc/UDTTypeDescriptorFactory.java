/*
 * Turns one pg_type row joined with pg_namespace into a type descriptor. The create methods read a
 * result set laid out as TYPE_COLUMNS and use only its first row. An oid found in the builtin
 * cache goes to the builtin factory; otherwise the row becomes TypeMetadata and its kind picks the
 * descriptor. Base, element and attribute types are resolved by oid through
 * AbstractTypeDescriptor.getDescriptor.
 */
package org.postgresql.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.Driver;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Descriptors of the types found in the catalog: arrays, composite types, and domains (which
 * stand for their base type); builtin types found there go to the builtin factory.
 */
final class UDTTypeDescriptorFactory implements TypeDescriptorFactory {
  static final TypeDescriptorFactory INSTANCE = new UDTTypeDescriptorFactory();

  /**
   * createFromRow reads these ten columns by position, 1 to 10, so any reordering here must be
   * matched there.
   */
  private static final String TYPE_COLUMNS = "select t.oid, t.typtype, t.typcategory, n.nspname, "
      + "t.typname, n.oid, t.typdelim, t.typelem, t.typrelid, t.typbasetype "
      + "from pg_catalog.pg_type t join pg_catalog.pg_namespace n on n.oid = t.typnamespace ";

  /**
   * attnum > 0 leaves out system columns and attisdropped leaves out dropped ones; ordering by
   * attnum keeps the composite's declared field order.
   */
  private static final String ATTRIBUTES_SQL = "select attname, atttypid from pg_catalog.pg_attribute "
      + "where attrelid = ? and attnum > 0 and not attisdropped order by attnum";

  private UDTTypeDescriptorFactory() {
  }

  @Override
  public String getTag() {
    return "UDT";
  }

  @Override
  public String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) throws SQLException {
    if (packageName != null) {
      throw Driver.notImplemented(this.getClass(), "getMetaDataSQLBySQLName with a package name");
    }
    // Without a schema, to_regtype resolves the name through the search path and gives NULL for an
    // unknown name, so no row matches. With a schema, the statement takes two parameters: schema,
    // then type name.
    return schemaName == null
        ? TYPE_COLUMNS + "where t.oid = pg_catalog.to_regtype(?)"
        : TYPE_COLUMNS + "where n.nspname = ? and t.typname = ?";
  }

  @Override
  public String getMetaDataSQLByTypeOid(BaseConnection conn) {
    return TYPE_COLUMNS + "where t.oid = ?";
  }

  @Override
  public AbstractTypeDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs) throws SQLException {
    return createFromRow(conn, typeName, rs);
  }

  @Override
  public AbstractTypeDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs) throws SQLException {
    return createFromRow(conn, "oid " + typeOid, rs);
  }

  private AbstractTypeDescriptor createFromRow(BaseConnection conn, String what, ResultSet rs) throws SQLException {
    if (!rs.next()) {
      throw new PSQLException("The type " + what + " does not exist.", PSQLState.UNDEFINED_OBJECT);
    }
    // pg_type oids are unsigned 32-bit values; the cast keeps the low 32 bits, so 3000000000
    // becomes -1294967296.
    int typeOid = (int) rs.getLong(1);
    TypeMetadata builtin = BuiltinTypeMetadataCache.getCachedTypeMetadata(typeOid);
    if (builtin != null) {
      return BuiltinTypeDescriptorFactory.INSTANCE.createTypeDescByMetadata(conn, builtin);
    }
    // A null or empty typdelim falls back to a comma.
    String delim = rs.getString(7);
    TypeMetadata typeMetadata = TypeMetadata.builder()
        .typeOid(typeOid)
        .typeType(rs.getString(2))
        .typeCategory(rs.getString(3))
        .schemaName(rs.getString(4))
        .typeName(rs.getString(5))
        .schemaOid((int) rs.getLong(6))
        .typeDelim(delim == null || delim.isEmpty() ? ',' : delim.charAt(0))
        .internalTypeName(rs.getString(5))
        .build();
    // Zero means no element, relation or base type; getLong also gives 0 for a SQL NULL.
    int elemOid = (int) rs.getLong(8);
    int relOid = (int) rs.getLong(9);
    int baseOid = (int) rs.getLong(10);
    return createTypeDesc(conn, typeMetadata, elemOid, relOid, baseOid);
  }

  private AbstractTypeDescriptor createTypeDesc(BaseConnection conn, TypeMetadata typeMetadata, int elemOid,
      int relOid, int baseOid) throws SQLException {
    // Checked first: a domain yields the descriptor of its base type, and the domain's own
    // metadata is dropped.
    if ("d".equals(typeMetadata.getTypeType())) {
      return AbstractTypeDescriptor.getDescriptor(conn, baseOid);
    }
    // Category A with a nonzero element is an array; its element descriptor is resolved first and
    // then wrapped.
    if ("A".equals(typeMetadata.getTypeCategory()) && elemOid != 0) {
      return new ArrayDescriptor(conn, typeMetadata, AbstractTypeDescriptor.getDescriptor(conn, elemOid));
    }
    if ("c".equals(typeMetadata.getTypeType())) {
      return new StructDescriptor(conn, typeMetadata, readAttributes(conn, relOid));
    }
    // Any other kind ends here, e.g. an enum, a range, or a base type missing from the builtin
    // cache.
    throw new PSQLException("Unsupported type " + typeMetadata.getSQLTypeName().getSQLTypeName()
        + " with oid " + typeMetadata.getTypeOid() + ".", PSQLState.INVALID_PARAMETER_VALUE);
  }

  private AttributeDescriptor[] readAttributes(BaseConnection conn, int relOid) throws SQLException {
    List<String> names = new ArrayList<>();
    List<Integer> typeOids = new ArrayList<>();
    // Names and oids are collected first and resolved only after the statement and result set are
    // closed. An empty result gives an empty array.
    try (PreparedStatement ps = conn.prepareStatement(ATTRIBUTES_SQL)) {
      ps.setInt(1, relOid);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          names.add(rs.getString(1));
          typeOids.add((int) rs.getLong(2));
        }
      }
    }
    AttributeDescriptor[] attributes = new AttributeDescriptor[names.size()];
    for (int i = 0; i < attributes.length; i++) {
      attributes[i] = new AttributeDescriptor(names.get(i), AbstractTypeDescriptor.getDescriptor(conn, typeOids.get(i)));
    }
    return attributes;
  }

  @Override
  public AbstractTypeDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
    // Only the oid of the metadata is used; everything else is looked up again through
    // getDescriptor.
    return AbstractTypeDescriptor.getDescriptor(conn, typeMetadata.getTypeOid());
  }
}
