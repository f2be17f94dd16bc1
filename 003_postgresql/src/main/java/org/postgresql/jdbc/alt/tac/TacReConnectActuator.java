/*
 * Drives reconnection for one cluster. reconnectToDN runs the context's reconnect function over
 * every entry of the reconnection list as a batch bounded by two minutes. unlockPgConn then resets
 * and releases the connections held by those entries. reConnect runs the two steps in that order,
 * and unlockPgConn can also be called alone to release connections without reconnecting.
 */
package org.postgresql.jdbc.alt.tac;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.batch.TacBatchExecution;
import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.jdbc.alt.util.TacReConnectUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;

@SuppressWarnings("checkstyle:JavadocParagraph")
public class TacReConnectActuator {
    private static final Log LOGGER = Logger.getLogger(TacReConnectActuator.class.getName());
    /**
     * 120000 ms, the overall bound passed to the batch execution.
     */
    private static final long RECONNECT_DN_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    private final String altClusterId;
    /**
     * Kept by reference and read at reconnect and unlock time, so changes the caller makes to the
     * list later are seen here.
     */
    private final List<TacReConnectInfo> tacReConnectInfoList;
    private final ALTContext context;

    /**
     * TacReConnectActuator
     *
     * @param context             context
     * @param altClusterId        altClusterId
     * @param tacReConnectInfoList tacReConnectInfoList
     */
    public TacReConnectActuator(ALTContext context, String altClusterId,
                                List<TacReConnectInfo> tacReConnectInfoList) {
        this.tacReConnectInfoList = tacReConnectInfoList;
        this.altClusterId = altClusterId;
        this.context = context;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    /**
     * reConnect
     *
     */
    public void reConnect() {
        // Connections are released only after the batch has finished or timed out. Batch failures
        // are just logged, so unlocking still runs.
        reconnectToDN();
        unlockPgConn();
    }

    private void reconnectToDN() {
        LoggerUtil.debug(LOGGER, "Begin reconnect to DN, the size of DN is " + tacReConnectInfoList.size());
        TacBatchExecution<TacReConnectInfo, Boolean> tacBatchExecution
                = new TacBatchExecution<>(tacReConnectInfoList, context.buildReconnectFunction());
        try {
            // A batch failure or timeout surfaces as ALTException and is only logged, so control
            // still reaches the completion log and returns normally.
            tacBatchExecution.execute(RECONNECT_DN_TIMEOUT);
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        }
        LoggerUtil.debug(LOGGER, "DN reconnection completed");
    }

    /**
     * Reset and unlock the connections of the reconnection list.
     */
    public void unlockPgConn() {
        // A null or empty list leaves no connections to release.
        if (tacReConnectInfoList == null || tacReConnectInfoList.isEmpty()) {
            return;
        }
        List<PGConnection> pgConnections = new ArrayList<>();
        for (TacReConnectInfo tacReConnectInfo : tacReConnectInfoList) {
            PGConnection con = tacReConnectInfo.getPgConnection();
            // Entries without a connection are skipped, so the util receives only non-null
            // connections.
            if (con != null) {
                pgConnections.add(con);
            }
        }
        TacReConnectUtil.resetAndUnlockCons(pgConnections);
    }

    @Override
    public String toString() {
        return "TacReConnectActuator{"
                + "altClusterId='" + altClusterId + '\''
                + ", tacReConnectInfoListSize=" + tacReConnectInfoList.size()
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacReConnectActuator)) {
            return false;
        }
        TacReConnectActuator that = (TacReConnectActuator) o;
        return Objects.equals(altClusterId, that.altClusterId)
                && Objects.equals(tacReConnectInfoList, that.tacReConnectInfoList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(altClusterId, tacReConnectInfoList);
    }
}
