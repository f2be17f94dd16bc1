package org.postgresql.jdbc.alt.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fixed-width fields of the GNS messages: int4 values and NUL-padded strings.
 */
public final class ByteConvertUtil {
    private ByteConvertUtil() {
    }

    /**
     * Four bytes of the value, most significant first when bigEndian.
     */
    public static byte[] int4(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? 24 - 8 * i : 8 * i;
            bytes[i] = (byte) (value >>> shift);
        }
        return bytes;
    }

    public static int int4From(InputStream in, boolean bigEndian) throws IOException {
        byte[] bytes = readFully(in, 4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? 24 - 8 * i : 8 * i;
            value |= (bytes[i] & 0xFF) << shift;
        }
        return value;
    }

    /**
     * The UTF-8 bytes of the string in a field of exactly length bytes: NUL-padded, or cut when
     * longer. A null string gives a field of NULs.
     */
    public static byte[] str(String value, int length) {
        byte[] field = new byte[length];
        if (value != null) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
        }
        return field;
    }

    /**
     * Reads a field of length bytes; with removeSuffix the NUL padding is cut off.
     */
    public static String stringFrom(InputStream in, int length, boolean removeSuffix) throws IOException {
        String value = new String(readFully(in, length), StandardCharsets.UTF_8);
        return removeSuffix ? removeSuffix(value) : value;
    }

    /**
     * One byte as a char.
     */
    public static char charFrom(InputStream in) throws IOException {
        return (char) readFully(in, 1)[0];
    }

    /**
     * Cuts the string at its first NUL; null stays null.
     */
    public static String removeSuffix(String value) {
        if (value == null) {
            return null;
        }
        int index = value.indexOf('\0');
        return index < 0 ? value : value.substring(0, index);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("Expected " + length + " bytes, got " + read);
            }
            read += n;
        }
        return bytes;
    }
}
