/*
 * Process-wide cache of domain-to-IP results, keyed by domain name in a ConcurrentHashMap.
 * refreshOrCreateResolveInfo resolves a domain on first use and again once its interval has
 * passed, while DomainResolveTask polls getExpiredDomains and calls refreshResolveInfo in the
 * background; checkDomainIp reads only the cache. The class also validates the primaryDomains and
 * priorityDomains counts against the number of comma-separated entries in the PG_PORT_URL
 * property.
 */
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

import org.postgresql.jdbc.alt.AltProperty;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

public class GlobalDomainResolveTracker {
    private static Log LOGGER = Logger.getLogger(GlobalDomainResolveTracker.class.getName());
    private static ConcurrentHashMap<String, DomainResolveInfo> domainResolveMap = new ConcurrentHashMap<>();

    /**
     * Only reads the cache: an unknown domain yields false and triggers no lookup.
     */
    public static boolean checkDomainIp(String domain, String ip) {
        DomainResolveInfo resolveInfo = domainResolveMap.get(domain);
        return resolveInfo != null && resolveInfo.getHostIps() != null && resolveInfo.getHostIps().contains(ip);
    }

    protected static List<String> resolveDomain(String domainName) throws SQLException {
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(domainName);
        } catch (UnknownHostException e) {
            LOGGER.error("UnknownHostException occurred when resolve domain.", e);
            // Surfaces a failed lookup as a PSQLException with IO_ERROR state, keeping the cause.
            throw new PSQLException(
                    "[GlobalDomainResolveTracker]failed to parse domain name '" + domainName + "'",
                    PSQLState.IO_ERROR,
                    e);
        }
        List<String> ips = new ArrayList<>();
        for (InetAddress addr : addrs) {
            if (!ips.contains(addr.getHostAddress())) {
                ips.add(addr.getHostAddress());
            }
        }
        Collections.sort(ips);
        return ips;
    }

    public static DomainResolveInfo refreshOrCreateResolveInfo(String domainName, long updateInterval) throws SQLException {
        // On a first lookup, resolution happens before insertion, so a failing domain throws and
        // is not cached.
        DomainResolveInfo resolveInfo = domainResolveMap.get(domainName);
        if (resolveInfo == null) {
            resolveInfo = new DomainResolveInfo(domainName, updateInterval);
            refreshResolveInfo(resolveInfo);
            // If two threads race to create the same entry, the first insert wins and every caller
            // gets that shared instance; the loser's resolved object is dropped.
            DomainResolveInfo preValue = domainResolveMap.putIfAbsent(domainName, resolveInfo);
            return preValue == null ? resolveInfo : preValue;
        } else if (resolveInfo.getLastUpdated() + 1000L * resolveInfo.getUpdateInterval()
                <= System.currentTimeMillis()) {
            // Stale entry: e.g. lastUpdated 10000 ms with interval 30 becomes due once the clock
            // reaches 40000 ms, and is refreshed in place.
            refreshResolveInfo(resolveInfo);
            return resolveInfo;
        } else {
            return resolveInfo;
        }
    }

    /**
     * A null entry is ignored without a lookup.
     */
    public static void refreshResolveInfo(DomainResolveInfo resolveInfo) throws SQLException {
        if (resolveInfo == null) {
            return;
        }
        List<String> ips = resolveDomain(resolveInfo.getDomainName());
        // Both lists are sorted and distinct, so equal contents mean unchanged; only a change
        // swaps the list, while either path advances lastUpdated.
        if (!ips.equals(resolveInfo.getHostIps())) {
            List<String> oldIps = resolveInfo.getHostIps();
            resolveInfo.setHostIps(ips);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[GlobalDomainResolveTracker] domain resolve result updated for "
                        + resolveInfo.getDomainName() + " from " + oldIps + " to " + ips);
            }
        } else {
            resolveInfo.refreshLastUpdated();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("[GlobalDomainResolveTracker] do not need to update domain resolve result for "
                        + resolveInfo.getDomainName() + " with hostIps " + resolveInfo.getHostIps());
            }
        }
    }

    public static Set<DomainResolveInfo> getExpiredDomains() {
        // Builds a fresh set each call, so the caller can refresh entries without touching the
        // map's iteration.
        Set<DomainResolveInfo> domainResolveInfos = new HashSet<>();
        long currentTimeMillis = System.currentTimeMillis();
        for (DomainResolveInfo value : domainResolveMap.values()) {
            // Same expiry rule as refreshOrCreateResolveInfo: interval times 1000 ms after the
            // last update.
            if (value.getLastUpdated() + 1000L * value.getUpdateInterval() <= currentTimeMillis) {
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
            primaryDomains = AltProperty.PRIMARY_DOMAINS.getInt(props);
            priorityDomains = AltProperty.PRIORITY_DOMAINS.getInt(props);
            String pgPortUrl = AltProperty.PG_PORT_URL.get(props);
            // Node count is the number of comma-separated entries; with no URL it is 0, so any
            // count of 0 or more fails the next checks.
            lengthPgPortUrl = pgPortUrl == null ? 0 : pgPortUrl.split(",").length;
        } catch (PSQLException ex) {
            LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.", ex);
            return false;
        }

        if (primaryDomains < 0) {
            LOGGER.warn("When configuring primary domains, The number of primary domains should not be less than 0.");
            return false;
        } else if (priorityDomains < 0) {
            LOGGER.warn("When configuring priority domains, The number of priority domains should not be less than 0.");
            return false;
        } else if (primaryDomains >= lengthPgPortUrl) {
            LOGGER.warn(
                    "When configuring primary domains, The number of primary domains should be less than  the number of nodes on the URL.");
            return false;
        } else if (priorityDomains >= lengthPgPortUrl) {
            LOGGER.warn(
                    "When configuring priority domains, The number of priority domains should be less than  the number of nodes on the URL.");
            return false;
        } else if ((priorityDomains < primaryDomains && (priorityDomains + primaryDomains) < lengthPgPortUrl)
                || primaryDomains <= 0) {
            // Accepted when priority is below primary and their sum is below the node count, or
            // when primaryDomains is 0; e.g. with 3 nodes, primary 1 and priority 0 pass, while
            // primary 2 and priority 1 fail because 3 is not below 3.
            return true;
        } else {
            LOGGER.warn(
                    "When configuring priority domains, The number of priority domains should be less than the number of clusters nodes.");
            return false;
        }
    }

    /**
     * Any non-zero parsed count returns true, a count of 0 returns false, and a parse failure is
     * logged and returns false.
     */
    public static boolean isValidPrimaryDomains(Properties props) {
        try {
            int primaryDomains = AltProperty.PRIMARY_DOMAINS.getInt(props);
            if (primaryDomains != 0) {
                return true;
            }
        } catch (PSQLException ex) {
            LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.", ex);
            return false;
        }
        return false;
    }
}
