/*
 * Keeps per-cluster state for GNS heartbeat work in one process-wide instance. register schedules
 * a cluster's periodic runnable on a three-thread scheduler, the runnable stores its latest
 * GnsConnectTask through addGnsConnectTask, and callers read that task back through
 * findGnsConnectTask or isGnsConnected. Connect timeouts are kept per cluster, with a 3-second
 * default, and are scaled by node count. unRegister cancels the schedule and drops every map entry
 * for the cluster, so a later register can schedule it again.
 */
package org.postgresql.jdbc.alt.connection;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.postgresql.jdbc.alt.cluster.ALTThreadFactory;
import org.postgresql.jdbc.alt.enums.GnsConnStatus;

/**
 * {@link GnsConnectTask} 的管理器
 */
public class GnsConnectionMonitor {

  /**
   * Fallback per-node connect timeout in milliseconds (3000), used when no positive value was
   * registered for a cluster.
   */
  private static final Long GNS_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(3);

  /**
   * Multiplier used by getAllGnsConnectTimeout when the node count is zero or negative.
   */
  private static final int GNS_MAX_NUM = 4;

  private final ScheduledExecutorService executorService =
          new ScheduledThreadPoolExecutor(3, new ALTThreadFactory());

  /**
   * Cluster IDs that currently have a schedule; this plain HashSet is changed only inside the
   * synchronized register and unRegister.
   */
  private final Set<String> altClusterIdSet = new HashSet<>();

  private final Map<String, GnsConnectTask> gnsConnectMap = new ConcurrentHashMap<>();

  private final Map<String, Long> gnsConnectTimeoutMap = new ConcurrentHashMap<>();

  private final Map<String, ScheduledFuture<?>> scheduledFutureMap = new ConcurrentHashMap<>();

  private GnsConnectionMonitor() {
  }

  private static final class InstanceHolder {
    static final GnsConnectionMonitor INSTANCE = new GnsConnectionMonitor();
  }

  public static GnsConnectionMonitor getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The first register for a cluster ID wins: a repeated ID returns without scheduling, and the
   * given runnable is dropped. The runnable starts at once and then runs 3 seconds after each run
   * finishes, so runs for one cluster never overlap.
   */
  public synchronized void register(Properties props, Runnable runnable) {
    String altClusterId = GnsConnectionPropParser.getAltClusterId(props);
    if (altClusterIdSet.contains(altClusterId)) {
      return;
    }
    altClusterIdSet.add(altClusterId);
    ScheduledFuture<?> scheduledFuture =
            executorService.scheduleWithFixedDelay(runnable, 0, 3, TimeUnit.SECONDS);
    scheduledFutureMap.put(altClusterId, scheduledFuture);
  }

  public synchronized void unRegister(String altClusterId) {
    ScheduledFuture<?> scheduledFuture = scheduledFutureMap.get(altClusterId);
    // 已不存在对应的定时任务
    if (scheduledFuture == null) {
      return;
    }

    // cancel(false) lets a run already in progress finish instead of interrupting it; the maps are
    // then cleared for the cluster.
    scheduledFuture.cancel(false);
    gnsConnectMap.remove(altClusterId);
    altClusterIdSet.remove(altClusterId);
    gnsConnectTimeoutMap.remove(altClusterId);
    scheduledFutureMap.remove(altClusterId);
  }

  /**
   * 获取对应集群最近一次的连接检查gns的异步任务结果
   *
   * @param altClusterId 集群名字
   * @return 异步任务结果
   */
  public GnsConnectTask findGnsConnectTask(String altClusterId) {
    return gnsConnectMap.get(altClusterId);
  }

  /**
   * 对应集群是否有gns心跳连接成功
   *
   * @param altClusterId 集群ID
   * @return 是否有gns心跳连接成功
   */
  public boolean isGnsConnected(String altClusterId) {
    GnsConnectTask gnsConnectTask = gnsConnectMap.get(altClusterId);
    return gnsConnectTask != null && gnsConnectTask.getGnsConnStatus() == GnsConnStatus.CONNECTED;
  }

  /**
   * 添加对应集群的gns心跳连接检查的异步任务结果
   *
   * @param altClusterId 集群名字
   * @param gnsConnectTask 异步任务结果
   */
  public void addGnsConnectTask(String altClusterId, GnsConnectTask gnsConnectTask) {
    gnsConnectMap.put(altClusterId, gnsConnectTask);
  }

  public void registerGnsConnectTimeout(String altClusterId, long gnsConnectTimeout) {
    // A null ID or a non-positive timeout is ignored, which leaves any earlier value or the
    // default in effect.
    if (altClusterId == null || gnsConnectTimeout <= 0) {
      return;
    }
    gnsConnectTimeoutMap.put(altClusterId, gnsConnectTimeout);
  }

  public long getGnsConnectTimeout(String altClusterId) {
    Long connectTimeout = gnsConnectTimeoutMap.get(altClusterId);
    return connectTimeout != null && connectTimeout > 0 ? connectTimeout : GNS_CONNECT_TIMEOUT;
  }

  /**
   * 获取连接gns的超时时间，为给定时间的gns节点数量+1倍
   *
   * @param altClusterId 当前集群名称
   * @param gnsNum gns的节点数量
   * @return 连接gns的超时时间
   */
  public long getAllGnsConnectTimeout(String altClusterId, int gnsNum) {
    long gnsConnectTimeout = getGnsConnectTimeout(altClusterId);
    // Uses one node more than reported, or 4 when none are reported: with the default 3000 ms, 2
    // nodes give 3000*3 = 9000 ms and 0 nodes give 3000*4 = 12000 ms.
    int realNum = gnsNum <= 0 ? GNS_MAX_NUM : gnsNum + 1;
    return gnsConnectTimeout * realNum;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GnsConnectionMonitor)) {
      return false;
    }
    GnsConnectionMonitor that = (GnsConnectionMonitor) o;
    return Objects.equals(executorService, that.executorService)
            && Objects.equals(altClusterIdSet, that.altClusterIdSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executorService, altClusterIdSet);
  }

  @Override
  public String toString() {
    return "GnsConnectionMonitor{"
            + "executorService="
            + executorService
            + ", altClusterIdSet="
            + altClusterIdSet
            + '}';
  }
}
