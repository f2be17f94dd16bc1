package org.postgresql.jdbc.alt.cluster;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads for the ALT pools, so they never keep the JVM alive.
 */
public class ALTThreadFactory implements ThreadFactory {
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "ALT-thread-" + THREAD_NUMBER.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
