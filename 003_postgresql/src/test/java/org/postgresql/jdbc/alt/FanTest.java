/*
 * Drives FAN events from a GnsServer through a connection opened at level C on two local nodes.
 * The first test sends node-down for the master, waits for the open connection to close and the
 * callback to fire, checks that new connections skip that node until a node-up event restores it,
 * then reconnects to it. The second test registers two one-host clusters in the singleton
 * DBConnectionTracker and checks that a reported status lands in the cluster that holds the host.
 * Node statuses are kept in the shared tracker, so these ports are listed by no other test's
 * cluster.
 */
package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.postgresql.jdbc.alt.Cluster.HOST;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.util.HostSpec;

import stubs.gns.GnsServer;

/** Job 2: FAN node-down and node-up events on a fast connection failover (level C) cluster. */
class FanTest {
    // nodes that no other test's cluster lists: the node statuses are looked up by host
    private static final int NODE = 5434;
    private static final int OTHER_NODE = 5435;

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
     * fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void nodeDownClosesAndSkipsTheNodeUntilNodeUp() throws Exception {
        // Port 0 lets the server take any free port; NODE is announced as master and OTHER_NODE as
        // standby.
        try (GnsServer gns = new GnsServer(0, "postgres", true, List.of(
                new GnsServer.Node(HOST, NODE, GnsServer.MASTER), new GnsServer.Node(HOST, OTHER_NODE, GnsServer.STANDBY)))) {
            Properties props = Cluster.props("C", "p003-fan", gns.getPort());
            List<FanEventType> heard = new CopyOnWriteArrayList<>();
            Connection first = Cluster.connect(props, NODE, OTHER_NODE);
            // The master is listed first and is where the connection lands.
            assertEquals(String.valueOf(NODE), Cluster.query(first, "select inet_server_port()"));
            ((AltPgConnection) first).setFanCallbackFunc((conn, event) -> heard.add(event));

            gns.sendFan(GnsServer.NODE_DOWN, HOST, NODE, GnsServer.DOWN);
            // isClosed is polled, and an exception counts as not yet closed so polling goes on.
            await(() -> {
                try {
                    return first.isClosed();
                } catch (Exception e) {
                    return false;
                }
            });
            // The callback heard exactly one event, the node-down.
            assertEquals(List.of(FanEventType.NODE_DOWN), heard);
            // With NODE marked down, the same host list now connects to OTHER_NODE, and a list
            // holding only NODE fails.
            try (Connection next = Cluster.connect(props, NODE, OTHER_NODE)) {
                assertEquals(String.valueOf(OTHER_NODE), Cluster.query(next, "select inet_server_port()"));
            }
            assertThrows(SQLException.class, () -> Cluster.connect(props, NODE));

            // The node-up event is handled asynchronously, so the tracker status is awaited before
            // reconnecting.
            gns.sendFan(GnsServer.NODE_UP, HOST, NODE, GnsServer.MASTER);
            await(() -> DBConnectionTracker.getInstance().getDBNodeStatusByHost(new HostSpec(HOST, NODE))
                    == FanDBNodeStatus.ACTIVE_MASTER);
            try (Connection back = Cluster.connect(props, NODE, OTHER_NODE)) {
                assertEquals(String.valueOf(NODE), Cluster.query(back, "select inet_server_port()"));
            }
            // The connection was already closed by the node-down event; closing it again is a
            // no-op under JDBC.
            first.close();
        }
    }

    @Test
    void reportedStatusReachesTheClusterThatHoldsTheHost() {
        DBConnectionTracker tracker = DBConnectionTracker.getInstance();
        // each cluster lacks the other's host, so one of them is iterated before the cluster of its host
        List<HostSpec> hosts = List.of(new HostSpec("report-a.p003", 5432), new HostSpec("report-b.p003", 5432));
        for (HostSpec host : hosts) {
            InitDBConnMsg msg = new InitDBConnMsg();
            msg.setAltClusterId("p003-report-" + host.getHost());
            msg.setHostSpecs(List.of(host));
            msg.setHostStatuses(List.of(1));
            tracker.initDbConnManager(msg);
            // Maps each host to itself so the status lookup by host resolves.
            tracker.recordIPMap(host, host);
        }
        for (HostSpec host : hosts) {
            // Reading DOWN back for both hosts shows the report reached the holding cluster
            // regardless of search order.
            tracker.reportDBNodeStatus(host, FanDBNodeStatus.DOWN);
            assertEquals(FanDBNodeStatus.DOWN, tracker.getDBNodeStatusByHost(host));
        }
    }
}
