/*
 * A single process-wide tracker keeps, for each cluster id, a map from LAN host to node info (a
 * status plus two connection lists), and a second map from any known address of a host to its LAN
 * address. initDbConnManager seeds or refreshes nodes from an init message, and nodeUp, nodeDown
 * and reportDBNodeStatus change statuses later. A node that moves to DOWN has its FCF connections
 * closed and dropped. addConnectionItem files a connection under its LAN host according to the alt
 * level, and releaseFanDbConnection removes it again. Lookups by public address depend on
 * recordIPMap having run for that host first.
 */
package org.postgresql.jdbc.alt.fan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.PGConnection;
import org.postgresql.core.QueryExecutor;
import org.postgresql.hostchooser.HostRequirement;
import org.postgresql.jdbc.alt.AltConnection;
import org.postgresql.jdbc.alt.AltProperty;
import org.postgresql.jdbc.alt.AltQueryExecutor;
import org.postgresql.jdbc.alt.connection.GnsNodeLockManager;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * Tracks connections and node statuses of FAN-managed clusters.
 *
 */
public class DBConnectionTracker {
    private static final Log LOGGER = Logger.getLogger(DBConnectionTracker.class.getName());

    /**
     * Grades returned by calGrade: a higher grade sorts earlier, and statuses other than the two
     * active ones grade 0.
     */
    private static final int FIRST = 2;

    private static final int SECOND = 1;

    /**
     * Taken only by releaseFanDbConnection, so concurrent releases scan and remove one at a time;
     * the other methods change the same lists without it.
     */
    private final Object releaseLock = new Object();

    /**
     * Cluster id to that cluster's node table, type and role; entries are created by
     * initDbConnManager and removed by cleanAltClusterInfo.
     */
    private final Map<String, AltClusterInfo> clusterManager = new ConcurrentHashMap<>();
    /**
     * Filled by recordIPMap: both the public and the LAN address map to the LAN address, which is
     * the key used in the node tables.
     */
    private final Map<HostSpec, HostSpec> hostMap = new ConcurrentHashMap<>();

