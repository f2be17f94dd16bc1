package org.postgresql.jdbc;

/**
 * The hex digits of bytea's hex text form.
 */
final class ByteaHex {
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private ByteaHex() {
  }

  /**
   * Two lower-case hex digits per byte, e.g. {0x01, (byte) 0xAB} gives "01ab".
   */
  static String bytesArrayToHexString(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
      chars[2 * i + 1] = HEX[bytes[i] & 0xF];
    }
    return new String(chars);
  }
}
