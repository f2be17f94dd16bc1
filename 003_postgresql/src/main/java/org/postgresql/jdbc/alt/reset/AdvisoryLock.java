/*
 * Holds one advisory lock as an immutable value: its key and whether it is shared, with equality
 * on both.
 */
package org.postgresql.jdbc.alt.reset;

import java.util.Objects;

/**
 * A session-level advisory lock held by a connection, by its key and mode.
 */
public class AdvisoryLock {
    private final long key;
    private final boolean shared;

    public AdvisoryLock(long key, boolean shared) {
        this.key = key;
        this.shared = shared;
    }

    public long getKey() {
        return key;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * The same key held shared and held exclusive gives two unequal locks, so a set keeps both.
     * hashCode uses the same two fields, so equal locks always share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdvisoryLock)) {
            return false;
        }
        AdvisoryLock that = (AdvisoryLock) o;
        return key == that.key && shared == that.shared;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, shared);
    }

    @Override
    public String toString() {
        return "AdvisoryLock{key=" + key + ", shared=" + shared + '}';
    }
}
