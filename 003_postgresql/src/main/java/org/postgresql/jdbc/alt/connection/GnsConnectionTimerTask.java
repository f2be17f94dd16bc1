/*
 * Runnable, run periodically for one cluster, that keeps a GNS connection alive. Each run first
 * checks the cluster's stored GnsConnectTask and either starts a new one or closes a disconnected
 * one, then sends a heartbeat over a connected one. A new task runs on the context's ALT thread
 * pool while this run waits for it, with the wait bounded by the monitor's scaled timeout. State
 * is shared through the GnsConnectionMonitor from the context, keyed by the cluster ID parsed once
 * in the constructor.
 */
package org.postgresql.jdbc.alt.connection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.cluster.ALTThreadPool;
import org.postgresql.jdbc.alt.enums.GnsConnStatus;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * 连接 gns 的定时任务
 *
 */
public class GnsConnectionTimerTask implements Runnable {

  private static final Log LOGGER = Logger.getLogger(GnsConnectionFactoryImpl.class.getName());

  private final Properties properties;

  private final String altClusterId;

  private final ALTContext context;

  public GnsConnectionTimerTask(Properties properties, ALTContext context) {
    this.properties = properties;
    this.altClusterId = GnsConnectionPropParser.getAltClusterId(properties);
    this.context = context;
  }

  @Override
  public void run() {
    // Reconnect comes first, so a task stored during this run can already get a heartbeat below if
    // it reports CONNECTED.
    reConnectGnsIfNeeded();
    sendHeartBeatPacket();
  }

  private void reConnectGnsIfNeeded() {
    GnsConnectTask gnsConnectTask = findGnsConnectTask();
    LoggerUtil.debug(
        LOGGER,
        String.format(
            "gns task status: %s",
            gnsConnectTask == null ? null : gnsConnectTask.getGnsConnStatus()));
    // && binds tighter than ||, so this reads: no task, or a closed task for which isTacTimeout is
    // false.
    if (gnsConnectTask == null || gnsConnectTask.isClosed() && !gnsConnectTask.isTacTimeout()) {
      // 任务不存在或非tac超时导致的关闭，需要重新连接
      reConnectGns();
    } else {
      // A disconnected task is marked TIME_OUT and closed here, so a later run finds it closed and
      // reconnects unless isTacTimeout is true.
      if (gnsConnectTask.isDisconnected()) {
        // 如果连接断开，则设置连接超时，并关闭异步任务
        gnsConnectTask.setGnsConnStatus(GnsConnStatus.TIME_OUT);
        gnsConnectTask.close();
      }
    }
  }

  private void reConnectGns() {
    LoggerUtil.debug(LOGGER, "Gns disconnected, reconnect to gns");
    // 随机打乱所有的 gns 实例地址
    List<HostSpec> gnsHostSpecs = GnsConnectionPropParser.getGnsHostSpecs(properties);
    Collections.shuffle(gnsHostSpecs);
    // 创建异步任务并进行连接
    GnsConnectTask gnsConnectTask = new GnsConnectTask(properties, context);
    // The new task is locked before it is handed to the pool, and then this thread blocks in
    // waitOnLock for at most the scaled timeout.
    gnsConnectTask.lock();
    executeTask(gnsConnectTask);

    // Only a task that finished within the wait is stored; on timeout the monitor keeps its
    // previous entry, so the next run checks that entry again.
    if (!gnsConnectTask.waitOnLock(getAllGnsConnectTimeout())) {
      // 连接gns超时
      LoggerUtil.warn(LOGGER, "Connect to gns timeout");
      gnsConnectTask.setGnsConnStatus(GnsConnStatus.TIME_OUT);
    } else {
      addGnsConnectTask(gnsConnectTask);
    }
  }

  private void sendHeartBeatPacket() {
    GnsConnectTask gnsConnectTask = findGnsConnectTask();
    if (gnsConnectTask == null || gnsConnectTask.getGnsConnStatus() != GnsConnStatus.CONNECTED) {
      return;
    }
    GnsConnection conn = gnsConnectTask.getConn();
    if (conn == null) {
      return;
    }

    // An IOException is only logged at debug level; the task's status is not changed here.
    try {
      conn.sendHeartBeatPacket();
    } catch (IOException e) {
      LoggerUtil.debug(LOGGER, "Fail to send heart beat packet");
    }
  }

  private void executeTask(Runnable runnable) {
    ALTThreadPool altThreadPool = context.getALTThreadPool();
    altThreadPool.executeTask(runnable);
  }

  private void addGnsConnectTask(GnsConnectTask gnsConnectTask) {
    GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
    gnsConnectionMonitor.addGnsConnectTask(altClusterId, gnsConnectTask);
  }

  private GnsConnectTask findGnsConnectTask() {
    GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
    return gnsConnectionMonitor.findGnsConnectTask(altClusterId);
  }

  private long getAllGnsConnectTimeout() {
    GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
    // Host specs are parsed again from the properties; for example, three nodes with the default
    // 3000 ms give 3000*(3+1) = 12000 ms.
    List<HostSpec> gnsHostSpecs = GnsConnectionPropParser.getGnsHostSpecs(properties);
    return gnsConnectionMonitor.getAllGnsConnectTimeout(altClusterId, gnsHostSpecs.size());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GnsConnectionTimerTask)) {
      return false;
    }
    GnsConnectionTimerTask that = (GnsConnectionTimerTask) o;
    return Objects.equals(properties, that.properties)
        && Objects.equals(altClusterId, that.altClusterId)
        && Objects.equals(context, that.context);
  }

  @Override
  public int hashCode() {
    return Objects.hash(properties, altClusterId, context);
  }

  @Override
  public String toString() {
    return "GnsConnectionTimerTask{"
        + "properties="
        + properties
        + ", altClusterId='"
        + altClusterId
        + '\''
        + ", context="
        + context
        + '}';
  }
}
