/*
 * Holds the tracker's record for one node: its last known status, starting as UNKNOWN, a flag read
 * by isInTacStatus, and two synchronized lists. The list of TAC-level connections is filled for P
 * and U levels. The FCF list, filled for level C, is the one the tracker closes and empties when
 * the node goes DOWN.
 */
package org.postgresql.jdbc.alt.fan;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;

public class FanDBNodeInfo {
    /**
     * connections
     */
    private List<PGConnection> connections = Collections.synchronizedList(new LinkedList<PGConnection>());

    /**
     * fcf connections
     */
    private List<PGConnection> fcfConnections = Collections.synchronizedList(new LinkedList<PGConnection>());

    /**
     * db node status
     */
    private FanDBNodeStatus dBNodeStatus = FanDBNodeStatus.UNKNOWN;

    /**
     * Defaults to false; the tracker only reads it through isInTacStatus.
     */
    private boolean isInTacStatus;

    public boolean getIsInTacStatus() {
        return isInTacStatus;
    }

    public void setIsInTacStatus(boolean isInTacStatus) {
        this.isInTacStatus = isInTacStatus;
    }

    public List<PGConnection> getConnections() {
        return connections;
    }

    /**
     * The replacement list is stored as given, without a synchronized wrapper, so it carries
     * whatever thread safety the caller chose.
     */
    public void setConnections(List<PGConnection> connections) {
        this.connections = connections;
    }

    public List<PGConnection> getFcfConnections() {
        return fcfConnections;
    }

    /**
     * Same as setConnections: the tracker's close-and-remove loops and releaseFanDbConnection then
     * operate on whatever list is stored here.
     */
    public void setFcfConnections(List<PGConnection> fcfConnections) {
        this.fcfConnections = fcfConnections;
    }

    public FanDBNodeStatus getDBNodeStatus() {
        return dBNodeStatus;
    }

    public void setDBNodeStatus(FanDBNodeStatus dBNodeStatus) {
        this.dBNodeStatus = dBNodeStatus;
    }

    @Override
    public String toString() {
        // The connection lists are left out, so this prints only the status and the flag.
        return "FanDBNodeInfo{" +
                "dBNodeStatus=" + dBNodeStatus +
                ", isInTacStatus=" + isInTacStatus +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FanDBNodeInfo)) {
            return false;
        }
        FanDBNodeInfo that = (FanDBNodeInfo) o;
        // Equality also compares the contents of both connection lists, so two nodes with the same
        // status but different connections are unequal.
        return isInTacStatus == that.isInTacStatus && dBNodeStatus == that.dBNodeStatus && Objects.equals(connections, that.connections) && Objects.equals(fcfConnections, that.fcfConnections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connections, fcfConnections, dBNodeStatus, isInTacStatus);
    }
}