    private DBConnectionTracker() {
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first initialised, which happens on the
     * first getInstance call, and JVM class initialisation makes that happen once.
     */
    private static final class InstanceHolder {

        static final DBConnectionTracker INSTANCE = new DBConnectionTracker();
    }

    /**
     * get instance
     *
     * @return DBConnectionTracker
     */
    public static DBConnectionTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reads the separate on/off flag, independent of the alt level letter checked by the methods
     * below.
     */
    public static boolean enableFan(Properties props) {
        return AltProperty.ENABLE_ALT.getBoolean(props);
    }

    /**
     * Determines whether ALT is enabled by the alt level (C, P or U)
     *
     * @param props Properties Introduction
     * @return true : enableALT
     */
    public static boolean enableALT(Properties props) {
        // The level is upper-cased before comparing, so "p" becomes "P" and counts; C, P and U
        // enable ALT, and any other value does not.
        String altLevel = AltProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "C".equals(altLevel) || "P".equals(altLevel) || "U".equals(altLevel);
    }

    /**
     * Determines whether to enable Transparent application continuity
     *
     * @param props Properties Introduction
     * @return true : enableTAC
     */
    public static boolean enableTAC(Properties props) {
        // TAC covers P and U but not C, so in addConnectionItem a P or U connection goes to the
        // TAC list and only a C connection reaches the FCF list.
        String altLevel = AltProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "P".equals(altLevel) || "U".equals(altLevel);
    }

    /**
     * To check if the FCF function is used
     *
     * @param props Properties Introduction
     * @return true : enable Fast Connection Failover
     */
    public static boolean enableFCF(Properties props) {
        String altLevel = AltProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        // C alone means FCF; C is the one level that enables ALT without TAC.
        return "C".equals(altLevel);
    }

    /**
     * Determines whether the U alt level is enabled in Fan mode
     *
     * @param props Properties
     * @return true : enable U alt level in Fan mode
     */
    public static boolean enableUALT(Properties props) {
        String altLevel = AltProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        // U alone is not enough; the ENABLE_ALT flag must also be set.
        return enableFan(props) && "U".equals(altLevel);
    }

    /**
     * Manages fan client connections
     *
     * @param initDBConnMsg initDBConnMsg
     */
    public void initDbConnManager(InitDBConnMsg initDBConnMsg) {
        if (initDBConnMsg == null) {
            return;
        }
        // A repeated init message for the same id reuses the existing entry, so nodes merge into
        // it rather than replacing the table.
        AltClusterInfo altClusterInfo = clusterManager.computeIfAbsent(initDBConnMsg.getAltClusterId(),
                id -> new AltClusterInfo());
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        // Nodes are seeded before type and role are set; if the message lists are malformed, no
        // node changes but type and role are still written.
        initClusterDBNodeInfo(initDBConnMsg, cluster);
        // Check whether it is a distributed system
        altClusterInfo.setClusterType(initDBConnMsg.getDist());
        altClusterInfo.setClusterRole(initDBConnMsg.getClusterRole());
        clusterManager.put(initDBConnMsg.getAltClusterId(), altClusterInfo);
        LoggerUtil.debug(LOGGER, "Fan Manager init success,initMsg is " + initDBConnMsg);
    }

    /**
     * hostSpecs and hostStatuses are parallel lists: the status at index i belongs to host i, so
     * null lists or differing sizes abort the whole update.
     */
    private void initClusterDBNodeInfo(InitDBConnMsg initDBConnMsg, ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster) {
        List<HostSpec> hostSpecs = initDBConnMsg.getHostSpecs();
        List<Integer> hostStatuses = initDBConnMsg.getHostStatuses();
        if(hostSpecs == null || hostStatuses == null || hostSpecs.size() != hostStatuses.size()){
            LoggerUtil.warn(LOGGER, "Fan init Message content is incorrect.");
            return;
        }
        for (int i = 0; i < hostSpecs.size(); i++) {
            HostSpec hostSpec = hostSpecs.get(i);
            FanDBNodeStatus latestStatus = FanDBNodeStatus.of(hostStatuses.get(i));
            FanDBNodeInfo fanDBNodeInfo;
            // Locking on clusterManager makes the check and insert of a new host atomic across
            // concurrent init messages; a known host leaves the block and is updated under its
            // per-host write lock instead.
            synchronized (clusterManager) {
                fanDBNodeInfo = cluster.get(hostSpec);
                if (fanDBNodeInfo == null) {
                    fanDBNodeInfo = new FanDBNodeInfo();
                    fanDBNodeInfo.setDBNodeStatus(latestStatus);
                    LoggerUtil.info(LOGGER, String.format("Init node status by gns init msg, host:[%s], status:[%s].", hostSpec, fanDBNodeInfo.getDBNodeStatus()));
                    cluster.put(hostSpec, fanDBNodeInfo);
                    // A newly seen host is registered with the lock manager so that later
                    // lockOnWrite calls for it have a lock to take.
                    GnsNodeLockManager.getInstance().register(hostSpec);
                    continue;
                }
            }
            updateNodeStatus(fanDBNodeInfo, latestStatus, hostSpec);
        }
    }

    // update node status and clean connections
    private void updateNodeStatus(FanDBNodeInfo fanDBNodeInfo, FanDBNodeStatus latestStatus, HostSpec hostSpec){
        // Captured before the write lock; needToCleanConnections compares it with the new status
        // to detect a transition.
        FanDBNodeStatus originalStatus = fanDBNodeInfo.getDBNodeStatus();
        try {
            // update status
            GnsNodeLockManager.getInstance().lockOnWrite(hostSpec);
            fanDBNodeInfo.setDBNodeStatus(latestStatus);
            LoggerUtil.warn(LOGGER, String.format("Update node status by gns init msg, host:[%s], original status:[%s], latest status:[%s].", hostSpec, originalStatus, latestStatus));

            // check if need to clean connections, when the last msg of this node is down
            List<PGConnection> fcfConnections = fanDBNodeInfo.getFcfConnections();
            // Cleanup happens only on a change into DOWN with connections present: ACTIVE_MASTER
            // to DOWN with 3 FCF connections cleans them, while DOWN to DOWN does nothing.
            boolean needToCleanConnections = needToCleanConnections(fcfConnections, latestStatus, originalStatus);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The flag of clean connection is [%s], host: [%s], number of connections : [%s].", needToCleanConnections, hostSpec, fcfConnections.size()));
            }
            if (!needToCleanConnections) {
                return;
            }

            // clean connections
            LoggerUtil.warn(LOGGER, String.format("Clean connections of the down dn node, host:[%s], original status:[%s].", hostSpec, fanDBNodeInfo.getDBNodeStatus()));
            // Each pass copies the list (the synchronized list's toArray runs under its lock),
            // closes those executors, then removes exactly those instances; connections added
            // meanwhile are caught on the next pass, and the loop ends only when the list is
            // empty.
            while (!fcfConnections.isEmpty()) {
                List<PGConnection> tempConnections = new ArrayList<>(fcfConnections);
                // close connections
                for (PGConnection connection : tempConnections) {
                    ((AltConnection) connection).tacGetQueryExecutor().close();
                }
                // remove connections from gns
                fcfConnections.removeAll(tempConnections);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Connections of the down dn node cleaned successfully, host:[%s], original status:[%s].", hostSpec, fanDBNodeInfo.getDBNodeStatus()));
            }
        } finally {
            // release lock
            GnsNodeLockManager.getInstance().unlockOnWrite(hostSpec);
        }
    }

