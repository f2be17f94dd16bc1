/*
 * Describes a composite type by its attributes, in declaration order, and converts whole values
 * through the shared GaussStructProcessor. Conversions of the individual attributes go back to
 * this descriptor. toAttributeDatumArray handles the Java objects and
 * transferStringArrayToAttributeArray handles the texts of a record literal. Each pairs value i
 * with attribute i and hands it to that attribute's type descriptor. Both first require exactly
 * one value per attribute.
 */
package org.postgresql.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * Describes a composite type of a connection and its attributes; GaussStruct values are built on
 * it.
 */
public final class StructDescriptor extends AbstractTypeDescriptor {
  /**
   * The attributes in type order. Index i here matches index i of the values passed in.
   */
  private final AttributeDescriptor[] attributeDescArray;

  StructDescriptor(BaseConnection conn, TypeMetadata typeMetadata, AttributeDescriptor[] attributeDescArray)
      throws SQLException {
    super(conn, typeMetadata);
    this.attributeDescArray = attributeDescArray;
  }

  /**
   * The descriptor of the named composite type of the connection.
   */
  public static StructDescriptor getDescriptor(String typeName, Connection conn) throws SQLException {
    // Any connection works if it unwraps to BaseConnection. A type that exists but is not
    // composite fails with INVALID_PARAMETER_TYPE.
    AbstractTypeDescriptor desc = getDescriptor(conn.unwrap(BaseConnection.class), typeName);
    if (!(desc instanceof StructDescriptor)) {
      throw new PSQLException("The type " + typeName + " is not a composite type.", PSQLState.INVALID_PARAMETER_TYPE);
    }
    return (StructDescriptor) desc;
  }

  /**
   * Returns the held array itself, not a copy.
   */
  AttributeDescriptor[] getAttributeDescArray() {
    return attributeDescArray;
  }

  @Override
  public int getSQLType() {
    return Types.STRUCT;
  }

  @Override
  Class<?> getJavaObjAbstractClass() {
    return GaussStructProcessor.INSTANCE.getJavaObjAbstractClass();
  }

  @Override
  SQLDatum toDatum(Object in) throws SQLException {
    // The processor gets this descriptor along with the value, so that it can reach the attribute
    // types.
    return GaussStructProcessor.INSTANCE.toDatum(this, in);
  }

  @Override
  SQLDatum deserializeStringToDatum(String s) throws SQLException {
    return GaussStructProcessor.INSTANCE.deserializeStringToDatum(this, s);
  }

  /**
   * One value per attribute, in attribute order, as datums of the attribute types.
   */
  SQLDatum[] toAttributeDatumArray(Object[] attributes) throws SQLException {
    // A null array is checked as count -1 before it is read, so it fails with the count message
    // instead of a NullPointerException.
    checkCount(attributes == null ? -1 : attributes.length);
    SQLDatum[] datums = new SQLDatum[attributes.length];
    for (int i = 0; i < datums.length; i++) {
      // A null attribute stays a null datum. Any other attribute is converted by its own type, so
      // for an int4 attribute "7" becomes IntDatum 7.
      datums[i] = (attributes[i] == null) ? null : attributeDescArray[i].getTypeDesc().toDatum(attributes[i]);
    }
    return datums;
  }

  /**
   * The attribute strings of a record literal as datums; null strings stay null.
   */
  SQLDatum[] transferStringArrayToAttributeArray(List<String> attributes) throws SQLException {
    // A record literal with too few or too many fields fails here, before any field is parsed.
    checkCount(attributes.size());
    SQLDatum[] datums = new SQLDatum[attributes.size()];
    for (int i = 0; i < datums.length; i++) {
      String attribute = attributes.get(i);
      datums[i] = (attribute == null) ? null : attributeDescArray[i].getTypeDesc().deserializeStringToDatum(attribute);
    }
    return datums;
  }

  /**
   * For a type with 3 attributes given 2 values, the message ends "has 3 attributes, got 2.", and
   * a null array reads "got none.". The state is INVALID_PARAMETER_VALUE.
   */
  private void checkCount(int count) throws PSQLException {
    if (count != attributeDescArray.length) {
      throw new PSQLException("The type " + errorStringInfo() + " has " + attributeDescArray.length
          + " attributes, got " + (count < 0 ? "none" : String.valueOf(count)) + ".",
          PSQLState.INVALID_PARAMETER_VALUE);
    }
  }
}
