/*
 * Process-wide registry that gives each GNS node, keyed by HostSpec, one ReentrantReadWriteLock;
 * register must be called for a node before it is locked. Several readers may hold a node's read
 * lock at the same time, while the write lock is exclusive. Lookups match nodes by HostSpec's
 * equals and hashCode.
 */
package org.postgresql.jdbc.alt.connection;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * {@link ReentrantReadWriteLock}的管理器
 */
public class GnsNodeLockManager {

  private static final Log LOGGER = Logger.getLogger(GnsNodeLockManager.class.getName());

  private final Map<HostSpec, ReentrantReadWriteLock> nodeLocks = new ConcurrentHashMap<>();

  private GnsNodeLockManager() {
  }

  private static final class InstanceHolder {
    static final GnsNodeLockManager INSTANCE = new GnsNodeLockManager();
  }

  public static GnsNodeLockManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Idempotent: a node that already has a lock keeps it, and only the first registration is
   * logged.
   */
  public synchronized void register(HostSpec hostSpec) {
    ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
    if (lock != null) {
      return;
    }
    ReentrantReadWriteLock initLock = new ReentrantReadWriteLock();
    nodeLocks.put(hostSpec, initLock);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("The node [%s] register a gns node lock.", hostSpec));
    }
  }

  /**
   * An unregistered node is treated as an error: it is logged and NoSuchElementException is thrown
   * instead of locking.
   */
  public void lockOnRead(HostSpec hostSpec) {
    ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
    if (lock == null) {
      LOGGER.error(String.format("The node [%s] does not have a gns node lock.", hostSpec));
      throw new NoSuchElementException(
              String.format("The node [%s] does not have a gns node lock.", hostSpec));
    }
    ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    readLock.lock();
  }

  /**
   * Unlocking an unregistered node only logs a warning and returns; for a registered node,
   * ReentrantReadWriteLock throws IllegalMonitorStateException if the current thread does not hold
   * the read lock.
   */
  public void unlockOnRead(HostSpec hostSpec) {
    ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
    if (lock == null) {
      LOGGER.warn(String.format("The node [%s] does not have a gns node lock.", hostSpec));
      return;
    }
    ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    readLock.unlock();
  }

  public void lockOnWrite(HostSpec hostSpec) {
    ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
    if (lock == null) {
      LOGGER.error(String.format("The node [%s] does not have a gns node lock.", hostSpec));
      throw new NoSuchElementException(
              String.format("The node [%s] does not have a gns node lock.", hostSpec));
    }
    ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    // Blocks until no other thread holds the read or write lock; the holding thread may acquire it
    // again reentrantly.
    writeLock.lock();
  }

  public void unlockOnWrite(HostSpec hostSpec) {
    ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
    if (lock == null) {
      LOGGER.warn(String.format("The node [%s] does not have a gns node lock.", hostSpec));
      return;
    }
    ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    writeLock.unlock();
  }

  @Override
  public String toString() {
    return String.format("GnsNodeLockManager:{nodeLocks=%s}", nodeLocks);
  }
}
