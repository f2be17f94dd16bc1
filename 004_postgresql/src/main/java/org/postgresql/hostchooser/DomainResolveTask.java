package org.postgresql.hostchooser;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.postgresql.log.Log;
import org.postgresql.log.Logger;

/**
 * Keeps DNS results for tracked domains current by refreshing expired entries on one shared
 * background thread.
 */
public class DomainResolveTask {
    private static Log LOGGER = Logger.getLogger(DomainResolveTask.class.getName());
    private static final String TASK_THREAD_NAME = "domainResolveTaskThread";
    private static final long INTERVAL_TIME = 1;
    private static final long RUN_TIME_THRESHOLD = 60000;
    /**
     * Volatile so the unsynchronized first check in startTask sees a start made by another thread.
     */
    private static volatile boolean isTaskStarted = false;

    private static ScheduledExecutorService domainResolveScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TASK_THREAD_NAME);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    LOGGER.error("[DomainResolveTask] init domainResolveScheduledExecutorService thread" + TASK_THREAD_NAME + " failed.", e);
                }
            });
            // Daemon, so this thread never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        }
    });

    public static void startTask() {
        if (!isTaskStarted) {
            // Double-checked lock: only the first caller schedules the job, so later calls add no
            // duplicate schedules.
            synchronized (DomainResolveTask.class) {
                if (!isTaskStarted) {
                    domainResolveScheduledExecutorService.scheduleAtFixedRate(new Runnable() {

                        @Override
                        public void run() {
                            DomainResolveTask.run();
                        }
                    } , INTERVAL_TIME, INTERVAL_TIME, TimeUnit.SECONDS);
                    isTaskStarted = true;
                }
            }
        }
    }

    private static void run() {
        Set<DomainResolveInfo> resolveInfos = GlobalDomainResolveTracker.getExpiredDomains();
        int success = 0;
        long startMillis = System.currentTimeMillis();
        for (DomainResolveInfo resolveInfo : resolveInfos) {
            try {
                GlobalDomainResolveTracker.refreshResolveInfo(resolveInfo);
                success++;
            } catch (SQLException e) {
                LOGGER.error("[DomainResolveTask] resolve domain " + resolveInfo.getDomainName() + " failed.", e);
            }
        }
        long processMillis = System.currentTimeMillis() - startMillis;
        int total = resolveInfos.size();
        // Warns when one pass takes 60000 ms or more.
        if (processMillis >= RUN_TIME_THRESHOLD) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("[DomainResolveTask] resolve " + total + " domains " + success + " success, run time is " + processMillis + "ms.");
            }
        }
        // Skips tracing passes where nothing was due.
        if ((total > 0) && LOGGER.isTraceEnabled()) {
            LOGGER.trace("[DomainResolveTask] resolve " + total + " domains " + success + " success, run time is " + processMillis + "ms.");
        }
    }

}
