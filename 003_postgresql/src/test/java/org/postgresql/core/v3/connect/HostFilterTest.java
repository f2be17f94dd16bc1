/*
 * Checks the host-selection helpers that read the singleton DBConnectionTracker. initCluster
 * registers three hosts under one cluster id with master, secondary and down statuses, and must
 * run before the filter and sort checks because they read that state. PreConnectFilterChain.filter
 * decides whether a host may be tried, sortByRequiredServerType reorders an array in place by
 * role, the enable predicates read altLevel and enableAlt, and FanDBNodeStatus.of maps integer
 * codes. The tracker state outlives each test, so the cluster id is shared with no other test.
 */
package org.postgresql.core.v3.connect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.postgresql.hostchooser.HostRequirement;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.util.HostSpec;

class HostFilterTest {
    private static final HostSpec MASTER = new HostSpec("node-master.p003", 15432);
    private static final HostSpec STANDBY = new HostSpec("node-standby.p003", 15433);
    private static final HostSpec DOWN = new HostSpec("node-down.p003", 15434);
    /**
     * Never registered, so the tracker holds no status for it.
     */
    private static final HostSpec UNTRACKED = new HostSpec("node-untracked.p003", 15435);

    /**
     * Host specs and statuses pair up by index: MASTER is active master, STANDBY active secondary,
     * DOWN down.
     */
    private static void initCluster() {
        InitDBConnMsg msg = new InitDBConnMsg();
        msg.setAltClusterId("p003-filter");
        msg.setHostSpecs(Arrays.asList(MASTER, STANDBY, DOWN));
        msg.setHostStatuses(Arrays.asList(FanDBNodeStatus.ACTIVE_MASTER.getValue(),
                FanDBNodeStatus.ACTIVE_SECONDARY.getValue(), FanDBNodeStatus.DOWN.getValue()));
        DBConnectionTracker.getInstance().initDbConnManager(msg);
    }

    /**
     * Carries the same cluster id that initCluster registers, so the filter looks hosts up in that
     * cluster.
     */
    private static Properties level(String level) {
        Properties props = new Properties();
        props.setProperty("altLevel", level);
        props.setProperty("altClusterId", "p003-filter");
        return props;
    }

    @Test
    void filterRejectsDownHostsAndSortOrdersByRole() {
        initCluster();
        Properties fcf = level("C");
        PreFilterCondition condition = new PreFilterCondition();
        condition.setTargetType(HostRequirement.master);
        // With level C only the host recorded as DOWN is rejected; the untracked host passes
        // because an unknown host is not refused.
        assertTrue(PreConnectFilterChain.filter(MASTER, condition, fcf));
        assertTrue(PreConnectFilterChain.filter(STANDBY, condition, fcf));
        assertTrue(PreConnectFilterChain.filter(UNTRACKED, condition, fcf));
        assertFalse(PreConnectFilterChain.filter(DOWN, condition, fcf));
        // Without FCF in the level the tracker is not asked.
        assertTrue(PreConnectFilterChain.filter(DOWN, condition, level("P")));

        // For master the result is MASTER, STANDBY, then DOWN and UNTRACKED after both active
        // nodes.
        HostSpec[] hosts = {DOWN, STANDBY, UNTRACKED, MASTER};
        DBConnectionTracker.getInstance().sortByRequiredServerType(hosts, HostRequirement.master);
        assertArrayEquals(new HostSpec[]{MASTER, STANDBY, DOWN, UNTRACKED}, hosts);
        // preferSecondary swaps the two active nodes and leaves the other two where they were.
        DBConnectionTracker.getInstance().sortByRequiredServerType(hosts, HostRequirement.preferSecondary);
        assertArrayEquals(new HostSpec[]{STANDBY, MASTER, DOWN, UNTRACKED}, hosts);
        // For any, the order left by the previous sort comes back unchanged.
        DBConnectionTracker.getInstance().sortByRequiredServerType(hosts, HostRequirement.any);
        assertArrayEquals(new HostSpec[]{STANDBY, MASTER, DOWN, UNTRACKED}, hosts);
    }

    /**
     * Columns are altLevel, the expected enableALT, enableTAC, enableFCF and enableUALT, then the
     * enableAlt property. Lower-case c gives ALT and FCF; u gives UALT only while enableAlt is
     * true, the U row with false turning it off; the empty level and X enable nothing.
     */
    @ParameterizedTest
    @CsvSource({
        "'',  false, false, false, false, true",
        "c,   true,  false, true,  false, true",
        "P,   true,  true,  false, false, true",
        "u,   true,  true,  false, true,  true",
        "U,   true,  true,  false, false, false",
        "X,   false, false, false, false, true"})
    void levelPredicates(String level, boolean alt, boolean tac, boolean fcf, boolean ualt, boolean enableAlt) {
        Properties props = level(level);
        props.setProperty("enableAlt", String.valueOf(enableAlt));
        assertEquals(alt, DBConnectionTracker.enableALT(props));
        assertEquals(tac, DBConnectionTracker.enableTAC(props));
        assertEquals(fcf, DBConnectionTracker.enableFCF(props));
        assertEquals(ualt, DBConnectionTracker.enableUALT(props));
    }

    @Test
    void unknownStatusCodesMapToUnknown() {
        // A known code maps back to its constant, and codes such as 4 or -1 that match none give
        // UNKNOWN.
        assertEquals(FanDBNodeStatus.DOWN, FanDBNodeStatus.of(FanDBNodeStatus.DOWN.getValue()));
        assertEquals(FanDBNodeStatus.UNKNOWN, FanDBNodeStatus.of(4));
        assertEquals(FanDBNodeStatus.UNKNOWN, FanDBNodeStatus.of(-1));
    }
}