    /**
     * Add ConnectionItem to management
     *
     * @param connection connection
     * @param props Pramaeter information
     * @return true add success,false add fail
     */
    public boolean addConnectionItem(PGConnection connection, Properties props) {
        // Without a cluster id the connection is not tracked, and the caller gets false.
        String altClusterId = props.getProperty("altClusterId");
        if (altClusterId == null || altClusterId.isEmpty()) {
            return false;
        }
        // Connections are keyed by the executor's LAN address; a host of "*" means no internal
        // address was configured, so the connection is rejected.
        HostSpec lanHost = ((AltConnection) connection).tacGetQueryExecutor().getLanHostSpec();
        if ("*".equals(lanHost.getHost())){
            LoggerUtil.warn(LOGGER, "Fan manager:The internal IP address is not configured.HostSpec is:" + lanHost);
            return false;
        }
        // The cluster must already have been created by an init message, and the LAN host must
        // already be a node in it, from init or nodeUp.
        AltClusterInfo altClusterInfo = clusterManager.get(altClusterId);
        if (altClusterInfo == null){
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,altClusterId is " + altClusterId);
            return false;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        FanDBNodeInfo dbNodeInfo = cluster.get(lanHost);
        if(dbNodeInfo == null){
            LoggerUtil.warn(LOGGER, "Fan addConnectionItem: hostSpec not managed by the connection manager,hostSpec is " + lanHost);
            return false;
        }
        // TAC is checked first: P or U goes to the TAC list, C goes to the FCF list, and any other
        // level is rejected; only the FCF list is closed when the node goes down.
        if (enableTAC(props)) {
            List<PGConnection> connections = dbNodeInfo.getConnections();
            connections.add(connection);
        } else if(enableALT(props)) {
            List<PGConnection> connections = dbNodeInfo.getFcfConnections();
            connections.add(connection);
        } else {
            return false;
        }
        return true;
    }

    /**
     * fan event monitor
     * node down
     *
     * @param fanMsg Fan Msg
     */
    public void nodeDown(FanTask fanMsg) {
        // Marks the node DOWN even if it already was, then notifies and closes every FCF
        // connection; the TAC list is left untouched, and unlike updateNodeStatus no per-host
        // write lock is taken.
        LoggerUtil.debug(LOGGER,"Fan manager: FAN event node down,host is:" + fanMsg.getRemoteHost());
        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if(altClusterInfo == null){
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,altClusterId is " + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo fanDBNodeInfo = cluster.get(hostSpec);
        if(fanDBNodeInfo == null){
            LoggerUtil.warn(LOGGER, "Fan releaseConnection:hostSpec not managed by the connection manager,hostSpec is " + hostSpec);
            return;
        }
        fanDBNodeInfo.setDBNodeStatus(FanDBNodeStatus.DOWN);
        List<PGConnection> fcfConnections = fanDBNodeInfo.getFcfConnections();
        if(fcfConnections == null || fcfConnections.isEmpty()){
            return;
        }
        // Same snapshot-and-remove loop as in updateNodeStatus; each connection's FAN callback
        // runs before its executor is closed.
        while (!fcfConnections.isEmpty()){
            List<PGConnection> tempConnections = new ArrayList<>(fcfConnections);
            // call fan callback function and close connections
            for (PGConnection connection : tempConnections) {
                ((AltConnection) connection).triggerFanCallback(fanMsg.getFanEventType());
                ((AltConnection) connection).tacGetQueryExecutor().close();
            }
            // remove connections from gns
            fcfConnections.removeAll(tempConnections);
        }
    }

    /**
     * Returns the connection to the FCF pool
     *
     * @param queryExecutor QueryExecutor
     * @param props         Properties
     */
    public void releaseFanDbConnection(QueryExecutor queryExecutor, Properties props) {
        // The list is found by LAN host in the first cluster that contains it; an unknown host
        // yields an empty list, so the scan below simply finds nothing.
        HostSpec hostSpec = ((AltQueryExecutor) queryExecutor).getLanHostSpec();
        List<PGConnection> connections = getConnectionsByHost(hostSpec, props);
        if (connections == null) {
            return;
        }
        synchronized (releaseLock) {
            // Matches the entry whose executor has the same identity hash as the one being closed,
            // and removes only the first match.
            int identityQueryExecute = System.identityHashCode(queryExecutor);
            for (int i = 0; i < connections.size(); i++) {
                if (System.identityHashCode(((AltConnection) connections.get(i)).tacGetQueryExecutor()) == identityQueryExecute) {
                    connections.remove(i);
                    LoggerUtil.debug(LOGGER, "Fan Manager, when connection close(),release Fan connection,executors is " + identityQueryExecute);
                    return;
                }
            }
        }
    }

    /**
     * fan event monitor,node up
     *
     * @param fanMsg Fan Msg
     */
    public void nodeUp(FanTask fanMsg) {
        // Unlike the init path, an unknown host is added here, with its status taken from the
        // event's role and its lock registered on every call.
        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if(altClusterInfo == null){
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,altClusterId is " + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo dbNodeInfo = cluster.getOrDefault(hostSpec, new FanDBNodeInfo());
        dbNodeInfo.setDBNodeStatus(fanMsg.getRole());
        cluster.put(hostSpec, dbNodeInfo);
        GnsNodeLockManager.getInstance().register(hostSpec);
        altClusterInfo.setClusterInfo(cluster);
        clusterManager.put(fanMsg.getAltClusterId(), altClusterInfo);
        LoggerUtil.debug(LOGGER,"Fan Manager, Node UP Events hosts is " + fanMsg.getRemoteHost());
    }

    /**
     * True only when there are connections to close and the status is changing into DOWN; a null
     * list counts as nothing to close.
     */
    private boolean needToCleanConnections(Collection<PGConnection> fcfConnections, FanDBNodeStatus latestStatus, FanDBNodeStatus originalStatus) {
        return fcfConnections != null
                && !fcfConnections.isEmpty()
                && latestStatus == FanDBNodeStatus.DOWN
                && originalStatus != latestStatus;
    }

    /**
     * Clusters are scanned in map order and the first one holding the host supplies the list; if
     * the level enables neither TAC nor ALT, the scan moves on and may end with a new empty list.
     */
    private List<PGConnection> getConnectionsByHost(HostSpec hostSpec, Properties props) {
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> fanConnectionManager = entry.getValue().getClusterInfo();
            if(fanConnectionManager.get(hostSpec) != null){
                if (enableTAC(props)) {
                    return fanConnectionManager.get(hostSpec).getConnections();
                } else if (enableALT(props)) {
                    return fanConnectionManager.get(hostSpec).getFcfConnections();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * True from the first initDbConnManager for this id until cleanAltClusterInfo removes it.
     */
    public boolean isGnsInit(String altClusterId) {
        return clusterManager.containsKey(altClusterId);
    }

    /**
     * Gets the status of the node
     *
     * @param param host
     * @return hostStatus
     */
    public FanDBNodeStatus getDBNodeStatusByHost(HostSpec param) {
        // Tries the address as given, then its LAN mapping. For example, a public address that is
        // not a node key fails the first lookup; hostMap turns it into the LAN address, and the
        // second lookup returns that node's status. If both fail, the result is UNKNOWN.
        try {
            return getDBNodeStatusInternal(param);
        } catch (NoSuchElementException first) {
            HostSpec hostSpec = hostMap.get(param);
            if (hostSpec == null) {
                return FanDBNodeStatus.UNKNOWN;
            }
            try {
                return getDBNodeStatusInternal(hostSpec);
            } catch (NoSuchElementException second) {
                return FanDBNodeStatus.UNKNOWN;
            }
        }
    }

    /**
     * The first cluster containing the host supplies the status; NoSuchElementException is the
     * not-found signal that getDBNodeStatusByHost catches.
     */
    private FanDBNodeStatus getDBNodeStatusInternal(HostSpec hostSpec) {
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster == null){
                continue;
            }
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getDBNodeStatus();
            }
        }
        throw new NoSuchElementException(String.format("There is no status of the host [%s].", hostSpec));
    }

    /**
     * Gets the altClusterId by host
     *
     * @param param hostSpec
     * @return altClusterId
     */
    public String getAltClusterIdByHostSpec(HostSpec param) {
        // Resolves only through hostMap, so an address never passed to recordIPMap returns the
        // empty string even if it is a node key; the empty string means not found.
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null){
            return "";
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if(cluster.containsKey(hostSpec)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Gets the status of host
     *
     * @param param host
     * @return is In TAC status
     */
    public boolean isInTacStatus(HostSpec param) {
        // Like getAltClusterIdByHostSpec, this needs a hostMap entry; the flag comes from the
        // first cluster containing the LAN host, and false means either the flag is not set or the
        // host was not found.
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            return false;
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo!=null){
                return dbNodeInfo.getIsInTacStatus();
            }
        }
        return false;
    }

    /**
     * Reports the status of a host
     *
     * @param hostSpec host
     * @param status status of host
     */
    public void reportDBNodeStatus(HostSpec hostSpec, FanDBNodeStatus status){
        // The reported address is translated to its LAN form first; this changes only the status,
        // taking no lock and closing no connections.
        HostSpec lanHostSpec = hostMap.get(hostSpec);
        if(lanHostSpec == null){
            return;
        }
        // Every cluster that contains the host is updated; clusters lacking it are skipped.
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo hostConn = cluster.get(lanHostSpec);
            if (hostConn == null) {
                LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,hostSpec is " + lanHostSpec);
                continue;
            }
            hostConn.setDBNodeStatus(status);
            LoggerUtil.debug(LOGGER, "Fan manager:FCF Quick host selection DownGrade,Host is:" + lanHostSpec + ",actual status is " + status);
        }
    }

    public void recordIPMap(HostSpec hostSpec, HostSpec lanHostSpec) {
        //Both internal network IP and public network IP can be queried
        hostMap.put(hostSpec, lanHostSpec);
        // The LAN address maps to itself, so callers may pass either address and still reach the
        // node key.
        hostMap.put(lanHostSpec, lanHostSpec);
    }

    /**
     * Returns the first node in map order whose status is ACTIVE_MASTER; a missing cluster or no
     * master yields a fresh info with status UNKNOWN and empty lists, never null.
     */
    public FanDBNodeInfo getClusterMasterNode(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            return new FanDBNodeInfo();
        }
        Map<HostSpec, FanDBNodeInfo> newCluster = clusterInfo.getClusterInfo();

        for (Map.Entry<HostSpec, FanDBNodeInfo> entry : newCluster.entrySet()) {
            FanDBNodeInfo fanDBNodeInfo = entry.getValue();
            if (fanDBNodeInfo.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
                return fanDBNodeInfo;
            }
        }
        return new FanDBNodeInfo();
    }

    /**
     * findClusterInfo
     *
     * @param altClusterId altClusterId
     * @return cluster that the clusterId include
     */
    public Map<HostSpec,FanDBNodeInfo> findClusterInfo(String altClusterId) {
        // An unknown id gives a new empty HashMap rather than null, so callers can iterate without
        // checking.
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER,"No such cluster :" +altClusterId);
            return new HashMap<>();
        }
        return clusterInfo.getClusterInfo();
    }

    /**
     * fillRemoteHost
     *
     * @param fanTask FanTask
     */
    public void fillRemoteHost(FanTask fanTask) {
        // Each host name is paired with the task's port. The first candidate that is a known node
        // with a non-empty TAC list wins, otherwise the first candidate is used. For example, with
        // hosts [a, b] where only b has connections, b is chosen. An unknown cluster leaves the
        // remote host unset.
        if (fanTask == null || fanTask.getRemoteHosts() == null || fanTask.getRemoteHosts().isEmpty()) {
            return;
        }
        List<String> tmpRemoteHosts = fanTask.getRemoteHosts();
        List<HostSpec> remoteHostSpecs = new ArrayList<>(tmpRemoteHosts.size());
        for (String remoteHost : tmpRemoteHosts) {
            remoteHostSpecs.add(new HostSpec(remoteHost, fanTask.getPort()));
        }

        AltClusterInfo clusterInfo = clusterManager.get(fanTask.getAltClusterId());
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER,"Fan Manager fillRemoteHost Error, No such cluster, AltClusterId is:" +fanTask.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> clustersMap = clusterInfo.getClusterInfo();
        if (clustersMap == null) {
            fanTask.setRemoteHost(remoteHostSpecs.get(0));
            return;
        }
        for (HostSpec remoteHostSpec : remoteHostSpecs) {
            FanDBNodeInfo fanDBNodeInfo = clustersMap.get(remoteHostSpec);
            if (fanDBNodeInfo == null || fanDBNodeInfo.getConnections().isEmpty()) {
                continue;
            }
            fanTask.setRemoteHost(remoteHostSpec);
            return;
        }
        fanTask.setRemoteHost(remoteHostSpecs.get(0));
    }

    /**
     * An unknown cluster counts as not distributed.
     */
    public boolean isAltDist(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            return false;
        }
        return clusterInfo.getClusterType() == ClusterType.DISTRIBUTED;
    }

    /**
     * Only the cluster entry is dropped; hostMap entries and lock registrations for its hosts
     * remain.
     */
    public void cleanAltClusterInfo(String altClusterId) {
        clusterManager.remove(altClusterId);
    }

    /**
     * Sorts the array in place by descending grade, and the object sort is stable, so equal grades
     * keep their input order. For example, with target master, [standby, master, unknown] grades
     * [1, 2, 0] and becomes [master, standby, unknown]. Any other target leaves the order
     * unchanged.
     */
    public void sortByRequiredServerType(HostSpec[] hostSpecs, HostRequirement target) {
        // hosts with a higher grade are sorted first
        Arrays.sort(hostSpecs, new Comparator<HostSpec>() {

            @Override
            public int compare(HostSpec o1, HostSpec o2) {
                switch (target) {
                    case master:
                    case secondary:
                        // master or standby node rule: higher grade FIRST
                        int grade1 = calGrade(o1, target);
                        int grade2 = calGrade(o2, target);
                        if (grade1 == grade2) {
                            return 0;
                        }
                        // Returning 1 when o1 has the lower grade moves o1 after o2, which gives
                        // descending order.
                        return grade1 < grade2 ? 1 : -1;
                    case preferSecondary:
                        // prefer secondary: secondary nodes have the higher grade
                        grade1 = calGrade(o1, target);
                        grade2 = calGrade(o2, target);
                        if (grade1 == grade2) {
                            return 0;
                        }
                        // calGrade gives secondary and preferSecondary the same grades, so this
                        // branch orders hosts exactly as the secondary case does.
                        return grade1 < grade2 ? 1 : -1;
                    default:
                        return 0;
                }
            }

        });
    }

    /**
     * The status is looked up on every comparison, by direct address or its hostMap mapping. With
     * target master, ACTIVE_MASTER grades 2 and ACTIVE_SECONDARY grades 1; for any other target
     * the two are swapped.
     */
    private int calGrade(HostSpec hostSpec, HostRequirement target) {
        FanDBNodeStatus fanDBNodeStatus = getDBNodeStatusByHost(hostSpec);
        switch (fanDBNodeStatus) {
            case ACTIVE_MASTER:
                return HostRequirement.master == target ? FIRST : SECOND;
            case ACTIVE_SECONDARY:
                return HostRequirement.master == target ? SECOND : FIRST;
            default:
                // Sorting is calculated based on the currently recorded state
                // Undifferentiated for connection due to failure
                break;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "DBConnectionTracker{" +
                "clusterManager=" + clusterManager +
                ", hostMap=" + hostMap +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DBConnectionTracker)) {
            return false;
        }
        DBConnectionTracker that = (DBConnectionTracker) o;
        // Equality compares the contents of both maps; the constructor is private and the holder
        // creates the one instance.
        return Objects.equals(clusterManager, that.clusterManager) && Objects.equals(hostMap, that.hostMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterManager, hostMap);
    }

}
