/*
 * Keeps per-cluster state shared by threads handling a maintenance event: the nodes under
 * maintenance, a timeout flag, a failure flag and a map from host to objects suspended on it. The
 * flags are AtomicBooleans, so a value set by one thread is seen by readers in others. The
 * suspended map is a ConcurrentHashMap. The node list is a plain ArrayList that the setters
 * replace rather than modify.
 */
package org.postgresql.jdbc.alt.tac;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.postgresql.jdbc.alt.fan.FanDBNodeInfo;
import org.postgresql.util.HostSpec;

@SuppressWarnings("checkstyle:JavadocParagraph")
public class TacClusterInfo {
    /**
     * Nodes under maintenance
     */
    private List<FanDBNodeInfo> maintenanceNodes = new ArrayList<>();
    /**
     * Whether time out
     */
    private final AtomicBoolean isTimeOut = new AtomicBoolean(false);
    /**
     * tacFailed
     */
    private final AtomicBoolean tacFailed = new AtomicBoolean(false);
    /**
     * Keyed by host, with value lists holding whatever callers store; setSuspendThreads swaps out
     * the whole map rather than merging.
     */
    private ConcurrentHashMap<HostSpec, List<Object>> suspendThreads = new ConcurrentHashMap<>();

    public ConcurrentHashMap<HostSpec, List<Object>> getSuspendThreads() {
        return suspendThreads;
    }

    public void setSuspendThreads(ConcurrentHashMap<HostSpec, List<Object>> suspendThreads) {
        this.suspendThreads = suspendThreads;
    }

    public List<FanDBNodeInfo> getMaintenanceNodes() {
        return maintenanceNodes;
    }

    public void setMaintenanceNodes(List<FanDBNodeInfo> maintenanceNodes) {
        this.maintenanceNodes = maintenanceNodes;
    }

    /**
     * Set a single maintenance node
     *
     * @param targetDBNode targetDBNode
     */
    public void setMaintenanceNodes(FanDBNodeInfo targetDBNode) {
        // Replaces the current list with a new one holding only targetDBNode, so earlier entries
        // are dropped.
        List<FanDBNodeInfo> fanNodeInfoList = new ArrayList<>();
        fanNodeInfoList.add(targetDBNode);
        setMaintenanceNodes(fanNodeInfoList);
    }

    public boolean getIsTimeOut() {
        return isTimeOut.get();
    }

    public void setIsTimeOut(boolean isTimeOut) {
        this.isTimeOut.set(isTimeOut);
    }

    public boolean isTacFailed() {
        return tacFailed.get();
    }

    public void setTacFailed(boolean tacFailed) {
        this.tacFailed.set(tacFailed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacClusterInfo)) {
            return false;
        }
        TacClusterInfo that = (TacClusterInfo) o;
        // tacFailed takes no part in equality or hashing, and the isTimeOut field is compared with
        // AtomicBoolean.equals, which is identity.
        return Objects.equals(maintenanceNodes, that.maintenanceNodes)
                && Objects.equals(isTimeOut, that.isTimeOut)
                && Objects.equals(suspendThreads, that.suspendThreads);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maintenanceNodes, isTimeOut, suspendThreads);
    }

    @Override
    public String toString() {
        // Reports only the sizes of the node list and suspended map, not their entries.
        return "TacClusterInfo{"
                + "maintenanceNodeSize=" + maintenanceNodes.size()
                + ", isTimeOut=" + isTimeOut
                + ", suspendThreadSize=" + suspendThreads.size()
                + '}';
    }
}
