/*
 * Checks ProxyFactory, which wraps JDBC objects in proxies built from Replayable hook classes
 * annotated @ProxyFor, running their @Pre methods before each delegated call. Each hook bumps a
 * static counter, and tests compare the counter before and after a call. Objects returned through
 * a proxy, such as statements from a proxied connection, are proxied in turn, and objects with no
 * hooked interface pass through unchanged.
 */
package org.postgresql.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;
import org.postgresql.jdbc.alt.proxy.annotation.Methods;
import org.postgresql.jdbc.alt.proxy.annotation.Pre;
import org.postgresql.jdbc.alt.proxy.annotation.ProxyFor;
import org.postgresql.jdbc.alt.proxy.annotation.Signature;
import org.postgresql.jdbc.alt.replay.Replayable;

public class ProxyFactoryTest {
  /**
   * Static and shared by every test, so each test snapshots a counter and checks the difference,
   * not an absolute value.
   */
  static final AtomicInteger CONNECTION_CALLS = new AtomicInteger();
  static final AtomicInteger CREATE_STATEMENT_CALLS = new AtomicInteger();
  static final AtomicInteger STATEMENT_CALLS = new AtomicInteger();
  static final AtomicInteger BLOB_CALLS = new AtomicInteger();
  static final AtomicInteger LOB_CALLS = new AtomicInteger();

  @ProxyFor(Connection.class)
  public static class ConnectionHooks implements Replayable {
    @Pre
    public void beforeCall(Object proxy) {
      CONNECTION_CALLS.incrementAndGet();
    }

    @Pre
    @Methods(signatures = @Signature(name = "createStatement"))
    public void beforeCreateStatement(Object proxy) {
      CREATE_STATEMENT_CALLS.incrementAndGet();
    }
  }

  @ProxyFor(Statement.class)
  public static class StatementHooks implements Replayable {
    @Pre
    public void beforeCall(Object proxy) {
      STATEMENT_CALLS.incrementAndGet();
    }
  }

  @ProxyFor(Blob.class)
  public static class BlobHooks implements Replayable {
    @Pre
    public void beforeCall(Object proxy) {
      BLOB_CALLS.incrementAndGet();
    }
  }

  @ProxyFor({Blob.class, Clob.class})
  public static class LobHooks implements Replayable {
    @Pre
    public void beforeCall(Object proxy) {
      LOB_CALLS.incrementAndGet();
    }
  }

  @ProxyFor(SerialBlob.class)
  public static class ClassOnlyHooks implements Replayable {
  }

  @Test
  void preHooksRunBeforeDelegatedCalls() throws SQLException {
    ProxyFactory factory = new ProxyFactory(Arrays.asList(ConnectionHooks.class, StatementHooks.class));
    try (Connection real = LocalPg.connect()) {
      Connection proxy = (Connection) factory.proxyFor(real);
      // The proxy is itself an instance of the hook class while also implementing Connection.
      assertTrue(proxy instanceof ConnectionHooks);
      // Proxying an existing proxy returns it as is, so objects are never wrapped twice.
      assertSame(proxy, factory.proxyFor(proxy));

      int connectionCalls = CONNECTION_CALLS.get();
      assertTrue(proxy.isValid(1));
      assertEquals(connectionCalls + 1, CONNECTION_CALLS.get());

      int createCalls = CREATE_STATEMENT_CALLS.get();
      try (Statement statement = proxy.createStatement()) {
        assertEquals(createCalls + 1, CREATE_STATEMENT_CALLS.get());
        assertEquals(connectionCalls + 1, CONNECTION_CALLS.get());
        assertTrue(statement instanceof StatementHooks);
        int statementCalls = STATEMENT_CALLS.get();
        // Only executeQuery counts here; calls on the ResultSet hit no StatementHooks.
        try (ResultSet rs = statement.executeQuery("select 41 + 1")) {
          rs.next();
          assertEquals(42, rs.getInt(1));
        }
        assertEquals(statementCalls + 1, STATEMENT_CALLS.get());
      }
    }
  }

  @Test
  void longParametersTakeTwoSlots() throws SQLException {
    ProxyFactory factory = new ProxyFactory(Collections.singletonList(BlobHooks.class));
    Blob proxy = (Blob) factory.proxyFor(new SerialBlob(new byte[]{1, 2, 3, 4}));
    int calls = BLOB_CALLS.get();
    assertArrayEquals(new byte[]{2, 3}, proxy.getBytes(2L, 2));
    assertEquals(3L, proxy.position(new byte[]{3, 4}, 1L));
    assertEquals(1, proxy.setBytes(4L, new byte[]{9, 8, 7}, 1, 1));
    assertArrayEquals(new byte[]{1, 2, 3, 8}, proxy.getBytes(1L, 4));
    assertEquals(calls + 4, BLOB_CALLS.get());
  }

  @Test
  void anInterfaceListedSecondGetsTheGeneralPre() throws SQLException {
    // LobHooks names Blob first and Clob second, and a Clob still runs the general @Pre once per
    // call.
    Clob proxy = (Clob) new ProxyFactory(Collections.singletonList(LobHooks.class)).proxyFor(new SerialClob(new char[]{'a'}));
    int calls = LOB_CALLS.get();
    assertEquals(1L, proxy.length());
    assertEquals(calls + 1, LOB_CALLS.get());
  }

  @Test
  void objectsWithoutAProxiedInterfaceStayAsTheyAre() throws SQLException {
    // ClassOnlyHooks names a class, not an interface, so a SerialBlob is returned as the same
    // object and null stays null.
    ProxyFactory factory = new ProxyFactory(Collections.singletonList(ClassOnlyHooks.class));
    SerialBlob blob = new SerialBlob(new byte[]{1});
    assertSame(blob, factory.proxyFor(blob));
    assertEquals(null, factory.proxyFor(null));
  }
}
