/*
 * Checks which nodes a TAC event flags as under maintenance at the moment the driver acknowledges
 * it. cluster registers a three-node cluster of the given type in the tracker singleton.
 * maintenanceAtAck runs one TacTaskProcessingTask on this thread over a proxy GNS connection that
 * records the flagged nodes when sendAckPacket is called. Later calls on the same cluster see no
 * flags from earlier runs, so each run's flags are cleared before the next one.
 */
package org.postgresql.jdbc.alt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.postgresql.jdbc.alt.cluster.ALTClusterContext;
import org.postgresql.jdbc.alt.connection.GnsConnection;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.enums.MasterStatus;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.jdbc.alt.tac.TacTaskProcessingTask;
import org.postgresql.jdbc.alt.tac.TacTracker;
import org.postgresql.util.HostSpec;

/** Which nodes a TAC event puts under maintenance before the driver acknowledges it. */
class TacStepTest {
    private static final HostSpec MASTER = new HostSpec("10.0.2.1", 5432);
    private static final HostSpec STANDBY = new HostSpec("10.0.2.2", 5432);
    private static final HostSpec OTHER = new HostSpec("10.0.2.3", 5432);
    private static final Set<HostSpec> ALL = Set.of(MASTER, STANDBY, OTHER);

    /**
     * The type goes into the id, so the two tests never share tracker state; statuses 1, 2, 2 make
     * MASTER the node with status 1.
     */
    private static String cluster(ClusterType type) {
        String altClusterId = "p003-tac-steps-" + type;
        InitDBConnMsg msg = new InitDBConnMsg();
        msg.setAltClusterId(altClusterId);
        msg.setHostSpecs(List.of(MASTER, STANDBY, OTHER));
        msg.setHostStatuses(List.of(1, 2, 2));
        msg.setDist(type);
        DBConnectionTracker.getInstance().initDbConnManager(msg);
        return altClusterId;
    }

    /**
     * Runs the TAC task of the event; the nodes under maintenance when it sends its ack, or null
     * when it sends none. The ack fails, which ends the run there.
     */
    private static Set<HostSpec> maintenanceAtAck(String altClusterId, FanEventType event, HostSpec host,
            List<String> remoteHosts, MasterStatus priStatus) {
        // A one-slot array, so the lambda can store the snapshot; it stays null when no ack is
        // sent.
        Set<HostSpec>[] atAck = new Set[1];
        GnsConnection gns = (GnsConnection) Proxy.newProxyInstance(GnsConnection.class.getClassLoader(),
                new Class<?>[]{GnsConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendAckPacket")) {
                        atAck[0] = new HashSet<>();
                        // Takes a snapshot of the flags at the moment of the ack, before the run
                        // can change them again.
                        DBConnectionTracker.getInstance().findClusterInfo(altClusterId).forEach((spec, node) -> {
                            if (node.getIsInTacStatus()) {
                                atAck[0].add(spec);
                            }
                        });
                        // A checked exception thrown from a proxy passes through only if
                        // sendAckPacket declares it; otherwise it would arrive wrapped in
                        // UndeclaredThrowableException.
                        throw new IOException("stop here");
                    }
                    // Every other GnsConnection call does nothing.
                    return null;
                });
        FanTask task = new FanTask();
        task.setAltClusterId(altClusterId);
        task.setFanEventType(event);
        task.setRemoteHost(host);
        task.setRemoteHosts(remoteHosts);
        task.setPriStatus(priStatus);
        task.setConn(gns);
        // Runs on this thread with a fresh context, so the snapshot exists when run returns.
        new TacTaskProcessingTask(task, new ALTClusterContext()).run();
        // Even a run cut short by the failed ack must leave the TAC process, or the next event on
        // this cluster could not start.
        assertFalse(TacTracker.getInstance().isInTacProcess(altClusterId));
        return atAck[0];
    }

    @Test
    void centralizedClusterEvents() {
        String id = cluster(ClusterType.CENTRALIZED);
        List<String> none = List.of();
        MasterStatus valid = MasterStatus.MASTER_DN_NOT_INVALID;
        // Shutting down everything flags all three nodes, with no node given.
        assertEquals(ALL, maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_ALL, null, none, valid));
        // A node or DN shutdown flags only the named node.
        assertEquals(Set.of(STANDBY), maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_NODE, STANDBY, none, valid));
        assertEquals(Set.of(OTHER), maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_DN, OTHER, none, valid));
        assertEquals(Set.of(STANDBY), maintenanceAtAck(id, FanEventType.TAC_SWITCHER_OVER, STANDBY, none, valid));
        // a switchover that names no known node takes the primary
        assertEquals(Set.of(MASTER), maintenanceAtAck(id, FanEventType.TAC_SWITCHER_OVER, null, none, valid));
        // a node event for a node the cluster lacks, or a FAN event that is no TAC event, is not acknowledged
        assertNull(maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_NODE, new HostSpec("10.0.2.9", 5432), none, valid));
        assertNull(maintenanceAtAck(id, FanEventType.NODE_DOWN, MASTER, none, valid));
    }

    @Test
    void distributedClusterEvents() {
        // In a distributed cluster, the remote host list and the primary-DN status decide how far
        // an event reaches.
        String id = cluster(ClusterType.DISTRIBUTED);
        // A non-empty remote host list marks the closing node as a CN.
        List<String> cn = List.of(STANDBY.getHost());
        List<String> none = List.of();
        // a closing CN takes its node, a closing primary DN every node
        assertEquals(Set.of(STANDBY), maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_NODE, STANDBY, cn,
                MasterStatus.MASTER_DN_NOT_INVALID));
        assertEquals(ALL, maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_NODE, STANDBY, none, MasterStatus.MASTER_DN_INVALID));
        assertEquals(ALL, maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_DN, null, none, MasterStatus.MASTER_DN_INVALID));
        // An empty set rather than null: the ack is sent, but with no node flagged.
        assertEquals(Set.of(), maintenanceAtAck(id, FanEventType.TAC_SHUT_DOWN_DN, null, none, MasterStatus.MASTER_DN_NOT_INVALID));
        // A switchover here flags every node, not only the named one.
        assertEquals(ALL, maintenanceAtAck(id, FanEventType.TAC_SWITCHER_OVER, MASTER, none, MasterStatus.MASTER_DN_NOT_INVALID));
    }
}
