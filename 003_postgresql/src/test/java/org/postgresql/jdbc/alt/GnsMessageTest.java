/*
 * Feeds hand-built GNS wire messages through a loopback socket into GnsConnectionImpl and checks
 * what receiveMsgType, receiveInitMsg and receiveFanMsg parse from them. It then checks how
 * DBConnectionTracker uses init messages and FAN tasks. The receiving helper starts a one-shot
 * peer that waits for the client's startup packet and only then writes the prepared bytes. The
 * tracker is a process-wide singleton, so each test works under its own cluster id to keep its
 * nodes apart from the others'.
 */
package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;

import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.connection.GnsConnectionImpl;
import org.postgresql.jdbc.alt.enums.ClusterRole;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.enums.MasterStatus;
import org.postgresql.jdbc.alt.enums.TaskGnsType;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.util.HostSpec;

/** The GNS messages as the client reads them, and what the tracker makes of them. */
class GnsMessageTest {
    private static final HostSpec A = new HostSpec("10.0.0.1", 5432);
    /**
     * A host name, not an address, so the parsed list shows that a name in an address slot is kept
     * as given.
     */
    private static final HostSpec B = new HostSpec("db1.p003", 5432);
    private static final HostSpec C = new HostSpec("10.0.0.2", 5433);

    /**
     * Fixed-width string field: the UTF-8 bytes are zero-padded to 128, and anything longer would
     * be cut at 128 bytes.
     */
    private static byte[] slot(String value) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), 128);
    }

    /** A GNS connection whose other end reads the startup packet and then sends the message. */
    private static GnsConnectionImpl receiving(ByteArrayOutputStream message) throws IOException {
        // Port 0 takes any free port, and the backlog of 1 is enough because exactly one client
        // connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            // The server socket is a try resource, so it closes once this single accept has been
            // served.
            try (server; Socket socket = server.accept()) {
                // Blocks until the whole startup packet (one byte plus one 128-byte slot) has
                // arrived, so the message is never written ahead of it.
                socket.getInputStream().readNBytes(1 + 128);
                socket.getOutputStream().write(message.toByteArray());
                // Keeps the socket open until the client sends something or closes, so the client
                // can read the whole message first.
                socket.getInputStream().read();
            } catch (IOException e) {
                // the client went away
            }
        });
        // A daemon thread, so a peer still blocked in accept or read cannot keep the JVM alive.
        peer.setDaemon(true);
        peer.start();
        GnsConnectionImpl conn = new GnsConnectionImpl("p003-messages", new HostSpec("127.0.0.1", server.getLocalPort()),
                new Properties());
        conn.connect(SocketFactory.getDefault(), 2000);
        return conn;
    }

    /**
     * Only the fields the tracker tests need: cluster id, hosts and their statuses.
     */
    private static InitDBConnMsg init(String altClusterId, List<HostSpec> hosts, List<Integer> statuses) {
        InitDBConnMsg msg = new InitDBConnMsg();
        msg.setAltClusterId(altClusterId);
        msg.setHostSpecs(hosts);
        msg.setHostStatuses(statuses);
        return msg;
    }

    @Test
    void initMessageListsEachAddressOfANodeWithTheNodeStatus() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('I');
        // The length counts its own 4 bytes, the 4-byte int that follows, and two 400-byte node
        // records, each made of three 128-byte slots and four ints: 4 + 4 + 800 = 808 bytes after
        // the type byte.
        out.writeInt(8 + 2 * 400);
        // Read back as the reconnect timeout in seconds: 5 gives the 5000 ms asserted below.
        out.writeInt(5);
        out.write(slot(A.getHost()));
        out.write(slot(B.getHost()));
        // The first node has two addresses; its empty third slot yields no host.
        out.write(slot(""));
        out.writeInt(5432);
        out.writeInt(FanDBNodeStatus.ACTIVE_MASTER.getValue());
        // The two ints after the status carry the cluster type and role codes; only the last
        // node's pair (1 and 7 below) decides the asserted result.
        out.writeInt(0);
        out.writeInt(1);
        out.write(slot(C.getHost()));
        out.write(slot(""));
        out.write(slot(""));
        out.writeInt(5433);
        out.writeInt(FanDBNodeStatus.DOWN.getValue());
        out.writeInt(1);
        out.writeInt(7);
        GnsConnectionImpl conn = receiving(bytes);
        try {
            assertEquals('I', conn.receiveMsgType());
            InitDBConnMsg msg = conn.receiveInitMsg();
            // Every non-empty address becomes its own HostSpec with its node's port, so 2 + 1
            // addresses give three entries.
            assertEquals(List.of(A, B, C), msg.getHostSpecs());
            // Each address repeats its node's status: ACTIVE_MASTER for A and B, DOWN for C.
            assertEquals(List.of(1, 1, 5), msg.getHostStatuses());
            assertEquals(5000L, msg.getReConnectTimeout());
            // type and role are the cluster's: the last node's codes count, unknown ones give UNKNOWN
            assertEquals(ClusterType.DISTRIBUTED, msg.getDist());
            assertEquals(ClusterRole.UNKNOWN, msg.getClusterRole());
        } finally {
            conn.close();
        }
    }

    @Test
    void fanEventNamesItsHostsAndTheTrackerPicksTheOneWithTacConnections() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('F');
        // 401 bytes: the length itself, the four single bytes below, three slots, two ints and one
        // trailing byte.
        out.writeInt(4 + 4 + 3 * 128 + 8 + 1);
        out.writeByte('F');
        out.writeByte(FanEventType.TAC_SHUT_DOWN_NODE.getValue());
        out.writeByte('r');
        out.writeByte(0);
        out.write(slot("10.0.0.9"));
        // The empty middle slot is dropped, so the remote host list keeps only the first and third
        // addresses, in that order.
        out.write(slot(""));
        out.write(slot("10.0.0.8"));
        out.writeInt(6000);
        out.writeInt(4);
        // Read back as the dnState asserted below.
        out.writeByte(3);
        GnsConnectionImpl conn = receiving(bytes);
        FanTask task;
        try {
            assertEquals('F', conn.receiveMsgType());
            task = conn.receiveFanMsg();
        } finally {
            conn.close();
        }
        assertEquals(TaskGnsType.GNS_CLOSED, task.getGnsType());
        assertEquals(FanEventType.TAC_SHUT_DOWN_NODE, task.getFanEventType());
        assertEquals(MasterStatus.MASTER_DN_INVALID, task.getPriStatus());
        assertEquals(List.of("10.0.0.9", "10.0.0.8"), task.getRemoteHosts());
        assertEquals(FanDBNodeStatus.UNKNOWN, task.getRole());
        assertEquals(3, task.getDnState());

        DBConnectionTracker tracker = DBConnectionTracker.getInstance();
        HostSpec first = new HostSpec("10.0.0.9", 6000);
        HostSpec second = new HostSpec("10.0.0.8", 6000);
        // Both remote hosts of the FAN message are known to this cluster, so fillRemoteHost has
        // two candidates to choose from.
        tracker.initDbConnManager(init("p003-messages", List.of(first, second), List.of(1, 2)));
        // fillRemoteHost looks the hosts up under the task's cluster id, so it must be set first.
        task.setAltClusterId("p003-messages");
        tracker.fillRemoteHost(task);
        // With no connections on either node, the first remote host is chosen.
        assertEquals(first, task.getRemoteHost());
        // A proxy on which every call returns null; it only has to be counted in the second node's
        // connection list.
        tracker.findClusterInfo("p003-messages").get(second).getConnections().add((PGConnection) Proxy.newProxyInstance(
                PGConnection.class.getClassLoader(), new Class<?>[]{PGConnection.class}, (proxy, method, args) -> null));
        tracker.fillRemoteHost(task);
        // Now only the second node holds a connection, and the choice follows it.
        assertEquals(second, task.getRemoteHost());
    }

    @Test
    void nodeAddedByNodeUpIsUpdatedByTheNextInitMessage() {
        DBConnectionTracker tracker = DBConnectionTracker.getInstance();
        HostSpec listed = new HostSpec("10.0.1.1", 5432);
        HostSpec added = new HostSpec("10.0.1.2", 5432);
        tracker.initDbConnManager(init("p003-node-up", List.of(listed), List.of(1)));
        FanTask up = new FanTask();
        up.setAltClusterId("p003-node-up");
        up.setRemoteHost(added);
        up.setRole(FanDBNodeStatus.ACTIVE_SECONDARY);
        // nodeUp adds a node the init message did not list, taking its role from the task.
        tracker.nodeUp(up);
        assertEquals(FanDBNodeStatus.ACTIVE_SECONDARY, tracker.getDBNodeStatusByHost(added));

        // A second init for the same cluster id updates the existing node: status 5 replaces the
        // role that nodeUp set.
        tracker.initDbConnManager(init("p003-node-up", List.of(listed, added), List.of(1, 5)));
        assertEquals(FanDBNodeStatus.DOWN, tracker.getDBNodeStatusByHost(added));
    }
}
