/*
 * Maps float4 to Float, converting Java objects through ObjectConverter and server text through
 * Float.valueOf, and wraps the results in FloatDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class Float4TypeDescriptor extends BuiltinTypeDescriptor {

  Float4TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Float.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    Float f = ObjectConverter.doConvert(in, Float.class);
    return new FloatDatum(f);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) {
    // Float.valueOf accepts forms such as "1.5", "NaN" and "Infinity", and throws
    // NumberFormatException for text it cannot parse.
    return new FloatDatum(Float.valueOf(s));
  }
}
