/*
 * Describes the int2 type, holding its values as Short in ShortDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class Int2TypeDescriptor extends BuiltinTypeDescriptor {

  Int2TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return Short.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Conversion is exact. An Integer 5 or the string " 5 " gives 5, while 70000 or 1.5 fails with
    // NUMERIC_VALUE_OUT_OF_RANGE.
    Short value = ObjectConverter.doConvert(in, Short.class);
    return new ShortDatum(value);
  }

  /**
   * Unparsable text throws an unchecked NumberFormatException, as for the float types.
   */
  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Trimming lets padded element text through. Out-of-range text such as 40000 also throws.
    return new ShortDatum(Short.valueOf(s.trim()));
  }
}
