/*
 * Handles one planned maintenance event for a cluster as a Runnable. run takes the cluster's lock
 * in the lock manager and passes the cluster's node map to the tracker method that matches the
 * event type. It then builds the reconnection actuator, sends an ACK over the event's GNS
 * connection and waits up to two minutes on the lock manager. Depending on what it finds, it
 * either reconnects and releases suspended connections, or calls stopTac, which releases
 * connections, drops the cluster's tracked state and unregisters the GNS monitor. On every exit,
 * the finally block clears the tracker's state for the cluster.
 */
package org.postgresql.jdbc.alt.tac;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.connection.GnsConnection;
import org.postgresql.jdbc.alt.connection.GnsConnectionMonitor;
import org.postgresql.jdbc.alt.connection.GnsLockManager;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.enums.MasterStatus;
import org.postgresql.jdbc.alt.enums.TaskCnType;
import org.postgresql.jdbc.alt.enums.TaskMasterDnType;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanDBNodeInfo;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

@SuppressWarnings("checkstyle:JavadocParagraph")
public class TacTaskProcessingTask implements Runnable {
    private static Log LOGGER = Logger.getLogger(TacTaskProcessingTask.class.getName());
    private static final long GNS_WAIT_TIME = 120000L; // 2min
    private final GnsConnection gnsConnection;
    private final FanTask task;
    private final String altClusterId;
    private final ALTContext context;
    private final DBConnectionTracker dbConnectionTracker;
    private final TacTracker tacTracker;
    private final GnsConnectionMonitor gnsConnectionMonitor;
    private final GnsLockManager gnsLockManager;

    /**
     * TacTaskProcessingTask
     *
     * @param fanTask fanTask
     * @param context context
     */
    public TacTaskProcessingTask(FanTask fanTask, ALTContext context) {
        this.task = fanTask;
        this.altClusterId = fanTask.getAltClusterId();
        this.gnsConnection = fanTask.getGnsConnection();
        this.context = context;
        this.dbConnectionTracker = context.getDBConnectionTracker();
        this.tacTracker = context.getTacTracker();
        this.gnsConnectionMonitor = context.getGnsConnectionMonitor();
        this.gnsLockManager = context.getGnsLockManager();
    }

    @Override
    public void run() {
        // The lock is set under the same altClusterId that the loop below passes to waitOnLock.
        try {
            // 获取altClusterId对应的锁
            this.gnsLockManager.lock(altClusterId);
            // 根据Fan事件初始化TacClusterInfo
            LoggerUtil.debug(LOGGER, "Construct TacClusterInfo and wait for transaction drain.");
            initTacClusterInfo(task.getFanEventType());

            LoggerUtil.debug(LOGGER, "Construct a reconnection list.");
            // Built before the timeout check, so stopTac has the listed connections to release
            // even on the early exit.
            TacReConnectActuator tacReConnectActuator = tacTracker.buildTacReConnectActuator(context, altClusterId);
            // 事务超时
            if (tacTracker.tacIsTimeOut(altClusterId)) {
                // A timeout already flagged during initialisation ends the task here, before any
                // ACK is sent.
                stopTac(tacReConnectActuator);
                return;
            }
            LoggerUtil.debug(LOGGER, "Send an ACK message.");
            gnsConnection.sendAckPacket();
            LoggerUtil.debug(LOGGER, "Waiting for the reconnection flag event");
            // 等待 GNS_WAIT_TIME = 2min
            final long expireTime = System.currentTimeMillis() + GNS_WAIT_TIME;
            // Example: started at time t, the loop may run until t + 120000 ms, and each
            // waitOnLock call gets only the time left, expireTime - currentTime.
            while (true) {
                long currentTime = System.currentTimeMillis();
                // Either the deadline passing or waitOnLock returning false breaks out to the
                // stopTac call after the loop.
                if (currentTime >= expireTime || !gnsLockManager.waitOnLock(altClusterId, expireTime - currentTime)) {
                    break;
                }
                // gns仍连接且未超时则继续等待
                if (!gnsConnectionMonitor.isGnsConnected(altClusterId) && !tacTracker.tacIsTimeOut(altClusterId)) {
                    // Loops again while the GNS connection is reported down and no timeout is
                    // flagged; otherwise the branch below decides the outcome and the task
                    // returns.
                    continue;
                }
                if (tacTracker.tacIsTimeOut(altClusterId)) {
                    stopTac(tacReConnectActuator);
                } else {
                    // Old connections are cleaned before new ones are made, and suspended
                    // connections are released only after reconnection has run.
                    tacTracker.cleanOldConnections(altClusterId);
                    // 建立新的db连接
                    tacReConnectActuator.reConnect();
                    // 释放挂起的连接
                    tacTracker.unlockSuspendConn(altClusterId);
                }
                return;
            }
            stopTac(tacReConnectActuator);
        } catch (IOException e) {
            // On an IOException or ALTException, stopTac is not called; only the finally cleanup
            // runs.
            LoggerUtil.warn(LOGGER, "Fail to send ackMsg to gns");
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        } finally {
            LoggerUtil.debug(LOGGER, "Clean tacClusterInfo");
            // Runs on every exit path, including the early returns and both exception handlers.
            tacTracker.cleanup(task.getAltClusterId());
        }
    }

