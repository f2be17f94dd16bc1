/*
 * Cache entry for one domain name: its resolved IP list, a refresh interval that the tracker
 * multiplies by 1000 (so seconds), and the millisecond time of the last refresh. Equality and
 * hashing use only the domain name, so sets and maps treat two entries for the same name as one,
 * whatever their IPs. The interval and last-updated time together decide when
 * GlobalDomainResolveTracker counts the entry as expired.
 */
package org.postgresql.hostchooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DomainResolveInfo {
  private String domainName;
  /**
   * Starts empty, so checks against a never-resolved entry find no IP.
   */
  private List<String> hostIps = new ArrayList<>();
  private long updateInterval;
  private long lastUpdated;

  public DomainResolveInfo(String domainName, long updateInterval) {
    this.domainName = domainName;
    this.updateInterval = updateInterval;
    // Stamping creation time means a new entry is not expired until one interval has passed.
    this.lastUpdated = System.currentTimeMillis();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof DomainResolveInfo) {
      DomainResolveInfo objInfo = (DomainResolveInfo) obj;
      return Objects.equals(domainName, objInfo.domainName);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return domainName.hashCode();
  }

  @Override
  public String toString() {
    return domainName + " " + hostIps;
  }

  public String getDomainName() {
    return domainName;
  }

  public List<String> getHostIps() {
    // Hands out the stored list itself, so callers see later replacements only by calling again.
    return hostIps;
  }

  public long getUpdateInterval() {
    return updateInterval;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public void setHostIps(List<String> hostIps) {
    this.hostIps = hostIps;
    // Replacing the IPs also counts as a refresh, restarting the expiry interval.
    this.lastUpdated = System.currentTimeMillis();
  }

  public void refreshLastUpdated() {
    this.lastUpdated = System.currentTimeMillis();
  }

  public void setUpdateInterval(long updateInterval) {
    this.updateInterval = updateInterval;
  }

  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
