package org.postgresql.jdbc.alt.tac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.AltConnection;
import org.postgresql.jdbc.alt.batch.TacBatchExecution;
import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.enums.TaskCnType;
import org.postgresql.jdbc.alt.enums.TaskMasterDnType;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.FanDBNodeInfo;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * The TAC state of each cluster while a TAC run is going on: which nodes are under maintenance,
 * whether the run timed out, and which threads wait for it.
 */
public class TacTracker {
    private static final Log LOGGER = Logger.getLogger(TacTracker.class.getName());

    /**
     * How long the connections of the maintenance nodes may take to finish their transactions.
     */
    private static final long DRAIN_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private static final long DRAIN_POLL_MILLIS = 10L;

    /**
     * How long the session settings of all connections may take to be read.
     */
    private static final long QUERY_GUC_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private final Map<String, TacClusterInfo> tacClusters = new ConcurrentHashMap<>();

    private TacTracker() {
    }

    private static final class InstanceHolder {
        static final TacTracker INSTANCE = new TacTracker();
    }

    public static TacTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isInTacProcess(String altClusterId) {
        return tacClusters.containsKey(altClusterId);
    }

    public boolean tacIsTimeOut(String altClusterId) {
        TacClusterInfo info = tacClusters.get(altClusterId);
        return info != null && info.getIsTimeOut();
    }

    /**
     * Marks the running TAC of the cluster as timed out, so it stops instead of reconnecting.
     */
    public void startStopTac(String altClusterId) {
        TacClusterInfo info = tacClusters.get(altClusterId);
        if (info != null) {
            info.setIsTimeOut(true);
        }
    }

    /**
     * Shut-down of the whole cluster: every node is under maintenance.
     */
    public void tacShutDownAll(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo) {
        prepare(task.getAltClusterId(), new ArrayList<>(clusterInfo.values()));
    }

    /**
     * Shut-down of one node.
     */
    public void tacShutDownNode(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo, FanDBNodeInfo currentNode) {
        prepare(task.getAltClusterId(), singleton(currentNode));
    }

    /**
     * Shut-down of a node of a distributed cluster: the node itself when its CN closes, and every
     * node when the primary DN closes too (each CN session may use it).
     */
    public void tacDistShutDownNode(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo, FanDBNodeInfo currentNode) {
        // by identity: nodes without connections are equal by value
        Set<FanDBNodeInfo> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
        if (task.getCnType() == TaskCnType.CN_CLOSED) {
            nodes.add(currentNode);
        }
        if (task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_CLOSED) {
            nodes.addAll(clusterInfo.values());
        }
        prepare(task.getAltClusterId(), new ArrayList<>(nodes));
    }

    /**
     * Shut-down of a DN of a centralized cluster: the node serving it.
     */
    public void tacShutDownDn(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo, FanDBNodeInfo currentNode) {
        prepare(task.getAltClusterId(), singleton(currentNode));
    }

    /**
     * Loss of the primary DN of a distributed cluster: every node's sessions use it.
     */
    public void tacDistShutDownDnMaster(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo) {
        prepare(task.getAltClusterId(), new ArrayList<>(clusterInfo.values()));
    }

    /**
     * Switchover: the node named by the event, or else the current primary, is under
     * maintenance.
     */
    public void tacSwitchoverNode(FanTask task, Map<HostSpec, FanDBNodeInfo> clusterInfo) {
        List<FanDBNodeInfo> nodes = new ArrayList<>();
        FanDBNodeInfo named = task.getRemoteHost() == null ? null : clusterInfo.get(task.getRemoteHost());
        if (named != null) {
            nodes.add(named);
        } else {
            for (FanDBNodeInfo node : clusterInfo.values()) {
                if (node.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
                    nodes.add(node);
                }
            }
        }
        prepare(task.getAltClusterId(), nodes);
    }

