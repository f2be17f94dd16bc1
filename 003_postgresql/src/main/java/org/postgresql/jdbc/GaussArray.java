package org.postgresql.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.postgresql.Driver;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.StringUtils;

/**
 * The implements of GaussArray.
 */
public final class GaussArray extends SQLDatum implements Array {
    private static final Log LOGGER = Logger.getLogger(GaussArray.class.getName());

    /**
     * Immutable: the element type, delimiter and conversions are all taken from this descriptor.
     */
    private final ArrayDescriptor descriptor;

    /**
     * An instance holds either the parsed elements or the literal text; each setter clears the
     * other, and the missing form is built lazily on first use.
     */
    private SQLDatum[] datumArray;
    private String stringValue;

    /**
     * Constructor.
     *
     * @param descriptor The collection type descriptor.
     * @param object     The elements of the GaussArray.
     * @throws SQLException Failed to create GaussArray instance.
     */
    public GaussArray(ArrayDescriptor descriptor, Object object) throws SQLException {
        if (descriptor == null) {
            LOGGER.error("The collection type descriptor cannot be NULL.");
            throw new PSQLException("The collection type descriptor cannot be NULL.",
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        this.descriptor = descriptor;
        setElements(descriptor.toElemDatumArray(object));
    }

    /**
     * Used for values read back from the server; the literal is not parsed until the elements are
     * asked for, so a malformed literal fails then and not here.
     */
    GaussArray(String stringValue, ArrayDescriptor descriptor) {
        this.descriptor = descriptor;
        this.setStringValue(stringValue);
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return descriptor.getElementTypeDesc().getSQLTypeName();
    }

    @Override
    public int getBaseType() throws SQLException {
        return descriptor.getElementTypeDesc().getSQLType();
    }

    /**
     * Retrieves the contents of the SQL ARRAY value designated by this Array object in the form of an array in the Java programming language.
     * The component type of the returned array is the Java class of the element type.
     *
     * @return an array in the Java programming language that contains the elements of the {@code Array} object designated by this {@code Array} object.
     * @throws SQLException if an error occurs while attempting to access the array.
     */
    @Override
    public Object getArray() throws SQLException {
        SQLDatum[] elems = this.getElements();
        // Asks for the whole array: start at 1, count equal to the element count.
        return toJavaObjArray(1, elems.length);
    }

    /**
     * Not supported.
     *
     * @param map a mapping of SQL type names to Java classes
     * @return never returns normally.
     * @throws SQLException always, this method is not implemented.
     */
    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getArray(Map<String, Class<?>> map)");
    }

    /**
     * Retrieves a slice of the SQL {@code ARRAY} value designated by this {@code Array} object, 
     * beginning with the specified index and containing up to {@code count} elements.
     * See {@link #getArray()}.
     *
     * @param index the array index of the first element to retrieve; The index is starting from 1, which is the first element of the array.
     * @param count the number of consecutive successive elements to retrieve; it must be greater than or equal to 0.
     * @return an array that contains up to {@code count} consecutive elements of the {@code Array} object, beginning with element {@code index}
     * @throws SQLException if an error occurs while attempting to access the array.
     */
    @Override
    public Object getArray(long index, int count) throws SQLException {
        return toJavaObjArray(index, count);
    }

    /**
     * Not supported.
     *
     * @param index the array index of the first element to retrieve.
     * @param count the number of consecutive successive elements to retrieve.
     * @param map a mapping of SQL type names to Java classes
     * @return never returns normally.
     * @throws SQLException always, this method is not implemented.
     */
    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getArray(long index, int count, Map<String, Class<?>> map)");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet()");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(Map<String, Class<?>> map)");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(long index, int count)");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
        throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(long index, int count, Map<String, Class<?>> map)");
    }

    @Override
    public void free() throws SQLException {
        throw Driver.notImplemented(this.getClass(), "free()");
    }

    private PSQLException getEmptyInstanceException() {
        PSQLException exception = new PSQLException("Empty GaussArray instance.", PSQLState.INVALID_PARAMETER_VALUE);
        LOGGER.error("Empty GaussArray instance.", exception);
        return exception;
    }

    /**
     * Copies a 1-based slice into an array typed by the element's Java class. A start past the
     * end, or a count of 0, yields an empty array instead of an error; a count longer than what
     * remains is cut short, e.g. 5 elements, index 4, count 10 gives 2.
     */
    private Object[] toJavaObjArray(long index, int count) throws SQLException {
        if (index < 1) {
            String errMsg = "The index is " + index + ", it must be >= 1.";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // The index is narrowed to int below, so anything larger must be rejected first.
        if (index > Integer.MAX_VALUE) {
            String errMsg = "The index is " + index + ", it must be <= " + Integer.MAX_VALUE + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        if (count < 0) {
            String errMsg = "The count is " + count + ", it must be >= 0.";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        Class<?> elemJavaObjClass = descriptor.getElementTypeDesc().getJavaObjAbstractClass();
        SQLDatum[] datums = getElements();
        int curIndex = (int) index - 1;
        int remainLen = datums.length - curIndex;
        // remainLen is zero or negative once the index is past the last element, and that leads
        // into the empty result below.
        int resultLen = Integer.min(count, remainLen);
        if (resultLen <= 0) {
            return (Object[]) java.lang.reflect.Array.newInstance(elemJavaObjClass, 0);
        }
        Object[] results = (Object[]) java.lang.reflect.Array.newInstance(elemJavaObjClass, resultLen);
        for (int i = 0; i < results.length; i++, curIndex++) {
            SQLDatum datum = datums[curIndex];
            results[i] = (datum == null) ? null : datum.toJavaObj();
        }
        return results;
    }

    /**
     * Builds the array literal: every element is double-quoted with backslashes and quotes
     * escaped, and elements are joined by the element type's delimiter. A null element is written
     * as unquoted NULL, an empty string as "".
     */
    private String serializeElements() throws SQLException {
        if (datumArray == null) {
            throw getEmptyInstanceException();
        }
        // A zero-length array is written as "{}" and needs no element descriptor.
        if (datumArray.length <= 0) {
            return "{}";
        }
        AbstractTypeDescriptor elementTypeDesc = descriptor.getElementTypeDesc();
        char typDelim = elementTypeDesc.getTypeDelim();
        boolean needComma = false;
        StringBuilder sb = new StringBuilder();
        int elementIndex = 0;
        try {
            sb.append('{');
            for (; elementIndex < datumArray.length; elementIndex++) {
                if (needComma) {
                    sb.append(typDelim);
                }
                needComma = true;
                SQLDatum datum = datumArray[elementIndex];
                String elemStringValue = (datum == null) ? null : datum.serializeDatumToString();
                if (elemStringValue == null) {
                    sb.append("NULL");
                } else {
                    // Backslashes must be doubled before quotes are escaped; in the other order
                    // the backslashes added for quotes would be doubled again. E.g. a\"b becomes
                    // a\\\"b.
                    elemStringValue = elemStringValue.replaceAll("\\\\", "\\\\\\\\");
                    elemStringValue = elemStringValue.replaceAll("\"", "\\\\\"");
                    elemStringValue = "\"" + elemStringValue + "\"";
                    sb.append(elemStringValue);
                }
            }
            sb.append('}');
            return sb.toString();
        } catch (SQLException exception) {
            String typeName = descriptor.getSQLTypeName();
            String elementTypeName = elementTypeDesc.getSQLTypeName();
            // elementIndex still points at the element whose serialization threw, since the loop
            // did not advance.
            SQLDatum datum = datumArray[elementIndex];
            String errorMsg = "Failed to serialize the GaussArray object, the type name is " + typeName + '.' +
                    "\nCurrent element info: index is " + elementIndex + ", the element is " +
                    ((datum == null) ? "null" : datum.toJavaObj()) + " and the element type name is " +
                    elementTypeName + '.';
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_TYPE);
        }
    }

    private void throwDeserializeError() throws PSQLException {
        String errMsg = "Failed to parse the output parameter, malformed GaussArray literal: " + stringValue + ".";
        LOGGER.error(errMsg);
        throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
    }

    /**
     * Parse nested table string.
     *
     * @param chars     the chars of stringValue.
     * @param buf       string buffer.
     * @param charIndex current char index.
     * @param typeDesc  nested table type descriptor.
     * @return the char index just after the closing brace of the nested table string.
     * @throws SQLException if the nested table string is malformed.
     */
    private int parseNestedTableString(char[] chars, StringBuilder buf, int charIndex, ArrayDescriptor typeDesc)
        throws SQLException {
        // Copies a nested table literal into buf character for character, escapes and quotes
        // included, so the element parser can later parse it as a whole. It recurses for each
        // inner brace and returns the index just past the matching closing brace.
        if (chars[charIndex] != '{' || typeDesc.isNotNestedTableType()) {
            throwDeserializeError();
        }
        buf.append('{');
        int curIndex = charIndex + 1;
        boolean parseItemEnd = false;
        boolean inQuote = false;
        while (curIndex < chars.length && !parseItemEnd) {
            char itemChar = chars[curIndex];
            if (itemChar == '\\') {
                // A backslash as the final character has nothing to escape.
                if (curIndex >= chars.length - 1) {
                    throwDeserializeError();
                }
                // Buffer the escape character and next character literally.
                buf.append(chars[curIndex]);
                buf.append(chars[curIndex + 1]);
                curIndex += 2;
            } else if (itemChar == '"') {
                inQuote = !inQuote;
                buf.append(itemChar);
                curIndex++;
            } else if (inQuote) {
                buf.append(itemChar);
                curIndex++;
            } else {
                // Only an unquoted brace opens a deeper level, and only when the element type is
                // itself a nested table type.
                if (itemChar == '{') {
                    AbstractTypeDescriptor elementTypeDesc = typeDesc.getElementTypeDesc();
                    if (!(elementTypeDesc instanceof ArrayDescriptor)) {
                        throwDeserializeError();
                    }
                    ArrayDescriptor elementArrayDesc = (ArrayDescriptor) elementTypeDesc;
                    if (elementArrayDesc.isNotNestedTableType()) {
                        throwDeserializeError();
                    }
                    curIndex = parseNestedTableString(chars, buf, curIndex, elementArrayDesc);
                    continue;
                }

                if (itemChar == '}') {
                    parseItemEnd = true;
                }
                buf.append(itemChar);
                curIndex++;
            }
        }
        if (!parseItemEnd) {
            throwDeserializeError();
        }
        return curIndex;
    }

    /**
     * Splits a literal such as {a,"b c",NULL} into element strings. Quotes and backslash escapes
     * are removed. Unquoted leading whitespace is dropped and trailing whitespace trimmed. An
     * unquoted NULL in any case becomes null, while "NULL" in quotes stays text. A nested braced
     * element is kept raw for the element descriptor to parse.
     */
    private SQLDatum[] deserializeArrayStringValue() throws SQLException {
        if (stringValue == null) {
            throw getEmptyInstanceException();
        }
        char[] chars = stringValue.toCharArray();
        if (chars.length < 2 || chars[0] != '{' || chars[chars.length - 1] != '}') {
            throwDeserializeError();
        }
        ArrayList<String> result = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        AbstractTypeDescriptor elementTypeDesc = descriptor.getElementTypeDesc();
        char elemTypeDelim = elementTypeDesc.getTypeDelim();
        // The scan begins after the opening brace; the shape check above guarantees one is there.
        int charIndex = 1;
        // Every element after the first must begin with exactly one delimiter; a stray or doubled
        // delimiter is rejected.
        for (boolean needDelim = false; charIndex < chars.length && chars[charIndex] != '}'; ) {
            if (needDelim) {
                if (chars[charIndex] != elemTypeDelim) {
                    throwDeserializeError();
                }
                charIndex++;
            }
            needDelim = true;
            boolean inQuote = false;
            int trailingSpaceStartIndex = -1;
            boolean parseItemEnd = false;
            boolean hasQuote = false;
            buf.setLength(0);
            while (charIndex < chars.length && !parseItemEnd) {
                char itemChar = chars[charIndex];
                if (itemChar == '\\') {
                    if (charIndex >= chars.length - 1) {
                        throwDeserializeError();
                    }
                    buf.append(chars[charIndex + 1]);
                    // An escaped character marks the element as quoted, so an escaped NULL stays a
                    // string.
                    hasQuote = true;
                    trailingSpaceStartIndex = -1;
                    charIndex += 2;
                } else if (itemChar == '"') {
                    inQuote = !inQuote;
                    hasQuote = true;
                    trailingSpaceStartIndex = -1;
                    charIndex++;
                } else if (inQuote) {
                    trailingSpaceStartIndex = -1;
                    buf.append(itemChar);
                    charIndex++;
                } else if (itemChar == '{') {
                    // A brace is accepted only at the start of an element and only for nested
                    // table types; otherwise the literal is treated as malformed.
                    if (buf.length() > 0 || !(elementTypeDesc instanceof ArrayDescriptor) || descriptor.isNotNestedTableType()) {
                        throwDeserializeError();
                    }
                    charIndex = parseNestedTableString(chars, buf, charIndex, (ArrayDescriptor) elementTypeDesc);
                    parseItemEnd = true;
                } else if (itemChar == elemTypeDelim || itemChar == '}') {
                    parseItemEnd = true;
                } else {
                    // Remove trailing spaces in each element.
                    if (StringUtils.isAdaptedWhitespace(itemChar)) {
                        int bufLength = buf.length();
                        if (bufLength > 0) {
                            buf.append(itemChar);
                            if (trailingSpaceStartIndex < 0) {
                                // Stored as one past the start of the whitespace run so that 0 can
                                // never be mistaken for a real start; the truncation below
                                // subtracts the 1 again.
                                trailingSpaceStartIndex = bufLength + 1;
                            }
                        }
                        charIndex++;
                    } else {
                        trailingSpaceStartIndex = -1;
                        buf.append(itemChar);
                        charIndex++;
                    }
                }
            }

            if (!parseItemEnd) {
                throwDeserializeError();
            }
            if (trailingSpaceStartIndex > 0) {
                buf.setLength(trailingSpaceStartIndex - 1);
            }
            String elementString = buf.toString();
            if (!hasQuote && elementString.isEmpty()) {
                throwDeserializeError();
            }
            if (!hasQuote && "NULL".equalsIgnoreCase(elementString)) {
                result.add(null);
            } else {
                result.add(elementString);
            }
        }
        // Requires the closing brace to be the final character, so any text after it is rejected.
        if (charIndex != chars.length - 1) {
            throwDeserializeError();
        }
        return descriptor.transferStringArrayToElementArray(result);
    }

    private void setElements(SQLDatum[] elements) {
        this.datumArray = elements;
        this.stringValue = null;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.datumArray = null;
    }

    /**
     * Parses the literal on first access and caches the result; after that stringValue and
     * datumArray are both set and stay in step until a setter runs.
     */
    private SQLDatum[] getElements() throws SQLException {
        if (this.datumArray == null) {
            this.datumArray = deserializeArrayStringValue();
        }
        return datumArray;
    }

    @Override
    GaussArray toJavaObj() {
        return this;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        // Serializes once and caches, so later changes to the element datums are not reflected in
        // the cached string.
        if (stringValue == null) {
            stringValue = serializeElements();
        }
        return stringValue;
    }

    public ArrayDescriptor getDescriptor() {
        return descriptor;
    }
}
