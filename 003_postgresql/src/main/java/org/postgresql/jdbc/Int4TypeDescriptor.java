/*
 * Describes the int4 type, holding its values as Integer in IntDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class Int4TypeDescriptor extends BuiltinTypeDescriptor {

  Int4TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Integer.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Conversion is exact: a Long 3000000000 or the string 2.5 fails with
    // NUMERIC_VALUE_OUT_OF_RANGE.
    Integer value = ObjectConverter.doConvert(in, Integer.class);
    return new IntDatum(value);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Surrounding spaces are trimmed. Unparsable or out-of-range text throws an unchecked
    // NumberFormatException.
    return new IntDatum(Integer.valueOf(s.trim()));
  }
}
