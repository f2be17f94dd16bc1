package org.postgresql.jdbc.alt.cluster;

import java.util.concurrent.LinkedBlockingQueue;

import org.postgresql.PGConnection;
import org.postgresql.jdbc.alt.batch.Function;
import org.postgresql.jdbc.alt.connection.GnsConnectionFactory;
import org.postgresql.jdbc.alt.connection.GnsConnectionMonitor;
import org.postgresql.jdbc.alt.connection.GnsLockManager;
import org.postgresql.jdbc.alt.connection.GnsNodeLockManager;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.tac.TacReConnectInfo;
import org.postgresql.jdbc.alt.tac.TacTracker;

/**
 * ALT组件上下文，该组件作用于JVM层级。
 * 不作用域集群(目前是ALT机制内部隔离的多个集群由同一个组件实例管理)的组件实例放在上下文中。
 */
public interface ALTContext {
    /**
     * 链接跟踪器
     *
     * @return 链接跟踪器
     */
    DBConnectionTracker getDBConnectionTracker();

    /**
     * tac管理器
     *
     * @return tac管理器
     */
    TacTracker getTacTracker();

    /**
     * GNS读写锁
     *
     * @return GNS读写锁
     */
    GnsLockManager getGnsLockManager();

    /**
     * GNS节点读写锁管理器
     *
     * @return GNS 节点读写锁管理器
     */
    GnsNodeLockManager getGnsNodeLockManager();

    /**
     * 线程池
     *
     * @return 线程池
     */
    ALTThreadPool getALTThreadPool();

    /**
     * gns连接监控器
     *
     * @return gns连接监控器
     */
    GnsConnectionMonitor getGnsConnectionMonitor();

    /**
     * 启动处理fan的线程
     *
     * @param fanTaskQueue fan队列
     */
    void startFanProcessTask(LinkedBlockingQueue<FanTask> fanTaskQueue);

    /**
     * 批量查询guc参数的function
     * @param altClusterId clusterId of alt
     * @return function of query guc
     */
    Function<PGConnection, TacReConnectInfo> buildQueryGucFunction(String altClusterId);

    /**
     * 批量重连的function
     * @return function of reconnect
     */
    Function<TacReConnectInfo, Boolean> buildReconnectFunction();

    /**
     * GetGnsConnTimeout
     *
     * @param altClusterId altClusterId
     * @return long
     */
    long getGnsConnectTimeout(String altClusterId);

    /**
     * 注册失败的建链时间
     *
     * @param altClusterId      集群id
     * @param gnsConnectTimeout 无法建链的GNS连接的超时
     */
    void registerGnsConnectTimeout(String altClusterId, long gnsConnectTimeout);

    /**
     * 建连的GnsConnectionFactory
     *
     * @return 建连的factory
     */
    GnsConnectionFactory buildGnsConnectionFactory();
}
