/*
 * Snapshots the server-side GUC settings of one ALT connection into a TacReConnectInfo tagged with
 * the cluster id, so a later reconnect can reapply them. It is meant to run once per connection
 * inside a TacBatchExecution.
 */
package org.postgresql.jdbc.alt.batch;

import java.util.Objects;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.AltConnection;
import org.postgresql.jdbc.alt.AltQueryExecutor;
import org.postgresql.jdbc.alt.tac.TacReConnectInfo;
import org.postgresql.jdbc.alt.util.TacReConnectUtil;

/**
 * 批量查询Guc参数的内部函数
 */
public class QueryGucFunction implements Function<PGConnection, TacReConnectInfo> {
    private final String altClusterId;

    public QueryGucFunction(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    @Override
    public TacReConnectInfo apply(PGConnection pgConnection) {
        // The cast is unchecked, so a connection that is not an AltConnection raises
        // ClassCastException, which TacBatchTask records as the batch failure.
        AltQueryExecutor queryExecutor = ((AltConnection) pgConnection).tacGetQueryExecutor();
        boolean uAltEnabled = queryExecutor.isUaltEnabled();
        // UALT is switched off and abort skipping is on only while the GUC query runs. The finally
        // block puts UALT back to its saved value and clears skip-abort even if the query throws.
        try {
            queryExecutor.setUaltEnabled(false);
            queryExecutor.setSkipAbort(true);
            TacReConnectInfo tacReConnectInfo = new TacReConnectInfo();
            tacReConnectInfo.setAltClusterId(altClusterId);
            tacReConnectInfo.setPgConnection(pgConnection);
            tacReConnectInfo.setGucParams(TacReConnectUtil.queryGUCParams(pgConnection));
            return tacReConnectInfo;
        } finally {
            queryExecutor.setUaltEnabled(uAltEnabled);
            queryExecutor.setSkipAbort(false);
        }
    }

    /**
     * Equality rests on the cluster id alone, so two functions built for the same cluster compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryGucFunction)) return false;
        QueryGucFunction that = (QueryGucFunction) o;
        return Objects.equals(altClusterId, that.altClusterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(altClusterId);
    }

    @Override
    public String toString() {
        return "QueryGucFunction{" + "altClusterId='" + altClusterId + '\'' + '}';
    }
}
