/*
 * Runs against a real node and a stub GNS server at level P. A switchover event must move the
 * session to a new backend and keep its application_name. A second switchover that the GNS ends
 * with a TAC timeout instead of completion must leave the session on the backend it already has.
 */
package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.postgresql.jdbc.alt.Cluster.HOST;
import static org.postgresql.jdbc.alt.Cluster.NODE;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.gns.GnsServer;

/** Job 3: a TAC event on a transparent application continuity (level P) cluster. */
class TacTest {

    @Test
    void switchoverMovesTheSessionWithItsSettingsAndATacTimeoutLeavesIt() throws Exception {
        // Port 0 lets the stub pick a free port; its single node is reported as the master.
        try (GnsServer gns = new GnsServer(0, "postgres", true, List.of(new GnsServer.Node(HOST, NODE, GnsServer.MASTER)));
             Connection connection = Cluster.connect(Cluster.props("P", "p003-tac", gns.getPort()), NODE)) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("set application_name = 'p003 tac'");
            }
            String before = Cluster.query(connection, "select pg_backend_pid()");

            // Returns true when the whole switchover exchange ends within 10000 ms.
            assertTrue(gns.tac(GnsServer.TAC_SWITCHOVER, HOST, NODE, 10000));
            String after = Cluster.query(connection, "select pg_backend_pid()");
            assertNotEquals(before, after);
            assertEquals("p003 tac", Cluster.query(connection, "show application_name"));

            // The GNS reports a TAC timeout instead of TAC complete: the run stops, the session stays.
            gns.sendFan(GnsServer.TAC_SWITCHOVER, HOST, NODE, GnsServer.MASTER);
            // Waits for the driver's ack of this second event, so the timeout arrives while that
            // run is under way.
            assertTrue(gns.awaitAcks(2, 10000));
            gns.sendFan(GnsServer.TAC_TIMEOUT, HOST, NODE, GnsServer.MASTER);
            // Same backend pid: the timed-out run did not reconnect.
            assertEquals(after, Cluster.query(connection, "select pg_backend_pid()"));
        }
    }
}
