package org.postgresql.hostchooser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.PGProperty;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

public class GlobalDomainResolveTracker {
  private static Log LOGGER = Logger.getLogger("GlobalDomainResolveTracker");
  
  private static ConcurrentHashMap<String, DomainResolveInfo> domainResolveMap = new ConcurrentHashMap<String, DomainResolveInfo>();
 
  /**
   * False when the domain is not tracked or has no addresses yet.
   */
  public static boolean checkDomainIp(String domain, String ip) {
    DomainResolveInfo resolveInfo = domainResolveMap.get(domain);
    return resolveInfo != null && resolveInfo.getHostIps() != null
            && resolveInfo.getHostIps().contains(ip);
  }
  
  protected static List<String> resolveDomain(String domainName) throws SQLException {
      InetAddress[] addrs;
      try {
          addrs = InetAddress.getAllByName(domainName);
      } catch (UnknownHostException e) {
          throw new PSQLException(
                  "[GlobalDomainResolveTracker]failed to parse domain name '" + domainName + "'",
                  PSQLState.IO_ERROR, e);
      }

      // Duplicates are dropped and the list sorted, so the same answer set returned in a different
      // order compares equal in refreshResolveInfo.
      List<String> ips = new ArrayList<String>();
      for (InetAddress addr : addrs) {
          if (!ips.contains(addr.getHostAddress())) {
              ips.add(addr.getHostAddress());
          }
      }
      Collections.sort(ips);
      return ips;
  }
  
  /**
   * Resolves before publishing, so a failed first lookup throws and nothing is stored. If another
   * thread stores the same domain first, its entry is returned and this one is discarded.
   */
  public static DomainResolveInfo refreshOrCreateResolveInfo(String domainName, long updateInterval) throws SQLException {
      DomainResolveInfo resolveInfo = domainResolveMap.get(domainName);
      if (resolveInfo == null) {
          resolveInfo = new DomainResolveInfo(domainName, updateInterval);
          refreshResolveInfo(resolveInfo);
          DomainResolveInfo preValue = domainResolveMap.putIfAbsent(domainName, resolveInfo);
          return preValue == null ? resolveInfo : preValue;
      } else if (resolveInfo.getLastUpdated() + resolveInfo.getUpdateInterval() * 1000 <= System.currentTimeMillis()) {
          refreshResolveInfo(resolveInfo);
          return resolveInfo;
      }
      
      return resolveInfo;
  }
  
  public static void refreshResolveInfo(DomainResolveInfo resolveInfo) throws SQLException {
      if (resolveInfo == null) {
          return;
      }
      
      List<String> ips = resolveDomain(resolveInfo.getDomainName());
      // Only a changed address list is stored. An unchanged one just restarts the expiry clock.
      if (!ips.equals(resolveInfo.getHostIps())) {
          if (LOGGER.isInfoEnabled()) {
              LOGGER.info("[GlobalDomainResolveTracker] domain resolve result updated for "
                      + resolveInfo.getDomainName() + " from " + resolveInfo.getHostIps() + " to "
                      + ips);

          }
          resolveInfo.setHostIps(ips);
      } else {
          resolveInfo.refreshLastUpdated();
          if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("[GlobalDomainResolveTracker] do not need to update domain resolve result for "
                      + resolveInfo.getDomainName() + " with hostIps " + resolveInfo.getHostIps());
          }
      }
  }
  
  public static Set<DomainResolveInfo> getExpiredDomains() {
      Set<DomainResolveInfo> domainResolveInfos = new HashSet<DomainResolveInfo>();
      long currentTimeMillis = System.currentTimeMillis();
      for (DomainResolveInfo value : GlobalDomainResolveTracker.domainResolveMap.values()) {
          // Same expiry rule as refreshOrCreateResolveInfo, checked against one time taken for the
          // whole scan.
          if ((value.getLastUpdated() + value.getUpdateInterval() * 1000) <= currentTimeMillis) {
              domainResolveInfos.add(value);
          }
      }
      return domainResolveInfos;
  }
  
  public static boolean isValidPriorityAndPrimaryDomains(Properties props) {
      int primaryDomains;
      int priorityDomains;
      int lengthPgPortUrl;
      try {
          primaryDomains = PGProperty.PRIMARY_DOMAINS.getInt(props);
          priorityDomains = PGProperty.PRIORITY_DOMAINS.getInt(props);
          String pgPrortUrl = PGProperty.PG_PORT_URL.get(props);
          // Without a URL the node count is 0, so the check below rejects every configuration,
          // even 0 primary domains.
          lengthPgPortUrl = (pgPrortUrl == null ? 0 : pgPrortUrl.split(",").length);
      } catch (PSQLException e) {
          LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.");
          return false;
      }

      if (primaryDomains < 0) {
          LOGGER.warn(
                  "When configuring primary domains, The number of primary domains should not be less than 0.");
          return false;
      }

      if (priorityDomains < 0) {
          LOGGER.warn(
                  "When configuring priority domains, The number of priority domains should not be less than 0.");
          return false;
      }
      
      if (primaryDomains >= lengthPgPortUrl) {
          LOGGER.warn(
                  "When configuring primary domains, The number of primary domains should be less than  the number of nodes on the URL.");
          return false;
      }
      
      if(priorityDomains >= lengthPgPortUrl) {
          LOGGER.warn(
                  "When configuring priority domains, The number of priority domains should be less than  the number of nodes on the URL.");
          return false;
      }

      // With 5 URL nodes, primary 2 and priority 1 passes (1 < 2, 3 < 5). With primary 2 and
      // priority 2 it fails. Primary 0 passes for any priority already below the node count.
      if ((priorityDomains < primaryDomains && priorityDomains + primaryDomains < lengthPgPortUrl)
              || (primaryDomains <= 0)) {
          return true;
      } 
      LOGGER.warn(
              "When configuring priority domains, The number of priority domains should be less than the number of clusters nodes.");
              return false;
  }
  
  /**
   * Any nonzero value counts as configured. A value that cannot be read as a number is treated as
   * not configured.
   */
  public static boolean isVaildPrimaryDomains(Properties props) {
      try {
          return PGProperty.PRIMARY_DOMAINS.getInt(props) != 0;
      } catch (PSQLException e) {
          LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.");
          return false;
      }
  }
}
