/*
 * Holds a Double for float8 values; a null value serializes to null.
 */
package org.postgresql.jdbc;

class DoubleDatum extends SQLDatum {
  private final Double value;

  DoubleDatum(Double value) {
    this.value = value;
  }

  @Override
  Double toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    // Uses Double.toString, so NaN and infinities come out as "NaN", "Infinity" and "-Infinity".
    return value == null ? null : value.toString();
  }
}
