/*
 * Describes the int8 type, holding its values as Long in LongDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class Int8TypeDescriptor extends BuiltinTypeDescriptor {

  Int8TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Long.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Conversion is exact: a BigDecimal 1.5 or the string 1e20 fails with
    // NUMERIC_VALUE_OUT_OF_RANGE.
    Long value = ObjectConverter.doConvert(in, Long.class);
    return new LongDatum(value);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Surrounding spaces are trimmed. Unparsable or out-of-range text throws an unchecked
    // NumberFormatException.
    return new LongDatum(Long.valueOf(s.trim()));
  }
}