    private void stopTac(TacReConnectActuator tacReConnectActuator) {
        // Releases the listed and suspended connections first, then drops the tracked cluster
        // state and unregisters the GNS monitor.
        LoggerUtil.warn(LOGGER, "Timeout when deal with planned FanTask, "
                + "all db connections will be removed, gns will be disconnected");
        tacReConnectActuator.unlockPgConn();
        tacTracker.unlockSuspendConn(altClusterId);
        dbConnectionTracker.cleanAltClusterInfo(altClusterId);
        this.gnsConnectionMonitor.unRegister(altClusterId);
    }

    private void initTacClusterInfo(FanEventType fanEventType) throws ALTException {
        // A null map means the tracker holds nothing for this cluster, and the thrown ALTException
        // ends run through its handler.
        Map<HostSpec, FanDBNodeInfo> clusterInfo = dbConnectionTracker.findClusterInfo(task.getAltClusterId());
        if (clusterInfo == null) {
            throw new ALTException("clusterInfo is empty, altClusterId is " + task.getAltClusterId());
        }
        FanDBNodeInfo currentNode = null;
        // The node is looked up only when the task names a remote host with non-empty text.
        // Otherwise currentNode stays null, which checkCurrentNode rejects for the event types
        // that need a node.
        if (task.getRemoteHost() != null && !task.getRemoteHost().toString().isEmpty()) {
            currentNode = clusterInfo.get(task.getRemoteHost());
        }
        // TAC_SHUT_DOWN_ALL and TAC_SWITCHER_OVER need no current node. TAC_SHUT_DOWN_DN with
        // isAltDist true acts only when the primary status is MASTER_DN_INVALID, and otherwise
        // does nothing.
        switch (fanEventType) {
            case TAC_SHUT_DOWN_ALL:
                tacTracker.tacShutDownAll(task, clusterInfo);
                break;
            case TAC_SHUT_DOWN_NODE:
                // When isAltDist is true, dealTaskType sets the task's two type flags before the
                // task is passed to tacDistShutDownNode.
                checkCurrentNode(currentNode, task);
                // dist 走新tac的接口
                if (!dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    tacTracker.tacShutDownNode(task, clusterInfo, currentNode);
                } else {
                    // 处理 task 四个类型
                    dealTaskType();
                    // dist走新的Tac处理逻辑
                    tacTracker.tacDistShutDownNode(task, clusterInfo, currentNode);
                }
                break;
            case TAC_SHUT_DOWN_DN:
                if (!dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    checkCurrentNode(currentNode, task);
                    tacTracker.tacShutDownDn(task, clusterInfo, currentNode);
                } else {
                    if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
                        // 只处理dist 主DN的逻辑
                        tacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                    }
                }
                break;
            case TAC_SWITCHER_OVER:
                if (!dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    tacTracker.tacSwitchoverNode(task, clusterInfo);
                } else {
                    // dist 走主DN的tac处理
                    tacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                }
                break;
            default:
                // An unmatched event type ends run through the ALTException handler, so no ACK is
                // sent.
                throw new ALTException("UnKnown TAC fan event type : " + fanEventType);
        }
    }

    private void checkCurrentNode(FanDBNodeInfo currentNode, FanTask task) throws ALTException {
        if (currentNode == null) {
            throw new ALTException("Can't find " + task.getRemoteHost() + " in clusterInfo");
        }
    }

    /**
     * 处理fan task数据 分为四种类型 区分动作
     */
    private void dealTaskType() {
        // 变更CN和非CN
        List<String> remoteHosts = task.getRemoteHosts();
        // Example: a non-empty remote host list marks the task CN_CLOSED, and a null or empty one
        // marks it CN_NOT_CLOSED. Likewise a primary status of MASTER_DN_INVALID maps to
        // DN_MASTER_CLOSED and any other status to DN_MASTER_NOT_CLOSED.
        if (remoteHosts != null && !remoteHosts.isEmpty()) {
            task.setCnType(TaskCnType.CN_CLOSED);
        } else {
            task.setCnType(TaskCnType.CN_NOT_CLOSED);
        }

        // 变更DN主降备的信息 校验DN状态 DN主挂还是备挂
        if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_CLOSED);
        } else {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_NOT_CLOSED);
        }
    }

    @Override
    public String toString() {
        return "TacTaskProcessingTask{"
                + "altClusterId=" + task.getAltClusterId()
                + ", FanEventType=" + task.getFanEventType()
                + '}';
    }
}
