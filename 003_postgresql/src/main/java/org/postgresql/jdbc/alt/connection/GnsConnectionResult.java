/*
 * Value object describing the outcome of a GNS connection attempt: whether it succeeded, which
 * cluster it was for, and the GnsConnectTask involved. Every field can be changed through its
 * setter.
 */
package org.postgresql.jdbc.alt.connection;

import java.util.Objects;

/**
 * gns 连接信息
 *
 */
public class GnsConnectionResult {

  private boolean isConnectSuccess;

  private String altClusterId;

  private GnsConnectTask gnsConnectTask;

  /**
   * Stores only the success flag; the cluster ID and task are left null.
   */
  public GnsConnectionResult(boolean isConnectSuccess) {
    this(isConnectSuccess, null, null);
  }

  /**
   * Always records success, taking the cluster ID and task from the arguments.
   */
  public GnsConnectionResult(
          GnsConnectTask gnsConnectTask, GnsConnection gnsConnection, String altClusterId) {
    this(true, altClusterId, gnsConnectTask);
  }

  public GnsConnectionResult(
          boolean isConnectSuccess,
          String altClusterId,
          GnsConnectTask gnsConnectTask) {
    this.isConnectSuccess = isConnectSuccess;
    this.altClusterId = altClusterId;
    this.gnsConnectTask = gnsConnectTask;
  }

  public boolean isConnectSuccess() {
    return isConnectSuccess;
  }

  public void setConnectSuccess(boolean connectSuccess) {
    isConnectSuccess = connectSuccess;
  }

  public String getAltClusterId() {
    return altClusterId;
  }

  public void setAltClusterId(String altClusterId) {
    this.altClusterId = altClusterId;
  }

  public GnsConnectTask getGnsConnectTask() {
    return gnsConnectTask;
  }

  public void setGnsConnectTask(GnsConnectTask gnsConnectTask) {
    this.gnsConnectTask = gnsConnectTask;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GnsConnectionResult)) {
      return false;
    }
    GnsConnectionResult that = (GnsConnectionResult) o;
    // Equality covers all three fields, so two results with equal tasks and IDs but different
    // success flags are not equal; hashCode uses the same fields.
    return isConnectSuccess == that.isConnectSuccess
            && Objects.equals(altClusterId, that.altClusterId)
            && Objects.equals(gnsConnectTask, that.gnsConnectTask);
  }

  @Override
  public int hashCode() {
    return Objects.hash(isConnectSuccess, altClusterId, gnsConnectTask);
  }

  @Override
  public String toString() {
    // The task is left out of the text, so only the flag and the cluster ID appear.
    return "GnsConnectionResult{"
            + "isConnectSuccess="
            + isConnectSuccess
            + ", altClusterId='"
            + altClusterId
            + '\''
            + '}';
  }
}
