/*
 * Describes the bool type, with Boolean as its Java class and BoolDatum as its datum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class BoolTypeDescriptor extends BuiltinTypeDescriptor {

  BoolTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Boolean.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Strings true, t, false or f in any case and with spaces around them convert. A number such
    // as 1 fails with INVALID_PARAMETER_TYPE.
    Boolean value = ObjectConverter.doConvert(in, Boolean.class);
    return new BoolDatum(value);
  }

  /**
   * The server writes booleans as t and f.
   */
  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Only an exact t, or true in any case, gives true. Every other text, null included, gives
    // false.
    return new BoolDatum("t".equals(s) || "true".equalsIgnoreCase(s));
  }
}
