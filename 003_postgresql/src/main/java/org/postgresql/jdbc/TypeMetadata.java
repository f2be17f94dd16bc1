/*
 * Holds the catalog facts of one type as an immutable value. A Builder collects the fields through
 * chained setters. The private constructor copies them and derives the qualified SQLTypeName once,
 * so the getters and toString only read. Because the built object holds its own copy, the builder
 * can be changed and built again without affecting it.
 */
package org.postgresql.jdbc;

/**
 * Catalog facts of a type (pg_type and pg_namespace) that descriptors are built from.
 */
final class TypeMetadata {
  private final int typeOid;
  private final String typeType;
  private final String typeCategory;
  private final int packageOid;
  private final String schemaName;
  private final String typeName;
  private final int schemaOid;
  private final char typeDelim;
  private final String internalTypeName;
  private final String packageName;
  /**
   * Derived in the constructor from schemaName, packageName and typeName; the builder has no
   * setter for it.
   */
  private final SQLTypeName sqlTypeName;

  private TypeMetadata(Builder builder) {
    this.typeOid = builder.typeOid;
    this.typeType = builder.typeType;
    this.typeCategory = builder.typeCategory;
    this.packageOid = builder.packageOid;
    this.schemaName = builder.schemaName;
    this.typeName = builder.typeName;
    this.schemaOid = builder.schemaOid;
    this.typeDelim = builder.typeDelim;
    this.internalTypeName = builder.internalTypeName;
    this.packageName = builder.packageName;
    // Must follow the field assignments above, because these unqualified names read the fields,
    // which are still null before them. Example: schema "public", no package, type "point" gives
    // "public.point".
    this.sqlTypeName = new SQLTypeName(schemaName, packageName, typeName);
  }

  static Builder builder() {
    return new Builder();
  }

  int getTypeOid() {
    return typeOid;
  }

  String getTypeType() {
    return typeType;
  }

  String getTypeCategory() {
    return typeCategory;
  }

  int getPackageOid() {
    return packageOid;
  }

  String getSchemaName() {
    return schemaName;
  }

  String getTypeName() {
    return typeName;
  }

  int getSchemaOid() {
    return schemaOid;
  }

  char getTypeDelim() {
    return typeDelim;
  }

  String getInternalTypeName() {
    return internalTypeName;
  }

  String getPackageName() {
    return packageName;
  }

  SQLTypeName getSQLTypeName() {
    return sqlTypeName;
  }

  @Override
  public String toString() {
    // Shows the qualified name rather than the bare typeName, e.g. TypeMetadata{public.point,
    // oid=..., type=b, category=G}.
    return "TypeMetadata{" + sqlTypeName.getSQLTypeName() + ", oid=" + typeOid + ", type=" + typeType
        + ", category=" + typeCategory + '}';
  }

  /**
   * The qualified name of a type: schema, package when there is one, type.
   */
  static final class SQLTypeName {
    private final String name;

    /**
     * Joins the parts with dots and skips each null part: (null, null, "int4") gives "int4", and
     * ("s", "p", "t") gives "s.p.t". A null typeName is still appended, as the text "null",
     * because StringBuilder prints null that way.
     */
    SQLTypeName(String schemaName, String packageName, String typeName) {
      StringBuilder sb = new StringBuilder();
      if (schemaName != null) {
        sb.append(schemaName).append('.');
      }
      if (packageName != null) {
        sb.append(packageName).append('.');
      }
      this.name = sb.append(typeName).toString();
    }

    String getSQLTypeName() {
      return name;
    }
  }

  static final class Builder {
    private int typeOid;
    private String typeType;
    private String typeCategory;
    private int packageOid;
    private String schemaName;
    private String typeName;
    private int schemaOid;
    /**
     * An unset delimiter reads as a comma; the int fields start at 0 and the strings at null.
     */
    private char typeDelim = ',';
    private String internalTypeName;
    private String packageName;

    Builder typeOid(int typeOid) {
      this.typeOid = typeOid;
      return this;
    }

    Builder typeType(String typeType) {
      this.typeType = typeType;
      return this;
    }

    Builder typeCategory(String typeCategory) {
      this.typeCategory = typeCategory;
      return this;
    }

    Builder packageOid(int packageOid) {
      this.packageOid = packageOid;
      return this;
    }

    Builder schemaName(String schemaName) {
      this.schemaName = schemaName;
      return this;
    }

    Builder typeName(String typeName) {
      this.typeName = typeName;
      return this;
    }

    Builder schemaOid(int schemaOid) {
      this.schemaOid = schemaOid;
      return this;
    }

    Builder typeDelim(char typeDelim) {
      this.typeDelim = typeDelim;
      return this;
    }

    Builder internalTypeName(String internalTypeName) {
      this.internalTypeName = internalTypeName;
      return this;
    }

    Builder packageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    /**
     * Metadata of a builtin type, which needs no catalog query.
     */
    TypeMetadata buildBuiltinMetadata() {
      return new TypeMetadata(this);
    }

    /**
     * Metadata read from the catalog.
     */
    TypeMetadata build() {
      // Same construction as buildBuiltinMetadata. The current fields are copied, so a later
      // change to the builder does not reach the returned object.
      return new TypeMetadata(this);
    }
  }
}
