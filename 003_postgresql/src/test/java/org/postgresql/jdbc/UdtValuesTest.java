/*
 * Round-trips arrays and composite values built with GaussArray and GaussStruct through the local
 * server. createTypes recreates a four-attribute composite holding an array and a timestamp, a
 * three-text composite, a one-text composite, a domain over int4[] and a table using them.
 * Descriptors are looked up by type name on one static connection opened in @BeforeAll and closed
 * in @AfterAll; values built from them are bound, then read back as text or as java.sql.Array.
 * Other tests parse array and record literals directly and expect SQLException for malformed
 * literals, wrong element types, wrong attribute counts or descriptors from another connection.
 */
package org.postgresql.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UdtValuesTest {
  /**
   * Shared by all tests and owned by createTypes and close.
   */
  private static Connection conn;

  @BeforeAll
  static void createTypes() throws SQLException {
    conn = LocalPg.connect();
    try (Statement st = conn.createStatement()) {
      // The table goes first because it uses the types, and cascade removes dependents, so a rerun
      // starts from nothing.
      st.execute("drop table if exists p003_udt");
      st.execute("drop type if exists p003_addr cascade");
      st.execute("drop type if exists p003_pair cascade");
      st.execute("drop type if exists p003_one cascade");
      st.execute("drop domain if exists p003_intarr cascade");
      st.execute("create type p003_addr as (street text, num int4, tags text[], created timestamp)");
      st.execute("create type p003_pair as (a text, b text, c text)");
      st.execute("create type p003_one as (a text)");
      st.execute("create domain p003_intarr as int4[]");
      st.execute("create table p003_udt (nums int4[], addr p003_addr, addrs p003_addr[], grid p003_intarr[])");
    }
  }

  @AfterAll
  static void close() throws SQLException {
    conn.close();
  }

  /**
   * Unwraps a java.sql.Array into its element objects for comparison.
   */
  private static Object[] elements(Object array) throws SQLException {
    return (Object[]) ((Array) array).getArray();
  }

  @Test
  void arraysAndStructsAreBoundAndReadBackEqual() throws SQLException {
    ArrayDescriptor intArr = ArrayDescriptor.getDescriptor("int4[]", conn);
    ArrayDescriptor addrArr = ArrayDescriptor.getDescriptor("p003_addr[]", conn);
    ArrayDescriptor grid = ArrayDescriptor.getDescriptor("p003_intarr[]", conn);
    StructDescriptor addrDesc = StructDescriptor.getDescriptor("p003_addr", conn);
    // The half second is kept and shows up as .5 in the text read back.
    Timestamp created = Timestamp.valueOf("2024-05-06 07:08:09.5");

    GaussArray nums = new GaussArray(intArr, new Integer[]{1, null, 3});
    GaussStruct addr = new GaussStruct(addrDesc,
        new Object[]{"Main \"St\", 5\\b", 12, new String[]{"a b", null, "NULL"}, created});
    // Mixes a GaussStruct, a null and a bare Object[] taken as a record; the Long 7 fills an int4
    // attribute and the two trailing nulls print as empty attributes.
    GaussArray addrs = new GaussArray(addrArr, new Object[]{addr, null, new Object[]{"Side", 7L, null, null}});
    // Elements of the domain array may be given as primitive int[] or as Integer[].
    GaussArray cells = new GaussArray(grid, new Object[]{new int[]{1, 2}, new Integer[]{3}});

    try (PreparedStatement ps = conn.prepareStatement("insert into p003_udt(nums, addr, addrs, grid) values (?, ?, ?, ?)")) {
      ps.setArray(1, nums);
      ps.setObject(2, addr, Types.OTHER);
      ps.setArray(3, addrs);
      // The stock setArray finds no array type of an array element type (here a domain over int4[]).
      ps.setObject(4, cells, Types.OTHER);
      ps.executeUpdate();
    }
    // Inside the record, embedded quotes are doubled and the backslash is escaped, the nested
    // array is quoted with its own quotes doubled, and only the null tag prints bare as NULL.
    String addrText = "(\"Main \"\"St\"\", 5\\\\b\",12,\"{\"\"a b\"\",NULL,\"\"NULL\"\"}\",\"2024-05-06 07:08:09.5\")";
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("select nums, addr, addrs, grid from p003_udt")) {
      rs.next();
      assertArrayEquals(new Integer[]{1, null, 3}, elements(rs.getArray(1)));
      assertEquals(addrText, rs.getString(2));
      Object[] readAddrs = elements(rs.getArray(3));
      assertEquals(addrText, readAddrs[0].toString());
      assertNull(readAddrs[1]);
      assertEquals("(Side,7,,)", readAddrs[2].toString());
      assertEquals("{\"{1,2}\",\"{3}\"}", rs.getString(4));
    }
  }

  @Test
  void emptyStringsAreSentAsEmptyNotNull() throws SQLException {
    // An empty string must reach the server as an empty value, not as null, in both records and
    // arrays.
    StructDescriptor pair = StructDescriptor.getDescriptor("p003_pair", conn);
    GaussArray texts = new GaussArray(ArrayDescriptor.getDescriptor("text[]", conn), new String[]{"", null});
    try (PreparedStatement ps = conn.prepareStatement("select ?::p003_pair, ?")) {
      ps.setObject(1, new GaussStruct(pair, new Object[]{"", null, "c"}), Types.OTHER);
      ps.setArray(2, texts);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        // The empty first attribute is quoted, while the null second attribute is empty between
        // commas.
        assertEquals("(\"\",,c)", rs.getString(1));
        assertEquals("{\"\",NULL}", rs.getString(2));
      }
    }
  }

  @Test
  void wrongElementTypeOrOtherConnectionFails() throws SQLException {
    ArrayDescriptor intArr = ArrayDescriptor.getDescriptor("int4[]", conn);
    // A Boolean in an int4 array and an argument that is no array at all are both refused.
    assertThrows(SQLException.class, () -> new GaussArray(intArr, new Object[]{1, Boolean.TRUE}));
    assertThrows(SQLException.class, () -> new GaussArray(intArr, "not an array"));
    StructDescriptor addrDesc = StructDescriptor.getDescriptor("p003_addr", conn);
    // One attribute where p003_addr has four.
    assertThrows(SQLException.class, () -> new GaussStruct(addrDesc, new Object[]{"too few"}));
    // StructDescriptor refuses an array type, and ArrayDescriptor refuses an unknown type name.
    assertThrows(SQLException.class, () -> StructDescriptor.getDescriptor("int4[]", conn));
    assertThrows(SQLException.class, () -> ArrayDescriptor.getDescriptor("p003_no_such_type", conn));

    GaussArray tags = new GaussArray(ArrayDescriptor.getDescriptor("text[]", conn), new String[]{"x"});
    // Descriptors belong to the connection they came from, so nesting a value built on one
    // connection inside a value for another fails in either direction.
    try (Connection other = LocalPg.connect()) {
      StructDescriptor otherAddr = StructDescriptor.getDescriptor("p003_addr", other);
      assertThrows(SQLException.class, () -> new GaussStruct(otherAddr, new Object[]{"s", 1, tags, null}));
      GaussStruct addr = new GaussStruct(addrDesc, new Object[]{"s", 1, null, null});
      ArrayDescriptor otherAddrs = ArrayDescriptor.getDescriptor("p003_addr[]", other);
      assertThrows(SQLException.class, () -> new GaussArray(otherAddrs, new Object[]{addr}));
    }
  }

  @Test
  void arrayLiteralQuotesNullsAndWhitespace() throws SQLException {
    ArrayDescriptor textArr = ArrayDescriptor.getDescriptor("text[]", conn);
    // Unquoted elements are trimmed at the ends but keep inner spaces, unquoted NULL in any case
    // is null, the quoted "NULL" stays a string, and backslashes escape the quote and backslash.
    assertArrayEquals(new Object[]{"a", "b c", null, "NULL", null, "x\"y\\z", "d e"},
        elements(new GaussArray("{ a ,\"b c\",NULL,\"NULL\",null,\"x\\\"y\\\\z\", d e }", textArr)));
    // An empty literal gives an empty array, not null.
    assertArrayEquals(new Object[0], elements(new GaussArray("{}", textArr)));
  }

  @Test
  void arrayLiteralNesting() throws SQLException {
    ArrayDescriptor grid = ArrayDescriptor.getDescriptor("p003_intarr[]", conn);
    // Each row becomes its own Array, the quoted "3" parses as the integer 3, and the inner {} is
    // an empty row.
    Object[] rows = elements(new GaussArray("{{1,2},{\"3\"}, {}}", grid));
    assertArrayEquals(new Object[]{1, 2}, elements(rows[0]));
    assertArrayEquals(new Object[]{3}, elements(rows[1]));
    assertArrayEquals(new Object[0], elements(rows[2]));
    // A brace inside an element of a flat array is malformed.
    ArrayDescriptor intArr = ArrayDescriptor.getDescriptor("int4[]", conn);
    assertThrows(SQLException.class, () -> elements(new GaussArray("{{1,2}}", intArr)));
  }

  @Test
  void malformedArrayLiteralsFail() throws SQLException {
    ArrayDescriptor intArr = ArrayDescriptor.getDescriptor("int4[]", conn);
    // In order: unterminated, empty element, text after the closing brace, no braces, unbalanced
    // nesting, and an escaped brace that leaves the quote open.
    for (String literal : new String[]{"{1,2", "{1,,2}", "{1}x", "1,2", "{{1}", "{\"1\\}"}) {
      assertThrows(SQLException.class, () -> elements(new GaussArray(literal, intArr)), literal);
    }
  }

  @Test
  void recordLiteralQuotesAndEmptyAttributes() throws SQLException {
    StructDescriptor pair = StructDescriptor.getDescriptor("p003_pair", conn);
    // In a record an empty unquoted attribute is null while "" is the empty string; a doubled
    // quote and a backslash escape are both decoded.
    assertArrayEquals(new Object[]{null, "", "x\"y\\z"},
        new GaussStruct("(,\"\",\"x\"\"y\\\\z\")", pair).getAttributes());
    // Unlike array elements, unquoted record attributes keep their surrounding spaces, so " c "
    // stays as it is.
    assertArrayEquals(new Object[]{"a,b", " c ", "d"},
        new GaussStruct("(\"a,b\", c ,d)", pair).getAttributes());
    // the server writes a one-attribute record holding null as ()
    assertArrayEquals(new Object[]{null}, new GaussStruct("()", StructDescriptor.getDescriptor("p003_one", conn)).getAttributes());
    // In order: unterminated, text after the closing parenthesis, two attributes where three are
    // needed, and no parentheses.
    for (String literal : new String[]{"(a,b", "(a,b,c)x", "(a,b)", "a,b,c"}) {
      assertThrows(SQLException.class, () -> new GaussStruct(literal, pair).getAttributes(), literal);
    }
  }
}
