/*
 * Holds an int4 value and writes it in decimal. A null value writes SQL NULL.
 */
package org.postgresql.jdbc;

class IntDatum extends SQLDatum {
  private final Integer value;

  IntDatum(Integer value) {
    this.value = value;
  }

  @Override
  Integer toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    return value == null ? null : value.toString();
  }
}
