/*
 * Holds a fixed, read-only table of TypeMetadata for the builtin types, keyed by oid and built
 * once when the class is loaded. The static initializer walks three parallel arrays of oids, names
 * and categories by index. Every entry is a base type ("b") in schema pg_catalog with schema oid
 * 11, package oid 0, a null package name, ',' as delimiter and an internal name equal to its type
 * name. The map is not changed after the initializer ends, and getCachedTypeMetadata only reads
 * it.
 */
package org.postgresql.jdbc;

import java.util.HashMap;

import org.postgresql.core.Oid;

/**
 * Cache for metadata of builtin types.
 */
class BuiltinTypeMetadataCache {
  /**
   * Assigned once, at the end of the static initializer, from the fully filled local map.
   */
  private static final HashMap<Integer, TypeMetadata> CACHE_MAP;

  private static final String TYPE_TYPE_BASE = "b";
  private static final String TYPE_CATEGORY_NUMERIC = "N";
  private static final String TYPE_CATEGORY_BOOLEAN = "B";
  private static final String TYPE_CATEGORY_STRING = "S";
  private static final String TYPE_CATEGORY_DATETIME = "D";
  private static final String TYPE_CATEGORY_USER = "U";

  private static final String BUILTIN_TYPE_SCHEMA_NAME = "pg_catalog";
  private static final int BUILTIN_TYPE_SCHEMA_OID = 11;

  static {
    // oids, names and categories are matched by index
    int[] typeOidArray = {
        Oid.INT2, Oid.INT4, Oid.INT8, Oid.OID,
        Oid.FLOAT4, Oid.FLOAT8, Oid.NUMERIC,
        Oid.BOOL,
        Oid.BPCHAR, Oid.VARCHAR, 3969, Oid.NAME, Oid.TEXT, Oid.CHAR,
        Oid.DATE, Oid.TIMESTAMP, Oid.TIMESTAMPTZ, Oid.TIME, Oid.TIMETZ,
        90, 88,
        Oid.BYTEA
    };
    String[] typeNameArray = {
        "int2", "int4", "int8", "oid",
        "float4", "float8", "numeric",
        "bool",
        "bpchar", "varchar", "nvarchar2", "name", "text", "char",
        "date", "timestamp", "timestamptz", "time", "timetz",
        "clob", "blob",
        "bytea"
    };
    // The category for each index; the entry at oid 90 ("clob") is a string type, while the one at
    // oid 88 ("blob") and bytea are placed in the user category.
    String[] typeCategoryArray = {
        TYPE_CATEGORY_NUMERIC, TYPE_CATEGORY_NUMERIC, TYPE_CATEGORY_NUMERIC, TYPE_CATEGORY_NUMERIC,
        TYPE_CATEGORY_NUMERIC, TYPE_CATEGORY_NUMERIC, TYPE_CATEGORY_NUMERIC,
        TYPE_CATEGORY_BOOLEAN,
        TYPE_CATEGORY_STRING, TYPE_CATEGORY_STRING, TYPE_CATEGORY_STRING, TYPE_CATEGORY_STRING, TYPE_CATEGORY_STRING, TYPE_CATEGORY_STRING,
        TYPE_CATEGORY_DATETIME, TYPE_CATEGORY_DATETIME, TYPE_CATEGORY_DATETIME, TYPE_CATEGORY_DATETIME, TYPE_CATEGORY_DATETIME,
        TYPE_CATEGORY_STRING, TYPE_CATEGORY_USER,
        TYPE_CATEGORY_USER
    };

    HashMap<Integer, TypeMetadata> oidToTypeMetadata = new HashMap<>();

    // The three arrays must have the same length and order; a shorter names or categories array
    // throws ArrayIndexOutOfBoundsException during class loading, which leaves the class unusable.
    for (int i = 0; i < typeOidArray.length; ++i) {
      int typeOid = typeOidArray[i];
      String typeName = typeNameArray[i];
      String typeCategory = typeCategoryArray[i];

      TypeMetadata typeMetadata = TypeMetadata.builder()
          .typeOid(typeOid)
          .typeType(TYPE_TYPE_BASE)
          .typeCategory(typeCategory)
          .packageOid(0)
          .schemaName(BUILTIN_TYPE_SCHEMA_NAME)
          .typeName(typeName)
          .schemaOid(BUILTIN_TYPE_SCHEMA_OID)
          .typeDelim(',')
          .internalTypeName(typeName)
          .packageName(null)
          .buildBuiltinMetadata();

      // A repeated oid in the array would silently replace the earlier entry.
      oidToTypeMetadata.put(typeOid, typeMetadata);
    }

    CACHE_MAP = oidToTypeMetadata;
  }

  private BuiltinTypeMetadataCache() {

  }

  static TypeMetadata getCachedTypeMetadata(int typeOid) {
    // Returns null for any oid not in the table, such as a user-defined type's oid.
    return CACHE_MAP.get(typeOid);
  }
}
