package org.postgresql.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;

import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Describes an array type of a connection and its element type; GaussArray values are built on
 * it.
 */
public final class ArrayDescriptor extends AbstractTypeDescriptor {
  private final AbstractTypeDescriptor elementTypeDesc;

  ArrayDescriptor(BaseConnection conn, TypeMetadata typeMetadata, AbstractTypeDescriptor elementTypeDesc)
      throws SQLException {
    super(conn, typeMetadata);
    this.elementTypeDesc = elementTypeDesc;
  }

  /**
   * The descriptor of the named array type (e.g. "int4[]" or "address[]") of the connection.
   */
  public static ArrayDescriptor getDescriptor(String typeName, Connection conn) throws SQLException {
    AbstractTypeDescriptor desc = getDescriptor(conn.unwrap(BaseConnection.class), typeName);
    if (!(desc instanceof ArrayDescriptor)) {
      throw new PSQLException("The type " + typeName + " is not an array type.", PSQLState.INVALID_PARAMETER_TYPE);
    }
    return (ArrayDescriptor) desc;
  }

  AbstractTypeDescriptor getElementTypeDesc() {
    return elementTypeDesc;
  }

  /**
   * Every array type here is an unbounded collection, which the literal parser treats as a
   * nested table: an element of an array element type may be written as a braced literal.
   */
  boolean isNotNestedTableType() {
    return false;
  }

  @Override
  public int getSQLType() {
    return Types.ARRAY;
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return GaussArrayProcessor.INSTANCE.getJavaObjAbstractClass();
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    return GaussArrayProcessor.INSTANCE.toDatum(this, in);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    return GaussArrayProcessor.INSTANCE.deserializeStringToDatum(this, s);
  }

  /**
   * The elements of a Java array (of objects or primitives), a collection or a java.sql.Array as
   * datums of the element type; null elements stay null.
   */
  SQLDatum[] toElemDatumArray(Object object) throws SQLException {
    Object elements = object;
    if (elements instanceof Array) {
      elements = ((Array) elements).getArray();
    } else if (elements instanceof Collection) {
      elements = ((Collection<?>) elements).toArray();
    }
    if (elements == null || !elements.getClass().isArray()) {
      throw new PSQLException("Cannot build an array of type " + errorStringInfo() + " from " + object + ".",
          PSQLState.INVALID_PARAMETER_TYPE);
    }
    int length = java.lang.reflect.Array.getLength(elements);
    SQLDatum[] datums = new SQLDatum[length];
    for (int i = 0; i < length; i++) {
      Object element = java.lang.reflect.Array.get(elements, i);
      datums[i] = (element == null) ? null : elementTypeDesc.toDatum(element);
    }
    return datums;
  }

  /**
   * The element strings of an array literal as datums; null strings stay null.
   */
  SQLDatum[] transferStringArrayToElementArray(List<String> elements) throws SQLException {
    SQLDatum[] datums = new SQLDatum[elements.size()];
    for (int i = 0; i < datums.length; i++) {
      String element = elements.get(i);
      datums[i] = (element == null) ? null : elementTypeDesc.deserializeStringToDatum(element);
    }
    return datums;
  }
}
