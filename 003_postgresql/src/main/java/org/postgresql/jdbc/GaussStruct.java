package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;

import org.postgresql.Driver;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The implements of GaussStruct.
 */
public final class GaussStruct extends SQLDatum implements Struct {
    private static final Log LOGGER = Logger.getLogger(GaussStruct.class.getName());

    private final StructDescriptor descriptor;
    /**
     * Holds either parsed attributes or the record literal; each setter clears the other, and the
     * missing form is built lazily.
     */
    private SQLDatum[] attributes;
    private String stringValue;

    /**
     * Constructor.
     *
     * @param descriptor The object type descriptor.
     * @param attributes The attributes of the GaussStruct.
     * @throws SQLException Failed to create GaussStruct instance.
     */
    public GaussStruct(StructDescriptor descriptor, Object[] attributes) throws SQLException {
        if (descriptor == null) {
            LOGGER.error("The struct type descriptor cannot be NULL.");
            throw new PSQLException("The struct type descriptor cannot be NULL.",
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        this.descriptor = descriptor;
        setAttributes(descriptor.toAttributeDatumArray(attributes));
    }

    GaussStruct(String stringValue, StructDescriptor descriptor) {
        this.descriptor = descriptor;
        this.setStringValue(stringValue);
    }

    /**
     * Retrieves the SQL type name of the SQL structured type that this {@code Struct} object represents. 
     * 
     * @return the SQL type name of this structured type
     * @throws SQLException if a database access error occurs
     */
    @Override
    public String getSQLTypeName() throws SQLException {
        return descriptor.getSQLTypeName();
    }

    /**
     * Retrieves the ordered attributes of the SQL structured type that this {@code Struct} 
     * object represents as Java objects.
     * 
     * @return an array of values containing the ordered attributes of the SQL structured type that this {@code Struct} object represents
     * @throws SQLException if a database access error occurs or the stored value is malformed
     */
    @Override
    public Object[] getAttributes() throws SQLException {
        return toJavaAttributes();
    }

    /**
     * Not supported.
     * 
     * @param map a mapping between SQL type names and Java classes
     * @return never returns normally.
     * @throws SQLException always, this method is not implemented.
     */
    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getAttributes(Map<String, Class<?>> map)");
    }

    /**
     * Parses the literal on first call and caches the attribute datums, then converts each one to
     * its Java object, keeping nulls.
     */
    private Object[] toJavaAttributes() throws SQLException {
        if (attributes == null) {
            ArrayList<String> list = deserializeRecordStringValue();
            attributes = descriptor.transferStringArrayToAttributeArray(list);
        }
        Object[] results = new Object[attributes.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = (attributes[i] == null) ? null : attributes[i].toJavaObj();
        }
        return results;
    }

    /**
     * Builds a record literal such as ("a",,""): values are quoted and escaped as in arrays. A
     * null attribute writes nothing between delimiters, which reads back as null; an empty one
     * writes "".
     */
    private String serializeAttributes() throws SQLException {
        // A struct with no attributes cannot be serialized and throws instead of producing "()".
        if (attributes == null || attributes.length <= 0) {
            throw new PSQLException("Empty GaussStruct instance.", PSQLState.INVALID_PARAMETER_VALUE);
        } else {
            StructDescriptor structDescriptor = getDescriptor();
            char typeDelim = structDescriptor.getTypeDelim();
            AttributeDescriptor[] attributeDescArray = structDescriptor.getAttributeDescArray();
            boolean needComma = false;
            final StringBuilder sb = new StringBuilder();
            int attrIndex = 0;
            try {
                sb.append('(');
                for (; attrIndex < attributes.length; attrIndex++) {
                    if (needComma) {
                        sb.append(typeDelim);
                    }
                    needComma = true;
                    SQLDatum datum = attributes[attrIndex];
                    String attrStringValue = (datum == null) ? null : datum.serializeDatumToString();
                    if (attrStringValue == null) {
                        continue;
                    }
                    // Backslashes are doubled before quotes are escaped, for the same reason as in
                    // the array serializer.
                    attrStringValue = attrStringValue.replaceAll("\\\\", "\\\\\\\\");
                    attrStringValue = attrStringValue.replaceAll("\"", "\\\\\"");
                    attrStringValue = "\"" + attrStringValue + "\"";
                    sb.append(attrStringValue);
                }
                sb.append(')');
            } catch (SQLException exception) {
                String typeName = structDescriptor.getSQLTypeName();
                String attributeTypeName = attributeDescArray[attrIndex].getTypeDesc().getSQLTypeName();
                String errorMsg = "Failed to serialize the GaussStruct object, the type name is " + typeName + ".\n" +
                        "Current attribute info: index is " + (attrIndex + 1) + ", the attribute is " +
                        attributes[attrIndex] + " and the attribute type name is " + attributeTypeName + ".";
                LOGGER.error(errorMsg);
                throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_TYPE);
            }
            return sb.toString();
        }
    }

