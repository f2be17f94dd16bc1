/*
 * Supplies the ALT components shared across the JVM. Each getter hands back the process-wide
 * singleton of its type, while each build method creates a new object on every call. The reconnect
 * function it builds is wired to the tracker that getDBConnectionTracker returns. FAN message
 * processing is started on the shared ALTThreadPool.
 */
package org.postgresql.jdbc.alt.cluster;

import java.util.concurrent.LinkedBlockingQueue;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.batch.Function;
import org.postgresql.jdbc.alt.batch.QueryGucFunction;
import org.postgresql.jdbc.alt.batch.ReConnectFunction;
import org.postgresql.jdbc.alt.connection.GnsConnectionFactory;
import org.postgresql.jdbc.alt.connection.GnsConnectionFactoryImpl;
import org.postgresql.jdbc.alt.connection.GnsConnectionMonitor;
import org.postgresql.jdbc.alt.connection.GnsLockManager;
import org.postgresql.jdbc.alt.connection.GnsNodeLockManager;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.FanTaskProcessingTask;
import org.postgresql.jdbc.alt.tac.TacReConnectInfo;
import org.postgresql.jdbc.alt.tac.TacTracker;

/**
 * 作用于集群的单例模型面向对象组件
 */
public class ALTClusterContext implements ALTContext {
    @Override
    public DBConnectionTracker getDBConnectionTracker() {
        return DBConnectionTracker.getInstance();
    }

    @Override
    public TacTracker getTacTracker() {
        return TacTracker.getInstance();
    }

    @Override
    public GnsLockManager getGnsLockManager() {
        return GnsLockManager.getInstance();
    }

    @Override
    public GnsNodeLockManager getGnsNodeLockManager() {
        return GnsNodeLockManager.getInstance();
    }

    @Override
    public ALTThreadPool getALTThreadPool() {
        return ALTThreadPool.getInstance();
    }

    @Override
    public GnsConnectionMonitor getGnsConnectionMonitor() {
        return GnsConnectionMonitor.getInstance();
    }

    @Override
    public void startFanProcessTask(LinkedBlockingQueue<FanTask> fanTaskQueue) {
        // 处理fan消息任务，异步调用，不用Future
        FanTaskProcessingTask fanTaskProcessingTask = new FanTaskProcessingTask(fanTaskQueue, this);
        ALTThreadPool altThreadPool = getALTThreadPool();
        altThreadPool.executeTask(fanTaskProcessingTask);
    }

    @Override
    public Function<PGConnection, TacReConnectInfo> buildQueryGucFunction(String altClusterId) {
        // A new instance per call, but instances for the same cluster id compare equal.
        return new QueryGucFunction(altClusterId);
    }

    @Override
    public Function<TacReConnectInfo, Boolean> buildReconnectFunction() {
        // Each reconnect function built here registers connections with the tracker that
        // getDBConnectionTracker returns at build time.
        return new ReConnectFunction(getDBConnectionTracker());
    }

    @Override
    public long getGnsConnectTimeout(String altClusterId) {
        // Timeouts are held per cluster id in the monitor singleton; this class keeps no state of
        // its own.
        GnsConnectionMonitor gnsConnectionMonitor = getGnsConnectionMonitor();
        return gnsConnectionMonitor.getGnsConnectTimeout(altClusterId);
    }

    @Override
    public void registerGnsConnectTimeout(String altClusterId, long gnsConnectTimeout) {
        GnsConnectionMonitor gnsConnectionMonitor = getGnsConnectionMonitor();
        gnsConnectionMonitor.registerGnsConnectTimeout(altClusterId, gnsConnectTimeout);
    }

    @Override
    public GnsConnectionFactory buildGnsConnectionFactory() {
        return new GnsConnectionFactoryImpl();
    }
}
