/*
 * Describes a builtin type whose values are Java strings, holding them in StringDatum.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class StringTypeDescriptor extends BuiltinTypeDescriptor {

  StringTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return String.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // Only strings, characters and numbers convert, so 'a' gives "a" and 42 gives "42". Other
    // objects fail with INVALID_PARAMETER_TYPE.
    String value = ObjectConverter.doConvert(in, String.class);
    return new StringDatum(value);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // Server text is kept exactly as it is, without trimming.
    return new StringDatum(s);
  }
}
