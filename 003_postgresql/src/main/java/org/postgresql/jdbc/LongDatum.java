/*
 * Holds an int8 value and writes it in decimal. A null value writes SQL NULL.
 */
package org.postgresql.jdbc;

class LongDatum extends SQLDatum {
  private final Long value;

  LongDatum(Long value) {
    this.value = value;
  }

  @Override
  Long toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : value.toString();
  }
}
