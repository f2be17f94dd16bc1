/*
 * Process-wide registry that maps each cluster ID to one TacLock; register creates the lock on
 * first use, and the other methods delegate to it by ID.
 */
package org.postgresql.jdbc.alt.connection;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.tac.TacLock;

/**
 * {@link TacLock} 的管理器
 */
public class GnsLockManager {

  private final Map<String, TacLock> tacLocks = new ConcurrentHashMap<>();

  private GnsLockManager() {
  }

  private static final class InstanceHolder {
    static final GnsLockManager INSTANCE = new GnsLockManager();
  }

  public static GnsLockManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Synchronized get-or-create, so concurrent registers for one ID all receive the same lock
   * instance.
   */
  public synchronized TacLock register(String altClusterId) {
    TacLock tacLock = tacLocks.get(altClusterId);
    if (tacLock == null) {
      TacLock initTacLock = new TacLock();
      tacLocks.put(altClusterId, initTacLock);
      return initTacLock;
    }
    return tacLock;
  }

  /**
   * For an unregistered ID, waitOnLock and hasLock return false while lock and unlock do nothing,
   * so callers cannot tell a missing lock from an unheld one.
   */
  public boolean waitOnLock(String altClusterId, long timeMillis) {
    TacLock tacLock = tacLocks.get(altClusterId);
    if (tacLock == null) {
      return false;
    }
    return tacLock.waitOnLock(timeMillis);
  }

  public void lock(String altClusterId) {
    TacLock tacLock = tacLocks.get(altClusterId);
    if (tacLock == null) {
      return;
    }

    tacLock.lock();
  }

  public void unlock(String altClusterId) throws ALTException {
    TacLock tacLock = tacLocks.get(altClusterId);
    if (tacLock == null) {
      return;
    }

    // Any ALTException from the TacLock is passed on to the caller.
    tacLock.unlock();
  }

  public boolean hasLock(String altClusterId) {
    TacLock tacLock = tacLocks.get(altClusterId);
    if (tacLock == null) {
      return false;
    }
    return tacLock.hasLock();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GnsLockManager)) {
      return false;
    }
    GnsLockManager that = (GnsLockManager) o;
    // Equality compares the map contents, meaning the same IDs mapped to equal locks.
    return Objects.equals(tacLocks, that.tacLocks);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tacLocks);
  }

  @Override
  public String toString() {
    return "GnsLockManager{" + "tacLocks=" + tacLocks + '}';
  }
}
