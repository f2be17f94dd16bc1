/*
 * Carries the host requirement a connection attempt targets and is handed to each pre-connect
 * filter; the target type stays null until set.
 */
package org.postgresql.core.v3.connect;

import org.postgresql.hostchooser.HostRequirement;

public class PreFilterCondition {
  private HostRequirement targetType;

  public HostRequirement getTargetType() {
    return targetType;
  }

  public void setTargetType(HostRequirement targetType) {
    this.targetType = targetType;
  }

  @Override
  public String toString() {
    return String.format("PreFilterCondition:{targetType=[%s]}", this.targetType);
  }
}
