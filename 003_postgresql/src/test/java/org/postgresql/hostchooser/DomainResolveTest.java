/*
 * Exercises GlobalDomainResolveTracker, a static cache from domain name to resolved addresses, and
 * DomainResolveTask, which refreshes expired entries in the background. Entries are created by
 * refreshOrCreateResolveInfo and queried by checkDomainIp; a failed lookup leaves no entry. It
 * also checks the primaryDomains and priorityDomains properties against the node list in
 * pgPortUrl. The cache is static, so the localhost entry persists across tests.
 */
package org.postgresql.hostchooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;

class DomainResolveTest {
    private static final String DOMAIN = "localhost";

    @Test
    void cacheResolvesChecksAndRefreshesExpiredEntries() throws Exception {
        DomainResolveInfo info = GlobalDomainResolveTracker.refreshOrCreateResolveInfo(DOMAIN, 1);
        // The expected address comes from the JDK resolver for the same name, so it holds whether
        // localhost resolves to an IPv4 or IPv6 address.
        String ip = InetAddress.getAllByName(DOMAIN)[0].getHostAddress();
        assertTrue(info.getHostIps().contains(ip));
        assertTrue(GlobalDomainResolveTracker.checkDomainIp(DOMAIN, ip));
        // False both for an address outside the cached list and for a domain that was never
        // cached.
        assertFalse(GlobalDomainResolveTracker.checkDomainIp(DOMAIN, "not-an-ip"));
        assertFalse(GlobalDomainResolveTracker.checkDomainIp("untracked.p003.invalid", ip));
        // A second call returns the existing entry instead of replacing it.
        assertSame(info, GlobalDomainResolveTracker.refreshOrCreateResolveInfo(DOMAIN, 1));

        // An expired entry with stale addresses is refreshed by the background task.
        info.setHostIps(new ArrayList<>());
        // A timestamp of 0 puts the last refresh at the epoch, so the entry counts as expired
        // whatever the expiry interval is.
        info.setLastUpdated(0L);
        assertTrue(GlobalDomainResolveTracker.getExpiredDomains().contains(info));
        DomainResolveTask.startTask();
        // Polls every 50 ms for up to 10 s until the background task has refilled the address
        // list.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (info.getHostIps().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        assertTrue(info.getHostIps().contains(ip));
        // The refresh also moves lastUpdated forward, taking the entry off the expired list.
        assertFalse(GlobalDomainResolveTracker.getExpiredDomains().contains(info));
    }

    @Test
    void unknownNameFailsAndIsNotCached() {
        PSQLException e = assertThrows(PSQLException.class,
                () -> GlobalDomainResolveTracker.refreshOrCreateResolveInfo("no-such-host.p003.invalid", 1));
        // A failed resolution surfaces as SQL state 58030, and the failing name is not cached, so
        // checkDomainIp is false.
        assertEquals("58030", e.getSQLState());
        assertFalse(GlobalDomainResolveTracker.checkDomainIp("no-such-host.p003.invalid", "x"));
    }

    private static Properties domains(String primary, String priority, String urls) {
        Properties props = new Properties();
        props.setProperty("primaryDomains", primary);
        props.setProperty("priorityDomains", priority);
        // A null urls argument leaves pgPortUrl unset.
        if (urls != null) {
            props.setProperty("pgPortUrl", urls);
        }
        return props;
    }

    @Test
    void domainPropertyChecks() {
        String fiveNodes = "a:1,b:2,c:3,d:4,e:5";
        // With five nodes, primary 2 with priority 1, and 0 with 4, pass, while 2 with 2, 5 with 0
        // and -1 with 0 fail; a missing pgPortUrl or a non-numeric count also fails.
        assertTrue(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("2", "1", fiveNodes)));
        assertFalse(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("2", "2", fiveNodes)));
        assertTrue(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("0", "4", fiveNodes)));
        assertFalse(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("5", "0", fiveNodes)));
        assertFalse(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("-1", "0", fiveNodes)));
        assertFalse(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("0", "0", null)));
        assertFalse(GlobalDomainResolveTracker.isValidPriorityAndPrimaryDomains(domains("x", "0", fiveNodes)));

        // isValidPrimaryDomains needs no pgPortUrl: 3 passes, while 0 and a non-numeric value
        // fail.
        assertTrue(GlobalDomainResolveTracker.isValidPrimaryDomains(domains("3", "0", null)));
        assertFalse(GlobalDomainResolveTracker.isValidPrimaryDomains(domains("0", "0", null)));
        assertFalse(GlobalDomainResolveTracker.isValidPrimaryDomains(domains("x", "0", null)));
    }
}
