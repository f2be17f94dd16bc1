/*
 * Holds a Float for float4 values; a null value serializes to null.
 */
package org.postgresql.jdbc;

class FloatDatum extends SQLDatum {
  private final Float value;

  FloatDatum(Float value) {
    this.value = value;
  }

  @Override
  Float toJavaObj() {
    return value;
  }

  @Override
  String serializeDatumToString() {
    // Float.toString gives the shortest decimal that maps back to the same float, for example
    // "0.1".
    return value == null ? null : value.toString();
  }
}
