/*
 * Checks each dispatcher feature end to end through DriverManager against Cluster's primary and
 * two standbys. The node that served a statement is identified by the inet_server_port() it
 * returns. All tests share the dispatcher_t table. Some terminate backends or stop the primary.
 * The outage test restarts the primary and waits for it before finishing.
 */
package org.postgresql.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.entity.FakeConnection;
import org.postgresql.dispatcher.vendor.PgConnection;
import org.postgresql.util.PSQLException;

/** One test per job of the part, through DriverManager, against the primary and its standbys. */
class DispatchJobsTest {
    /**
     * Column 1 feeds Cluster.port. Column 2 is true only on a node in recovery, that is, a
     * standby.
     */
    private static final String WHERE = "select inet_server_port(), pg_is_in_recovery()";

    private static int readPort(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            return Cluster.port(st.executeQuery(WHERE));
        }
    }

    /** The node connections: the primary's first, then the standbys'. */
    private static List<Connection> nodes(Connection c) throws SQLException {
        // Reaching the node connections through unwrap lets a check run on one chosen node,
        // bypassing the dispatcher's routing.
        DispatchConnection dc = c.unwrap(DispatchConnection.class);
        List<Connection> nodes = new ArrayList<>();
        nodes.add(dc.getMainConn());
        nodes.addAll(dc.getAllSlaveConn());
        return nodes;
    }

    /**
     * Returns the first column of the first row as text. It is used with SHOW and count queries on
     * a single node.
     */
    private static String show(Connection node, String sql) throws SQLException {
        try (Statement st = node.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void connectGivesOneConnectionAndADownStandbyBecomesFake() throws SQLException {
        try (Connection c = Cluster.connect(Cluster.props())) {
            assertInstanceOf(DispatchConnection.class, c);
            int port = readPort(c);
            // With the default properties, a select in autocommit is served by a standby.
            assertTrue(port == Cluster.STANDBY1 || port == Cluster.STANDBY2, "read on a standby: " + port);
        }
        Properties p = Cluster.props();
        p.setProperty("slavePort", Cluster.STANDBY1 + ",5499"); // nothing listens on 5499
        try (Connection c = Cluster.connect(p)) {
            List<Connection> standbys = c.unwrap(DispatchConnection.class).getAllSlaveConn();
            // Exactly one standby is replaced by a FakeConnection, and the reads keep landing on
            // the live one.
            assertEquals(1, standbys.stream().filter(s -> s instanceof FakeConnection).count());
            for (int i = 0; i < 3; i++) {
                assertEquals(Cluster.STANDBY1, readPort(c));
            }
        }
        Properties wrong = Cluster.props();
        // Two node names for three nodes (the primary plus two standbys) must fail already at
        // connect time.
        wrong.setProperty("nodeList", "n1,n2");
        PSQLException e = assertThrows(PSQLException.class, () -> Cluster.connect(wrong));
        assertTrue(e.getMessage().contains("does not match the number of nodes"), e.getMessage());
    }

    @Test
    void readsGoToAStandbyWritesAndTransactionsToThePrimarySetToAll() throws SQLException {
        try (Connection c = Cluster.connect(Cluster.props())) {
            try (Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery(WHERE);
                rs.next();
                assertTrue(rs.getBoolean(2), "select in autocommit on a standby");
                // An insert that returns rows is still routed to the primary.
                assertEquals(Cluster.PRIMARY, Cluster.port(
                        st.executeQuery("insert into dispatcher_t values (1, inet_server_port()) returning port")));
                st.execute("set work_mem = '7MB'");
            }
            // A SET sent once through the dispatcher must show up on every node connection.
            for (Connection node : nodes(c)) {
                assertEquals("7MB", show(node, "show work_mem"));
            }
            try (PreparedStatement ps = c.prepareStatement(WHERE, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE, ResultSet.HOLD_CURSORS_OVER_COMMIT)) {
                // The getters report the requested concurrency and holdability.
                assertEquals(ResultSet.CONCUR_UPDATABLE, ps.getResultSetConcurrency());
                assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, ps.getResultSetHoldability());
            }
            c.setAutoCommit(false);
            // Once autocommit is off, even a plain select goes to the primary.
            try (PreparedStatement ps = c.prepareStatement("select inet_server_port() where ? > 0")) {
                ps.setInt(1, 1);
                assertEquals(Cluster.PRIMARY, Cluster.port(ps.executeQuery()));
            }
            try (Statement st = c.createStatement()) {
                st.executeUpdate("insert into dispatcher_t values (2, inet_server_port())");
                assertEquals(Cluster.PRIMARY, readPort(c));
            }
            c.rollback();
            c.setAutoCommit(true);
            // After the rollback and autocommit back on, reads leave the primary again.
            assertNotEquals(Cluster.PRIMARY, readPort(c));
        }
    }

    @Test
    void standbyChoiceFollowsTheStrategy() throws SQLException {
        Set<Integer> ports = new HashSet<>();
        try (Connection c = Cluster.connect(Cluster.props())) {
            for (int i = 0; i < 4; i++) {
                ports.add(readPort(c));
            }
        }
        // Four reads under the default strategy touch both standbys.
        assertEquals(Set.of(Cluster.STANDBY1, Cluster.STANDBY2), ports, "round robin over the standbys");

        Properties stable = Cluster.props();
        // stableSlave pins one standby for the connection's life.
        stable.setProperty("stableSlave", "true");
        try (Connection c = Cluster.connect(stable)) {
            int first = readPort(c);
            for (int i = 0; i < 3; i++) {
                assertEquals(first, readPort(c), "one standby for the connection");
            }
        }

        Properties primaryShare = Cluster.props();
        primaryShare.setProperty("hostLoadRate", "100");
        try (Connection c = Cluster.connect(primaryShare)) {
            assertEquals(Cluster.PRIMARY, readPort(c), "the primary takes 100% of the reads");
        }

        Properties byLoad = Cluster.props();
        // With loadBalanceStrategy 3, four reads still reach both standbys.
        byLoad.setProperty("loadBalanceStrategy", "3");
        ports.clear();
        try (Connection c = Cluster.connect(byLoad)) {
            for (int i = 0; i < 4; i++) {
                ports.add(readPort(c));
            }
        }
        assertEquals(Set.of(Cluster.STANDBY1, Cluster.STANDBY2), ports, "the load spreads over both standbys");
    }

    @Test
    void sessionSettingsReachEveryNodeAndARebuiltStandby() throws SQLException {
        try (Connection c = Cluster.connect(Cluster.props())) {
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            c.setSchema("dispatcher_s");
            c.setReadOnly(true);
            c.setAutoCommit(false);
            // Each setting made on the dispatcher connection is checked on each node connection.
            for (Connection node : nodes(c)) {
                assertEquals("dispatcher_s", node.getSchema());
                assertEquals(Connection.TRANSACTION_REPEATABLE_READ, node.getTransactionIsolation());
                assertTrue(node.isReadOnly());
                assertFalse(node.getAutoCommit());
            }
            DispatchConnection dc = c.unwrap(DispatchConnection.class);
            dc.execSQLUpdate("set work_mem = '5MB'"); // the driver's update path: no rows come back
            assertEquals("5MB", show(dc.getMainConn(), "show work_mem"));
            // Closing a standby and asking for it again must give a fresh, open PgConnection that
            // carries the session settings.
            dc.getSlaveConnection("slave0").close();
            Connection rebuilt = dc.getSlaveConnection("slave0");
            assertInstanceOf(PgConnection.class, rebuilt);
            assertFalse(rebuilt.isClosed());
            assertEquals("dispatcher_s", rebuilt.getSchema());
            assertEquals(Connection.TRANSACTION_REPEATABLE_READ, rebuilt.getTransactionIsolation());
            assertTrue(rebuilt.isReadOnly());
            assertFalse(rebuilt.getAutoCommit());
            // Ends the transaction opened by setAutoCommit(false).
            c.rollback();
        }
    }

    @Test
    void primaryCheckReplacesAPrimaryInRecovery() throws SQLException {
        Properties p = Cluster.props();
        p.setProperty("masterCheck", "true");
        p.setProperty("slavePort", Cluster.PRIMARY + "," + Cluster.STANDBY2);
        // Called here because this connection is opened with DriverManager directly, not through
        // Cluster.connect.
        Cluster.ready();
        // the URL names a standby as the primary
        try (Connection c = java.sql.DriverManager.getConnection(Cluster.url(Cluster.STANDBY1), p)) {
            PgConnection main = (PgConnection) c.unwrap(DispatchConnection.class).getMainConn();
            // With masterCheck, the URL points at standby 5434 and the real primary is listed
            // among the standbys. The main connection must still end up on 5433, and writes go
            // there.
            assertEquals(Cluster.PRIMARY, main.getHostPort());
            try (Statement st = c.createStatement()) {
                assertEquals(Cluster.PRIMARY, Cluster.port(
                        st.executeQuery("insert into dispatcher_t values (3, inet_server_port()) returning port")));
            }
        }
    }

    @Test
    void aStandbyConnectionErrorMovesTheStatementElsewhereWithinTheRetries() throws SQLException {
        Properties p = Cluster.props();
        // One retry with no wait between attempts.
        p.setProperty("retryTimes", "1");
        p.setProperty("retryInterval", "0");
        try (Connection c = Cluster.connect(p);
             PreparedStatement ps = c.prepareStatement("select inet_server_port(), pg_backend_pid(), ?::int")) {
            ps.setInt(1, 7);
            ResultSet rs = ps.executeQuery();
            rs.next();
            int port = rs.getInt(1);
            // Kills the backend that served the first execution, so the next execution meets a
            // connection error on that standby.
            terminate(port, rs.getInt(2));
            rs = ps.executeQuery();
            rs.next();
            // The retry ran on the other standby with the bound 7 carried over. The connection
            // stays open, and the failed standby is now fake.
            assertNotEquals(port, rs.getInt(1));
            assertTrue(rs.getInt(1) == Cluster.STANDBY1 || rs.getInt(1) == Cluster.STANDBY2, "on the other standby");
            assertEquals(7, rs.getInt(3), "the bound parameter moved with the statement");
            assertFalse(c.isClosed());
            long fakes = c.unwrap(DispatchConnection.class).getAllSlaveConn().stream()
                    .filter(s -> s instanceof FakeConnection).count();
            assertEquals(1, fakes, "the failed standby is marked fake");
        }
        // Default properties mean no retries, so the error reaches the caller and the dispatcher
        // connection is closed.
        Properties noRetry = Cluster.props();
        try (Connection c = Cluster.connect(noRetry); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select inet_server_port(), pg_backend_pid()");
            rs.next();
            terminate(rs.getInt(1), rs.getInt(2));
            assertThrows(SQLException.class, () -> st.executeQuery(WHERE));
            assertTrue(c.isClosed(), "without retries a connection error closes the connection");
        }
    }

    /**
     * Uses a separate plain connection to the same node to end the backend with the given pid.
     */
    private static void terminate(int port, int pid) throws SQLException {
        try (Connection admin = Cluster.plain(port, "postgres");
             PreparedStatement ps = admin.prepareStatement("select pg_terminate_backend(?)")) {
            ps.setInt(1, pid);
            ps.executeQuery().close();
        }
    }

    @Test
    void eachConnectionIsServedWithItsOwnPasswordAndHostLoadRate() throws SQLException {
        Properties wrong = Cluster.props();
        wrong.setProperty("nodeList", "own1,own2,own3"); // a cluster that no other test has used
        wrong.setProperty("password", "wrong");
        // The wrong password fails either at connect or at the first write.
        assertThrows(SQLException.class, () -> {
            try (Connection c = Cluster.connect(wrong); Statement st = c.createStatement()) {
                st.executeUpdate("insert into dispatcher_t values (4, 0)");
            }
        });
        Properties right = Cluster.props();
        right.setProperty("nodeList", "own1,own2,own3");
        // The same node names with the right password succeed, so the password is taken per
        // connection rather than from the earlier attempt.
        try (Connection c = Cluster.connect(right); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("insert into dispatcher_t values (4, 0)"));
        }

        Properties byLoad = Cluster.props();
        byLoad.setProperty("nodeList", "load1,load2,load3");
        byLoad.setProperty("loadBalanceStrategy", "3");
        byLoad.setProperty("hostLoadRate", "50");
        // The first connection on the load cluster uses hostLoadRate 50. The second uses 0 and
        // must keep all eight reads off the primary, showing that each connection's own rate
        // applies.
        Cluster.connect(byLoad).close();
        byLoad.setProperty("hostLoadRate", "0");
        try (Connection c = Cluster.connect(byLoad)) {
            for (int i = 0; i < 8; i++) {
                assertNotEquals(Cluster.PRIMARY, readPort(c), "hostLoadRate 0 keeps the reads off the primary");
            }
        }
    }

    @Test
    void aWriteOutlastsAPrimaryOutageLongerThanTheMonitorInterval() throws Exception {
        Properties p = Cluster.props();
        // Up to 20 retries one unit apart, and writes are retried too.
        p.setProperty("retryTimes", "20");
        p.setProperty("retryInterval", "1");
        p.setProperty("writeIsRetry", "true");
        try (Connection c = Cluster.connect(p); Statement st = c.createStatement()) {
            // Clears earlier rows with id 6 so that the final count can only be 1 if the insert
            // landed once.
            st.executeUpdate("delete from dispatcher_t where id = 6");
            // The primary stops immediately and a background thread starts it again after 7000 ms.
            // Meanwhile the insert must keep retrying until the primary is back.
            Cluster.primary("stop");
            Thread restart = new Thread(() -> {
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Cluster.primary("start");
            });
            restart.start();
            try {
                assertEquals(1, st.executeUpdate("insert into dispatcher_t values (6, 0)"));
            } finally {
                // The join runs in finally, so the test does not end before the primary has been
                // started again, even when the insert fails.
                restart.join();
            }
            // A later write on the same statement still works after the outage.
            assertEquals(1, st.executeUpdate("insert into dispatcher_t values (7, 0)"));
        }
        try (Connection c = Cluster.plain(Cluster.PRIMARY, Cluster.DB)) {
            // Counted on a plain primary connection: exactly one row shows the retried insert was
            // applied only once.
            assertEquals("1", show(c, "select count(*) from dispatcher_t where id = 6"), "the write landed once");
        }
    }

    @Test
    void callableStatementsThroughPrepareCall() throws SQLException {
        try (Connection c = Cluster.connect(Cluster.props());
             CallableStatement cs = c.prepareCall("{? = call upper(?)}")) {
            // The out parameter registered through the dispatcher must come back with the
            // upper-cased input.
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, "dispatch");
            cs.execute();
            assertEquals("DISPATCH", cs.getString(1));
        }
    }
}
