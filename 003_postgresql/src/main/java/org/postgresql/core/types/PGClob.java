/*
 * Keeps a Clob's text in a StringBuilder and maps JDBC's 1-based positions to 0-based indexes
 * through index, which also accepts length+1, so writes can append at the end. Reads and writes go
 * through checkFree, so once free has nulled the builder they fail with OBJECT_NOT_IN_STATE. The
 * ASCII and character streams write through setString and advance their own position by each count
 * written.
 */
package org.postgresql.core.types;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * A Clob held in memory. Positions start at 1, as JDBC requires.
 */
public class PGClob implements Clob {
  private StringBuilder value = new StringBuilder();

  private StringBuilder checkFree() throws SQLException {
    if (value == null) {
      throw new PSQLException("The Clob has been freed.", PSQLState.OBJECT_NOT_IN_STATE);
    }
    return value;
  }

  /**
   * For a value of length 5, positions 1 to 6 pass and 6 maps to index 5, the end; 0 or 7 fails.
   */
  private static int index(long pos, long max) throws SQLException {
    if (pos < 1 || pos > max + 1) {
      throw new PSQLException("Invalid position " + pos + " in a Clob of length " + (max),
          PSQLState.INVALID_PARAMETER_VALUE);
    }
    return (int) (pos - 1);
  }

  @Override
  public long length() throws SQLException {
    return checkFree().length();
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {
    StringBuilder sb = checkFree();
    int start = index(pos, sb.length());
    if (length < 0) {
      throw new PSQLException("Invalid length " + length, PSQLState.INVALID_PARAMETER_VALUE);
    }
    // With "hello", getSubString(4, 10) starts at index 3 and stops at min(5, 13), giving "lo";
    // position 6 gives "".
    return sb.substring(start, Math.min(sb.length(), start + length));
  }

  @Override
  public Reader getCharacterStream() throws SQLException {
    return new StringReader(checkFree().toString());
  }

  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException {
    // A length beyond the int range is clamped first, then getSubString cuts it at the end of the
    // value.
    return new StringReader(getSubString(pos, (int) Math.min(length, Integer.MAX_VALUE)));
  }

  @Override
  public InputStream getAsciiStream() throws SQLException {
    // Characters outside ASCII are encoded as '?' by the US_ASCII charset.
    return new ByteArrayInputStream(checkFree().toString().getBytes(StandardCharsets.US_ASCII));
  }

  @Override
  public long position(String searchstr, long start) throws SQLException {
    StringBuilder sb = checkFree();
    int found = sb.indexOf(searchstr, index(start, sb.length()));
    // Converts back to 1-based: "l" in "hello" from position 1 is index 2, returned as 3.
    return found < 0 ? -1 : found + 1;
  }

  @Override
  public long position(Clob searchstr, long start) throws SQLException {
    return position(searchstr.getSubString(1, (int) searchstr.length()), start);
  }

  /**
   * Overwrites from pos on, growing the value where the text runs past its end.
   */
  @Override
  public int setString(long pos, String str) throws SQLException {
    StringBuilder sb = checkFree();
    int start = index(pos, sb.length());
    // With "hello", setString(4, "XYZ") replaces indexes 3 to 5 and gives "helXYZ", returning 3;
    // position 6 appends.
    sb.replace(start, Math.min(sb.length(), start + str.length()), str);
    return str.length();
  }

  @Override
  public int setString(long pos, String str, int offset, int len) throws SQLException {
    // An offset or len outside str makes substring throw before anything is written.
    return setString(pos, str.substring(offset, offset + len));
  }

  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException {
    final int start = index(pos, checkFree().length());
    return new OutputStream() {
      // next is a 1-based position, as setString expects.
      private long next = start + 1;

      @Override
      public void write(int b) throws java.io.IOException {
        try {
          // Only the low seven bits of each byte are kept, so 0xC1 is written as 'A'.
          next += setString(next, String.valueOf((char) (b & 0x7F)));
        } catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }
    };
  }

  @Override
  public Writer setCharacterStream(long pos) throws SQLException {
    final int start = index(pos, checkFree().length());
    return new Writer() {
      private long next = start + 1;

      @Override
      public void write(char[] cbuf, int off, int len) throws java.io.IOException {
        try {
          next += setString(next, new String(cbuf, off, len));
        } catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }

      // Each write already lands in the value, so flush and close have nothing to do.
      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public void truncate(long len) throws SQLException {
    StringBuilder sb = checkFree();
    // Only shortens; a len equal to the length leaves the value unchanged.
    if (len < 0 || len > sb.length()) {
      throw new PSQLException("Invalid truncation length " + len, PSQLState.INVALID_PARAMETER_VALUE);
    }
    sb.setLength((int) len);
  }

  @Override
  public void free() {
    value = null;
  }
}
