package org.postgresql.jdbc;

/**
 * One attribute of a composite type: its name and type.
 */
final class AttributeDescriptor {
  private final String name;
  private final AbstractTypeDescriptor typeDesc;

  AttributeDescriptor(String name, AbstractTypeDescriptor typeDesc) {
    this.name = name;
    this.typeDesc = typeDesc;
  }

  String getName() {
    return name;
  }

  AbstractTypeDescriptor getTypeDesc() {
    return typeDesc;
  }
}
