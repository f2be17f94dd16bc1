/*
 * Wraps one process-wide ThreadPoolExecutor on which ALT batch tasks and FAN processing run.
 */
package org.postgresql.jdbc.alt.cluster;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * altThreadPool
 */
public class ALTThreadPool {
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 65;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final int MAX_TASK_SIZE = 100;

    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Under ThreadPoolExecutor rules, up to 8 threads start first, then tasks queue up to 100.
     * Only when the queue is full are extra threads added, up to 65, and these die after 60
     * seconds idle. Beyond that, execute throws RejectedExecutionException.
     */
    private ALTThreadPool() {
        // 设置核心线程数、最大线程数、非核心线程空闲存活时间，并指定时间单位，核心线程占满后任务进入队列
        threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(MAX_TASK_SIZE),
                new ALTThreadFactory());
    }

    /**
     * The JVM initializes the holder on the first getInstance call, so the executor is created
     * lazily and only once.
     */
    private static final class InstanceHolder {
        static final ALTThreadPool INSTANCE = new ALTThreadPool();
    }

    /**
     * 获取单例模式
     *
     * @return 单例
     */
    public static ALTThreadPool getInstance() {
        return ALTThreadPool.InstanceHolder.INSTANCE;
    }

    public void executeTask(Runnable task) {
        threadPoolExecutor.execute(task);
    }

    /**
     * Queued tasks still run, but new ones are rejected. Since the instance is a singleton, the
     * pool cannot be reopened afterwards.
     */
    public void closeThreadPool() {
        threadPoolExecutor.shutdown();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ALTThreadPool)) return false;
        ALTThreadPool that = (ALTThreadPool) o;
        return Objects.equals(threadPoolExecutor, that.threadPoolExecutor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threadPoolExecutor);
    }

    @Override
    public String toString() {
        return "ALTThreadPool{" + "threadPoolExecutor=" + threadPoolExecutor + '}';
    }
}
