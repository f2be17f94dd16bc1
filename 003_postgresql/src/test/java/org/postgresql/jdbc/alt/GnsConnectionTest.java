/*
 * Opening a connection with level C properties makes the driver log in to the GNS server, load the
 * announced node roles into DBConnectionTracker, send heartbeats, and log in again when a server
 * returns on the same port after an outage. A wrong password or an unreachable GNS still yields a
 * working SQL connection, with no login counted and no GNS state recorded for those cluster ids.
 */
package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.postgresql.jdbc.alt.Cluster.HOST;
import static org.postgresql.jdbc.alt.Cluster.NODE;
import static org.postgresql.jdbc.alt.Cluster.OTHER_NODE;

import java.net.ServerSocket;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.util.HostSpec;

import stubs.gns.GnsServer;

/** Job 1: the GNS connection behind a connection opened with the part's properties. */
class GnsConnectionTest {
    private static final List<GnsServer.Node> NODES = List.of(new GnsServer.Node(HOST, NODE, GnsServer.MASTER),
            new GnsServer.Node(HOST, OTHER_NODE, GnsServer.STANDBY));

    @Test
    void monitorAuthenticatesTracksTheNodesKeepsHeartbeatsAndReconnects() throws Exception {
        DBConnectionTracker tracker = DBConnectionTracker.getInstance();
        // Not in try-with-resources because it is closed mid-test to cut the GNS link; its port is
        // kept for the restart.
        GnsServer gns = new GnsServer(0, "postgres", true, NODES);
        int port = gns.getPort();
        try (Connection connection = Cluster.connect(Cluster.props("C", "p003-gns", port), NODE)) {
            assertInstanceOf(AltPgConnection.class, connection);
            // Both roles come from the node list the GNS server announced, including the node this
            // connection did not use.
            assertEquals(FanDBNodeStatus.ACTIVE_MASTER, tracker.getDBNodeStatusByHost(new HostSpec(HOST, NODE)));
            assertEquals(FanDBNodeStatus.ACTIVE_SECONDARY, tracker.getDBNodeStatusByHost(new HostSpec(HOST, OTHER_NODE)));
            assertTrue(gns.awaitHeartbeats(1, 5000));

            // The replacement on the same port must see a fresh login within 10 s and then a
            // heartbeat.
            gns.close();
            try (GnsServer back = new GnsServer(port, "postgres", false, NODES)) {
                assertTrue(back.awaitLogins(1, 10000));
                assertTrue(back.awaitHeartbeats(1, 5000));
            }
            // The SQL connection keeps working across the GNS outage.
            assertEquals("1", Cluster.query(connection, "select 1"));
        }
    }

    @Test
    void wrongPasswordOrNoGnsLeavesAPlainConnection() throws Exception {
        // Binding and releasing a server socket yields a port with no listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (GnsServer gns = new GnsServer(0, "not-the-password", true, NODES);
             Connection refused = Cluster.connect(Cluster.props("C", "p003-gns-refused", gns.getPort()), NODE);
             Connection unreachable = Cluster.connect(Cluster.props("C", "p003-gns-unreachable", closedPort), NODE)) {
            assertEquals("1", Cluster.query(refused, "select 1"));
            assertEquals("1", Cluster.query(unreachable, "select 1"));
            // The server counted no login for the wrong password.
            assertEquals(0, gns.logins());
            assertFalse(DBConnectionTracker.getInstance().isGnsInit("p003-gns-refused"));
            assertFalse(DBConnectionTracker.getInstance().isGnsInit("p003-gns-unreachable"));
        }
    }
}