    private void throwDeserializeError() throws PSQLException {
        String errorMsg = "Failed to parse the output parameter, malformed GaussStruct literal: " + stringValue + ".";
        LOGGER.error(errorMsg);
        throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
    }

    private void simpleCheckRecordStringFormat() throws PSQLException {
        if (stringValue == null) {
            throw new PSQLException("Empty GaussStruct instance.", PSQLState.INVALID_PARAMETER_VALUE);
        }
        int length = stringValue.length();
        if (length < 2 || stringValue.charAt(0) != '(' || stringValue.charAt(length - 1) != ')') {
            throwDeserializeError();
        }
    }

    /**
     * Splits a record literal into attribute strings. An element with no characters at all becomes
     * null, while "" becomes an empty string. Inside quotes, a doubled quote stands for one quote
     * and a backslash escapes the next character. "()" gives an empty list for a type with no
     * attributes, else one null.
     */
    private ArrayList<String> deserializeRecordStringValue() throws SQLException {
        simpleCheckRecordStringFormat();
        final char[] chars = stringValue.toCharArray();
        final ArrayList<String> results = new ArrayList<>();
        final StructDescriptor structDescriptor = getDescriptor();
        if (chars.length == 2 && structDescriptor.getAttributeDescArray().length == 0) {
            return results;
        }
        char typeDelim = structDescriptor.getTypeDelim();
        final StringBuilder buf = new StringBuilder();
        boolean parseStringEnd = false;
        int charIndex = 1;
        while (charIndex < chars.length) {
            // A closing parenthesis has already been consumed, so any further characters make the
            // literal malformed.
            if (parseStringEnd) {
                throwDeserializeError();
            }
            buf.setLength(0);
            boolean inQuote = false;
            boolean isEmptyString = true;
            boolean parseItemEnd = false;
            while (charIndex < chars.length) {
                char itemChar = chars[charIndex];
                // An unquoted delimiter or closing parenthesis ends the attribute and is consumed,
                // so the next attribute starts right after it.
                if (!inQuote && (typeDelim == itemChar || itemChar == ')')) {
                    charIndex++;
                    parseItemEnd = true;
                    parseStringEnd = itemChar == ')';
                    break;
                }
                isEmptyString = false;
                if (itemChar == '\\') {
                    if (charIndex >= chars.length - 1) {
                        throwDeserializeError();
                    }
                    buf.append(chars[charIndex + 1]);
                    charIndex += 2;
                } else if (itemChar == '"') {
                    charIndex++;
                    if (inQuote) {
                        // Inside quotes, "" is a literal quote and does not close the quoted
                        // section.
                        if (charIndex < chars.length && chars[charIndex] == '"') {
                            buf.append(chars[charIndex]);
                            charIndex++;
                        } else {
                            inQuote = false;
                        }
                    } else {
                        inQuote = true;
                    }
                } else {
                    buf.append(itemChar);
                    charIndex++;
                }
            }
            if (!parseItemEnd) {
                throwDeserializeError();
            }
            if (isEmptyString) {
                results.add(null);
            } else {
                results.add(buf.toString());
            }
        }
        return results;
    }

    private void setAttributes(SQLDatum[] attributes) {
        this.attributes = attributes;
        this.stringValue = null;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.attributes = null;
    }

    @Override
    GaussStruct toJavaObj() {
        return this;
    }

    /**
     * Serializes once and caches the text, as GaussArray does.
     */
    @Override
    String serializeDatumToString() throws SQLException {
        if (stringValue == null) {
            stringValue = serializeAttributes();
        }
        return stringValue;
    }

    public StructDescriptor getDescriptor() {
        return descriptor;
    }
    
    @Override
    public String toString() {
    	return super.toString();
    }
}
