/*
 * Maps float8 to Double, converting Java objects through ObjectConverter and server text through
 * Double.valueOf, and wraps the results in DoubleDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class Float8TypeDescriptor extends BuiltinTypeDescriptor {

  Float8TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Double.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    Double d = ObjectConverter.doConvert(in, Double.class);
    return new DoubleDatum(d);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) {
    // Double.valueOf accepts forms such as "1.5", "NaN" and "-Infinity", and throws
    // NumberFormatException for text it cannot parse.
    return new DoubleDatum(Double.valueOf(s));
  }
}
