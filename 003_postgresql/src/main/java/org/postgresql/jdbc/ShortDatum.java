/*
 * Holds an int2 value and writes it in decimal. A null value writes SQL NULL.
 */
package org.postgresql.jdbc;

class ShortDatum extends SQLDatum {
  private final Short value;

  ShortDatum(Short value) {
    this.value = value;
  }

  @Override
  Short toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : value.toString();
  }
}
