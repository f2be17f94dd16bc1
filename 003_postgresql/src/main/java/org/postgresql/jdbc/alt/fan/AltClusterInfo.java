/*
 * Mutable holder for a cluster snapshot: a concurrent map from HostSpec to per-node FanDBNodeInfo,
 * plus the cluster's type and role. The setters replace fields wholesale, and type and role stay
 * null until they are set.
 */
package org.postgresql.jdbc.alt.fan;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.jdbc.alt.enums.ClusterRole;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.util.HostSpec;

public class AltClusterInfo {

    /**
     * Starts empty; setClusterInfo stores the caller's map reference instead of copying its
     * entries, so later changes to that map show up here.
     */
    private ConcurrentHashMap<HostSpec, FanDBNodeInfo> clusterInfo = new ConcurrentHashMap<>();
    private ClusterType clusterType;
    private ClusterRole clusterRole;

    public ConcurrentHashMap<HostSpec, FanDBNodeInfo> getClusterInfo() {
        return clusterInfo;
    }

    public void setClusterInfo(ConcurrentHashMap<HostSpec, FanDBNodeInfo> clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public ClusterType getClusterType() {
        return clusterType;
    }

    public void setClusterType(ClusterType clusterType) {
        this.clusterType = clusterType;
    }

    public ClusterRole getClusterRole() {
        return clusterRole;
    }

    public void setClusterRole(ClusterRole clusterRole) {
        this.clusterRole = clusterRole;
    }

    @Override
    public String toString() {
        // Leaves out the node map, so two instances with different nodes can print the same text.
        return "AltClusterInfo{" +
                "clusterType=" + clusterType +
                ", clusterRole=" + clusterRole +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AltClusterInfo)) {
            return false;
        }
        AltClusterInfo that = (AltClusterInfo) o;
        // Compares the enums by identity, then compares the maps by entry content.
        return clusterType == that.clusterType && clusterRole == that.clusterRole && Objects.equals(clusterInfo, that.clusterInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the hash changes whenever map
        // entries are added or removed.
        return Objects.hash(clusterInfo, clusterType, clusterRole);
    }
}
