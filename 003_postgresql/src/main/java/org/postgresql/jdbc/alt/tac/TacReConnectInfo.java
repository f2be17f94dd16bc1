/*
 * Carries what is needed to restore one connection after reconnection: its cluster id, the
 * connection itself, and the configuration parameters and advisory locks tied to it.
 * TacReConnectActuator reads the connection from each entry. The lists start empty so toString can
 * report their sizes, and the setters replace the lists rather than copying them.
 */
package org.postgresql.jdbc.alt.tac;

import java.util.ArrayList;
import java.util.List;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.reset.AdvisoryLock;
import org.postgresql.jdbc.alt.reset.GucParam;

/**
 * TacReConnectInfo
 */
public class TacReConnectInfo {
    private String altClusterId;
    private PGConnection pgConnection;
    private List<GucParam> gucParams = new ArrayList<>();
    private List<AdvisoryLock> advisoryLocks = new ArrayList<>();

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public PGConnection getPgConnection() {
        return pgConnection;
    }

    public void setPgConnection(PGConnection pgConnection) {
        this.pgConnection = pgConnection;
    }

    public List<GucParam> getGucParams() {
        return gucParams;
    }

    public void setGucParams(List<GucParam> gucParams) {
        this.gucParams = gucParams;
    }

    public List<AdvisoryLock> getAdvisoryLocks() {
        return advisoryLocks;
    }

    public void setAdvisoryLocks(List<AdvisoryLock> advisoryLocks) {
        this.advisoryLocks = advisoryLocks;
    }

    @Override
    public String toString() {
        // Logs only the list sizes, keeping parameter settings and lock details out of the output.
        return "TacReConnectInfo{"
                + "altClusterId=" + altClusterId
                + ", gucParamsSize=" + gucParams.size()
                + ", advisoryLocksSize=" + advisoryLocks.size()
                + '}';
    }
}
