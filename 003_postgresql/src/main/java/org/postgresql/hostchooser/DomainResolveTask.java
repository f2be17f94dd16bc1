/*
 * Starts, at most once per loaded class, a single daemon thread that every second re-resolves each
 * domain whose refresh interval has elapsed, using GlobalDomainResolveTracker for both the stale
 * list and the refresh. A lookup that fails is logged and the loop moves on to the next domain.
 * Passes taking 60 seconds or longer are reported as warnings, and passes with any work are
 * traced.
 */
package org.postgresql.hostchooser;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.postgresql.log.Log;
import org.postgresql.log.Logger;

public class DomainResolveTask {
  private static Log LOGGER = Logger.getLogger(DomainResolveTask.class.getName());

  private static final String TASK_THREAD_NAME = "domainResolveTaskThread";
  /**
   * Unit is seconds, per the TimeUnit passed to scheduleAtFixedRate.
   */
  private static final long INTERVAL_TIME = 1; // 1s
  /**
   * Milliseconds, compared with the measured duration of one pass.
   */
  private static final long RUN_TIME_THRESHOLD = 60 * 1000; // 60s

  /**
   * Volatile so the unsynchronized first check in startTask sees a start made by another thread.
   */
  private static volatile boolean isTaskStarted = false;

  private static ScheduledExecutorService domainResolveScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
          new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r, TASK_THREAD_NAME);
              // Logs any exception that escapes this thread's runnable.
              t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                  LOGGER.error("[DomainResolveTask] init domainResolveScheduledExecutorService thread" + TASK_THREAD_NAME + " failed.", e);
                }
              });
              // Daemon status keeps this background thread from holding the JVM open at shutdown.
              t.setDaemon(true);
              return t;
            }
          }
  );

  public static void startTask() {
    // Double-checked start: the cheap volatile read skips locking once started, and the re-check
    // inside the lock stops two racing callers from scheduling twice.
    if (!isTaskStarted) {
      synchronized (DomainResolveTask.class) {
        if (!isTaskStarted) {
          domainResolveScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
              DomainResolveTask.run();
            }
          }, INTERVAL_TIME, INTERVAL_TIME, TimeUnit.SECONDS);
          // Set only after scheduling succeeded, so a failure to schedule leaves a later call free
          // to try again.
          isTaskStarted = true;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DomainResolveTask] start domain resolve task.");
          }
        }
      }
    }
  }

  private static void run() {
    Set<DomainResolveInfo> resolveInfos = GlobalDomainResolveTracker.getExpiredDomains();
    int success = 0;
    long startMillis = System.currentTimeMillis();
    // Domains are resolved one after another, so one slow lookup delays the rest of the pass.
    for (DomainResolveInfo resolveInfo : resolveInfos) {
      try {
        GlobalDomainResolveTracker.refreshResolveInfo(resolveInfo);
        success++;
      } catch (SQLException ex) {
        LOGGER.error("[DomainResolveTask] resolve domain " + resolveInfo.getDomainName() + " failed.", ex);
      }
    }
    long processMillis = System.currentTimeMillis() - startMillis;
    int total = resolveInfos.size();
    if (processMillis >= RUN_TIME_THRESHOLD && LOGGER.isWarnEnabled()) {
      LOGGER.warn("[DomainResolveTask] resolve " + total + " domains " + success + " success, run time is " +
              processMillis + "ms.");
    }
    // Skips the trace when nothing was expired, avoiding a log line every second.
    if (total > 0 && LOGGER.isTraceEnabled()) {
      LOGGER.trace("[DomainResolveTask] resolve " + total + " domains " + success + " success, run time is " +
              processMillis + "ms.");
    }
  }
}
