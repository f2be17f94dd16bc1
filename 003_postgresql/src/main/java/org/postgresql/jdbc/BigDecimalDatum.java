/*
 * Holds a numeric value and writes it with toPlainString, so a value of 1E+3 is sent as 1000 and
 * never in exponent form.
 */
package org.postgresql.jdbc;

import java.math.BigDecimal;

class BigDecimalDatum extends SQLDatum {
  private final BigDecimal value;

  BigDecimalDatum(BigDecimal value) {
    this.value = value;
  }

  @Override
  BigDecimal toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : value.toPlainString();
  }
}