    /**
     * Registers the run, then suspends each TAC connection of the nodes at its next idle point
     * and waits for all of them; when they do not drain in time the run is marked timed out.
     */
    private void prepare(String altClusterId, List<FanDBNodeInfo> maintenanceNodes) {
        TacClusterInfo info = new TacClusterInfo();
        info.setMaintenanceNodes(maintenanceNodes);
        tacClusters.put(altClusterId, info);
        List<AltConnection> connections = new ArrayList<>();
        for (FanDBNodeInfo node : maintenanceNodes) {
            node.setIsInTacStatus(true);
            for (PGConnection connection : new ArrayList<>(node.getConnections())) {
                AltConnection altConnection = (AltConnection) connection;
                connections.add(altConnection);
                altConnection.addTracStateObserver(new ConnTracStateObserver(altConnection));
            }
        }
        long deadline = System.currentTimeMillis() + DRAIN_TIMEOUT;
        for (AltConnection connection : connections) {
            while (!connection.hasLock()) {
                if (System.currentTimeMillis() >= deadline) {
                    LoggerUtil.warn(LOGGER, "Transactions did not drain in time, cluster " + altClusterId);
                    info.setIsTimeOut(true);
                    return;
                }
                try {
                    Thread.sleep(DRAIN_POLL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    info.setIsTimeOut(true);
                    return;
                }
            }
        }
    }

    /**
     * Reads the session settings of the TAC connections of the maintenance nodes and builds the
     * actuator that moves them to new sessions. When the settings can't be read in time, the run
     * is marked timed out and the actuator only holds the connections (to unlock them).
     */
    public TacReConnectActuator buildTacReConnectActuator(ALTContext context, String altClusterId) {
        TacClusterInfo info = tacClusters.get(altClusterId);
        List<PGConnection> connections = new ArrayList<>();
        if (info != null) {
            for (FanDBNodeInfo node : info.getMaintenanceNodes()) {
                connections.addAll(node.getConnections());
            }
        }
        List<TacReConnectInfo> reConnectInfos;
        try {
            reConnectInfos = new TacBatchExecution<>(connections, context.buildQueryGucFunction(altClusterId))
                    .execute(QUERY_GUC_TIMEOUT);
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
            startStopTac(altClusterId);
            reConnectInfos = new ArrayList<>();
            for (PGConnection connection : connections) {
                TacReConnectInfo reConnectInfo = new TacReConnectInfo();
                reConnectInfo.setAltClusterId(altClusterId);
                reConnectInfo.setPgConnection(connection);
                reConnectInfos.add(reConnectInfo);
            }
        }
        return new TacReConnectActuator(context, altClusterId, reConnectInfos);
    }

    /**
     * Drops the old connections from the maintenance nodes; the reconnect tracks them again on
     * their new sessions.
     */
    public void cleanOldConnections(String altClusterId) {
        TacClusterInfo info = tacClusters.get(altClusterId);
        if (info == null) {
            return;
        }
        for (FanDBNodeInfo node : info.getMaintenanceNodes()) {
            node.getConnections().clear();
            node.setIsInTacStatus(false);
        }
    }

    /**
     * Wakes the threads that wait for the TAC run of the cluster.
     */
    public void unlockSuspendConn(String altClusterId) {
        TacClusterInfo info = tacClusters.get(altClusterId);
        if (info == null) {
            return;
        }
        for (List<Object> monitors : info.getSuspendThreads().values()) {
            for (Object monitor : monitors) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }
        info.getSuspendThreads().clear();
    }

    /**
     * Ends the TAC run of the cluster.
     */
    public void cleanup(String altClusterId) {
        TacClusterInfo info = tacClusters.remove(altClusterId);
        if (info == null) {
            return;
        }
        for (FanDBNodeInfo node : info.getMaintenanceNodes()) {
            node.setIsInTacStatus(false);
        }
    }

    private static List<FanDBNodeInfo> singleton(FanDBNodeInfo node) {
        List<FanDBNodeInfo> nodes = new ArrayList<>();
        nodes.add(node);
        return nodes;
    }

    @Override
    public String toString() {
        return "TacTracker{tacClusters=" + tacClusters + '}';
    }
}
