/*
 * Provides a flag-based gate. lock sets a volatile flag without blocking, waitOnLock blocks until
 * the flag is cleared or time runs out, and unlock clears the flag and wakes every waiter. The
 * ReentrantLock and its Condition guard only the waiting and signalling. A separate ResourceLock
 * is handed out through getConnectLock for callers to use on its own.
 */
package org.postgresql.jdbc.alt.tac;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.postgresql.jdbc.ResourceLock;
import org.postgresql.jdbc.alt.exception.ALTException;

/**
 * Lock class
 */
public class TacLock {
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes, used by waitOnLock() and as the bound for acquiring
     * the guard in unlock.
     */
    private static final long DEFAULT_WAIT_TIME = 2 * 60 * 1000L;
    private final Lock reentrantLock = new ReentrantLock();
    private final Condition condition = reentrantLock.newCondition();
    private final Lock connectLock = new ResourceLock();
    private volatile boolean isLock = false;

    /**
     * Wait for unlock
     *
     * @param timeMillis long
     * @return boolean
     */
    public boolean waitOnLock(long timeMillis) {
        // An interrupt while acquiring or awaiting is reported as false, the same as a timeout.
        boolean result = true;
        try {
            result = waitForResult(timeMillis);
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    private boolean waitForResult(long timeMillis) throws InterruptedException {
        // timeMillis bounds both acquiring the guard and the later wait, so one call can take up
        // to about twice timeMillis. Example: 1000 ms becomes a 1,000,000,000 ns awaitNanos
        // budget.
        if (!reentrantLock.tryLock(timeMillis, TimeUnit.MILLISECONDS)) {
            return false;
        }
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeMillis);
            // Re-checks the flag after each wake because awaitNanos can return early. It returns
            // the remaining nanos, so the budget shrinks until reaching zero ends the wait with
            // false.
            while (isLock) {
                if (nanos <= 0L) {
                    return false;
                }
                nanos = condition.awaitNanos(nanos);
            }
            return true;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Wait for unlock with the default wait time
     *
     * @return boolean
     */
    public boolean waitOnLock() {
        return waitOnLock(DEFAULT_WAIT_TIME);
    }

    public void unlock() throws ALTException {
        // With no lock set there is no waiter to release, so the guard is not taken.
        if (!isLock) {
            return;
        }
        try {
            if (!reentrantLock.tryLock(DEFAULT_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                throw new ALTException("timeout when acquire lock, isLock is " + isLock);
            }
            try {
                // Clearing the flag and signalling while holding the guard means a waiter cannot
                // see isLock as true, miss the signal and then sleep its full time.
                isLock = false;
                condition.signalAll();
            } finally {
                reentrantLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new ALTException("interrupted when unlock, isLock is " + isLock, e.getCause());
        }
    }

    /**
     * Only sets the flag; it neither takes the guard nor wakes anyone.
     */
    public void lock() {
        isLock = true;
    }

    public boolean hasLock() {
        return isLock;
    }

    public Lock getConnectLock() {
        return connectLock;
    }

    @Override
    public String toString() {
        return "TacLock{" + "isLock=" + isLock + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacLock)) {
            return false;
        }
        // Two distinct TacLock instances never compare equal.
        return false;
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(isLock);
    }
}
