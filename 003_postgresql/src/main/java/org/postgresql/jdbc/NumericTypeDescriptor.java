/*
 * Describes the numeric type, holding its values as BigDecimal in BigDecimalDatum.
 */
package org.postgresql.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.postgresql.core.BaseConnection;

class NumericTypeDescriptor extends BuiltinTypeDescriptor {

  NumericTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
    super(connection, typeMetadata);
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return BigDecimal.class;
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // A Number converts by parsing its toString, so Double 0.1 gives exactly 0.1 rather than its
    // binary expansion.
    BigDecimal value = ObjectConverter.doConvert(in, BigDecimal.class);
    return new BigDecimalDatum(value);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    // The trimmed text must be a decimal that BigDecimal accepts, with or without an exponent.
    // Otherwise NumberFormatException is thrown.
    return new BigDecimalDatum(new BigDecimal(s.trim()));
  }
}
