/*
 * Carries what is needed to set up DB connections for one cluster: its host list with a separate
 * list of host statuses, the cluster id, type and role, and a reconnect timeout. It has no logic
 * beyond getters, setters and value-based equals and hashCode. The setters store the caller's
 * lists directly.
 */
package org.postgresql.jdbc.alt.fan;

import java.util.List;
import java.util.Objects;

import org.postgresql.jdbc.alt.enums.ClusterRole;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.util.HostSpec;

/**
 * msg that used to init DB connection.
 *
 */
public class InitDBConnMsg {
    private List<HostSpec> hostSpecs;
    /**
     * Kept apart from hostSpecs; nothing here checks that the two lists have the same length.
     */
    private List<Integer> hostStatuses;

    private String altClusterId;
    private ClusterType dist;
    private ClusterRole clusterRole;
    /**
     * Stays 0 unless setReConnectTimeout is called.
     */
    private long reConnectTimeout = 0L;

    public List<Integer> getHostStatuses() {
        return hostStatuses;
    }

    public void setHostStatuses(List<Integer> hostStatuses) {
        this.hostStatuses = hostStatuses;
    }

    public List<HostSpec> getHostSpecs() {
        return hostSpecs;
    }

    public void setHostSpecs(List<HostSpec> hostSpecs) {
        this.hostSpecs = hostSpecs;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public ClusterType getDist() {
        return dist;
    }

    public void setDist(ClusterType dist) {
        this.dist = dist;
    }

    public ClusterRole getClusterRole() {
        return clusterRole;
    }

    public void setClusterRole(ClusterRole clusterRole) {
        this.clusterRole = clusterRole;
    }

    public long getReConnectTimeout() {
        return reConnectTimeout;
    }

    public void setReConnectTimeout(long reConnectTimeout) {
        this.reConnectTimeout = reConnectTimeout;
    }

    @Override
    public String toString() {
        // The dist field is printed under the label clusterType.
        return "InitDBConnMsg{"
            + "hostSpecs=" + hostSpecs
            + ", hostStatuses=" + hostStatuses
            + ", altClusterId='" + altClusterId + '\''
            + ", clusterType=" + dist
            + ", clusterRole=" + clusterRole
            + ", reConnectTimeout=" + reConnectTimeout
            + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InitDBConnMsg)) {
            return false;
        }
        InitDBConnMsg that = (InitDBConnMsg) o;
        // Compares all six fields; reConnectTimeout is boxed for Objects.equals, which compares
        // the long values, so the result matches hashCode.
        return dist == that.dist
            && clusterRole == that.clusterRole
            && Objects.equals(hostSpecs, that.hostSpecs)
            && Objects.equals(hostStatuses, that.hostStatuses)
            && Objects.equals(altClusterId, that.altClusterId)
            && Objects.equals(reConnectTimeout, that.reConnectTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostSpecs, hostStatuses, altClusterId, dist, clusterRole,
            reConnectTimeout);
    }
}
