/*
 * Drains a queue of FanTasks on one thread and dispatches each one by its event type. TAC shutdown
 * and switchover events become TacTaskProcessingTasks on the shared thread pool, node up and down
 * events go to the DBConnectionTracker, and a TAC timeout tears down everything held for that
 * cluster. An EXIT task or an interrupt ends the loop. The trackers, pool and GNS monitor come
 * from the shared ALTContext.
 */
package org.postgresql.jdbc.alt.fan;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.cluster.ALTThreadPool;
import org.postgresql.jdbc.alt.connection.GnsConnectionMonitor;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.tac.TacTaskProcessingTask;
import org.postgresql.jdbc.alt.tac.TacTracker;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;

/**
 * fan task processing
 *
 */
public class FanTaskProcessingTask implements Runnable {
    private static final Log LOGGER = Logger.getLogger(FanTaskProcessingTask.class.getName());
    /**
     * Shared with the producers; take() blocks this thread until a task is available.
     */
    private final LinkedBlockingQueue<FanTask> linkedBlockingQueue;
    private final ALTContext context;

    public FanTaskProcessingTask(LinkedBlockingQueue<FanTask> linkedBlockingQueue,
                                 ALTContext context) {
        this.linkedBlockingQueue = linkedBlockingQueue;
        this.context = context;
    }

    @Override
    public void run() {
        while (true) {
            FanTask task;
            try {
                task = linkedBlockingQueue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, and tasks still in the queue are left
                // unprocessed.
                return;
            }

            // EXIT works as a sentinel: tasks queued behind it are not handled by this run.
            if (task.getFanEventType() == FanEventType.EXIT) {
                LoggerUtil.debug(LOGGER, "Exit fanTask process task");
                break;
            }

            dealWithFanTask(task);
        }
    }

    /**
     * Process different fan events according to the type
     *
     * @param task fan task
     */
    private void dealWithFanTask(FanTask task) {
        // Services are looked up from the context on each task instead of being kept in fields.
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();
        TacTracker tacTracker = context.getTacTracker();
        ALTThreadPool threadPool = context.getALTThreadPool();
        GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
        switch (task.getFanEventType()) {
            case TAC_SHUT_DOWN_ALL:
            case TAC_SHUT_DOWN_NODE:
            case TAC_SHUT_DOWN_DN:
            case TAC_SWITCHER_OVER: {
                String altClusterId = task.getAltClusterId();
                // At most one TAC run per cluster id: while one is active, a new TAC event for
                // that cluster is logged and dropped, not queued for later.
                if (tacTracker.isInTacProcess(altClusterId)) {
                    LoggerUtil.warn(LOGGER,
                        "In tac process, the tac fan event will be skipped");
                } else {
                    TacTaskProcessingTask tacTaskProcessingTask = new TacTaskProcessingTask(task,
                        context);
                    threadPool.executeTask(tacTaskProcessingTask);
                }
                break;
            }
            case NODE_DOWN: {
                // NODE_DOWN is ignored when isAltDist is true for the cluster, while FAN_CN_DOWN
                // below always reaches nodeDown.
                if (dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    break;
                }
                dbConnectionTracker.nodeDown(task);
                break;
            }
            case FAN_CN_DOWN: {
                dbConnectionTracker.nodeDown(task);
                break;
            }
            case NODE_UP: {
                // Same filter as NODE_DOWN; FAN_CN_UP below is passed on without it.
                if (dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    break;
                }

                dbConnectionTracker.nodeUp(task);
                break;
            }
            case FAN_CN_UP: {
                dbConnectionTracker.nodeUp(task);
                break;
            }
            case TAC_TIMEOUT: {
                LoggerUtil.warn(LOGGER, "Timeout when deal with planned FanTask, "
                    + "all db connections will be removed, gns will be disconnected");
                String altClusterId = task.getAltClusterId();
                // Order matters: the TAC state is stopped first, then the cluster's connection
                // info is cleared, then its GNS connection is unregistered.
                tacTracker.startStopTac(altClusterId);
                dbConnectionTracker.cleanAltClusterInfo(altClusterId);
                gnsConnectionMonitor.unRegister(altClusterId);
                break;
            }
            default: {
                // Any other type is logged and otherwise ignored.
                LoggerUtil.warn(LOGGER, "Unknown type of FanTask : " + task.getFanEventType());
                break;
            }
        }
    }

    @Override
    public String toString() {
        return "FanTaskProcessingTask{"
            + "linkedBlockingQueueSize=" + linkedBlockingQueue.size()
            + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FanTaskProcessingTask)) {
            return false;
        }
        FanTaskProcessingTask that = (FanTaskProcessingTask) o;
        // Two instances are equal when their queues are equal; the context is not compared.
        return Objects.equals(linkedBlockingQueue, that.linkedBlockingQueue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(linkedBlockingQueue);
    }
}
