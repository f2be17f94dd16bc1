package org.postgresql.jdbc.alt.fan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.PGConnection;
import org.postgresql.PGProperty;
import org.postgresql.core.QueryExecutor;
import org.postgresql.hostchooser.HostRequirement;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;

/**
 * DBConnectionTracker is a tracker for fan connections, which stores all connections from FCF/TAC,
 * and allows the adding and removal of connections. In addition, it records the connection state
 * between the DB and the DN.
 *
 */
public class DBConnectionTracker {
    /**
     * Process-wide singleton through InstanceHolder; the class is loaded lazily and initialized
     * once by the JVM, so no extra locking is needed for creation.
     */
    private static final Log LOGGER = Logger.getLogger(DBConnectionTracker.class.getName());
    // first priority
    private static final int FIRST = 2;
    // second priority
    private static final int SECOND = 1;

    // release connection lock.
    private final Object releaseLock = new Object();

    // 集群维度的管理
    private final Map<String, AltClusterInfo> clusterManager = new ConcurrentHashMap<>();

    // 服务调用维度 对内部ip和外部ip的映射管理 key：jdbc_url v：实际内网地址
    private final  Map<HostSpec, HostSpec> hostMap = new ConcurrentHashMap<>();

    private DBConnectionTracker() {
    }

    /**
     * get DB connection tracker instance
     *
     * @return {@link DBConnectionTracker}
     */
    public static DBConnectionTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * enable fan or not
     *
     * @param props jdbc parameter
     * @return boolean
     */
    public static boolean enableFan(Properties props) {
        return PGProperty.ENABLE_ALT.getBoolean(props);
    }

    /**
     * TAC or FCF
     *
     * @param props props
     * @return TAC or FCF is true.
     */
    public static boolean enableFCF(Properties props) {
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "C".equals(altLevel) || "P".equals(altLevel);
    }

    /**
     * TAC enable or not.<br>
     * The parameter alt_level of the configuration is "P".
     *
     * @param props jdbc parameter
     * @return boolean
     */
    public static boolean enableTAC(Properties props) {
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "P".equals(altLevel);
    }

    /**
     * initDbConnManager
     *
     * @param initDBConnMsg initDBConnMsg
     */
    public void initDbConnManager(InitDBConnMsg initDBConnMsg) {
        if (initDBConnMsg == null) {
            return;
        }
        // A repeated init for the same cluster id reuses the existing node map, so connections
        // already tracked on a node keep their lists and only the status is overwritten.
        AltClusterInfo altClusterInfo = clusterManager.get(initDBConnMsg.getAltClusterId());
        if (altClusterInfo == null) {
            altClusterInfo = new AltClusterInfo();
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        List<HostSpec> hostSpecs = initDBConnMsg.getHostSpecs();
        List<Integer> hostStatuses = initDBConnMsg.getHostStatuses();
        // The two lists are paired by index; when either is null or their sizes differ no node is
        // recorded, yet cluster type and role are still stored and the cluster becomes known to
        // isGnsInit.
        if (hostSpecs != null && hostStatuses != null && hostSpecs.size() == hostStatuses.size()) {
            for (int i = 0; i < hostSpecs.size(); i++) {
                FanDBNodeInfo fanDBNodeInfo =
                        cluster.getOrDefault(hostSpecs.get(i), new FanDBNodeInfo());
                fanDBNodeInfo.setDBNodeStatus(FanDBNodeStatus.of(hostStatuses.get(i)));
                cluster.put(hostSpecs.get(i), fanDBNodeInfo);
            }
        } else {
            LoggerUtil.warn(LOGGER, "Fan init Message content is incorrect.");
        }
        altClusterInfo.setClusterInfo(cluster);
        altClusterInfo.setClusterType(initDBConnMsg.getDist());
        altClusterInfo.setClusterRole(initDBConnMsg.getClusterRole());
        clusterManager.put(initDBConnMsg.getAltClusterId(), altClusterInfo);

        LoggerUtil.debug(LOGGER, "Fan Manager init success,initMsg is " + initDBConnMsg);
    }

    /**
     * addConnectionItem
     *
     * @param connection connection
     * @param props      props
     * @return Whether the add is successful
     */
    public boolean addConnectionItem(PGConnection connection, Properties props) {
        String altClusterId = props.getProperty("altClusterId");
        if (altClusterId == null || altClusterId.isEmpty()) {
            return false;
        }
        QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
        HostSpec lanHost = queryExecutor.getLanHostSpec();
        // A lan host of "*" means no internal address was resolved, and node maps are keyed by
        // internal address, so such a connection could never be matched to a node.
        if ("*".equals(lanHost.getHost())) {
            LoggerUtil.warn(LOGGER,
                    "Fan manager:The internal IP address is not configured.HostSpec is:"
                            + lanHost);
            return false;
        }

        AltClusterInfo altClusterInfo = clusterManager.get(altClusterId);
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER,
                    "Fan manager gns not managed by the connection manager,altClusterId is "
                            + altClusterId);
            return false;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        FanDBNodeInfo dbNodeInfo = cluster.get(lanHost);
        if (dbNodeInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan addConnectionItem: hostSpec not "
                    + "managed by the connection manager,hostSpec is " + lanHost);
            return false;
        }

        // TAC is checked first because level "P" also satisfies enableFCF; a "P" connection
        // therefore goes only to the TAC list, never to the FCF list.
        if (enableTAC(props)) {
            List<PGConnection> connections = dbNodeInfo.getConnections();
            connections.add(connection);
        } else if (enableFCF(props)) {
            List<PGConnection> connections = dbNodeInfo.getFcfConnections();
            connections.add(connection);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 处理节点下线事件，标记节点故障并关闭该节点上的FCF连接
     *
     * @param fanMsg 事件
     */
    public void nodeDown(FanTask fanMsg) {
        LoggerUtil.debug(LOGGER, "Fan manager: FAN event node down,host is:" + fanMsg.getRemoteHost());
        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER,
                    "Fan manager gns not managed by the connection manager,altClusterId is "
                            + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo fanDBNodeInfo = cluster.get(hostSpec);
        if (fanDBNodeInfo == null) {
            LoggerUtil.warn(LOGGER,
                    "Fan releaseConnection:hostSpec not managed by the connection manager,hostSpec is "
                            + hostSpec);
            return;
        }
        // The node is marked DOWN before its connections are closed, so host sorting that runs
        // meanwhile already ranks it last. Only FCF connections are closed here; TAC connections
        // on the node stay in their list.
        fanDBNodeInfo.setDBNodeStatus(FanDBNodeStatus.DOWN);
        List<PGConnection> connections = fanDBNodeInfo.getFcfConnections();
        if (connections == null || connections.isEmpty()) {
            return;
        }
        for (PGConnection connection : connections) {
            // Each connection's callback fires before its executor is closed, so the callback
            // still sees an open connection. The list is cleared only after every executor is
            // closed.
            connection.triggerFanCallback(fanMsg.getFanEventType());
            QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
            queryExecutor.close();
        }
        connections.clear();
    }

    /**
     * releaseFanConnection
     *
     * @param queryExecutor queryExecutor
     * @param props props
     */
    public void releaseFanDbConnection(QueryExecutor queryExecutor, Properties props) {
        HostSpec hostSpec = queryExecutor.getLanHostSpec();
        List<PGConnection> connections = getConnectionsByHost(hostSpec, props);
        if (connections == null) {
            return;
        }
        // Removal by index is guarded by releaseLock, so two closes cannot shift each other's
        // indexes. Additions in addConnectionItem do not take this lock.
        synchronized (releaseLock) {
            // Executors are compared by identity, not equals, so only the exact executor being
            // closed is removed, and at most one entry per call.
            int identityQueryExecute = System.identityHashCode(queryExecutor);
            for (int i = 0; i < connections.size(); i++) {
                int identityHashCode = System.identityHashCode(connections.get(i).tacGetQueryExecutor());
                if (identityHashCode == identityQueryExecute) {
                    connections.remove(i);
                    LoggerUtil.debug(LOGGER,
                            "Fan Manager, when connection close(),release Fan connection,"
                                    + "executors is " + identityQueryExecute);
                    return;
                }
            }
        }
    }

    /**
     * nodeUp
     *
     * @param fanMsg remote up hosts
     */
    public void nodeUp(FanTask fanMsg) {
        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER,
                    "Fan manager gns not managed by the connection manager,altClusterId is "
                            + fanMsg.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        // An up event for an unknown host adds that host to the cluster with the reported role,
        // unlike nodeDown, which ignores unknown hosts.
        FanDBNodeInfo dbNodeInfo = cluster.getOrDefault(hostSpec, new FanDBNodeInfo());
        dbNodeInfo.setDBNodeStatus(fanMsg.getRole());
        cluster.put(hostSpec, dbNodeInfo);
        altClusterInfo.setClusterInfo(cluster);
        clusterManager.put(fanMsg.getAltClusterId(), altClusterInfo);
        LoggerUtil.debug(LOGGER, "Fan Manager, Node UP Events hosts is " + fanMsg.getRemoteHost());
    }

    /**
     * Returns the list of the first cluster containing the host, as its live list, so callers
     * change tracker state. For a level that is neither TAC nor FCF the loop goes on to later
     * clusters and finally yields a new empty list.
     */
    private List<PGConnection> getConnectionsByHost(HostSpec hostSpec, Properties props) {
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> fanConnectionManager = entry.getValue().getClusterInfo();
            if (fanConnectionManager.get(hostSpec) == null) {
                continue;
            }
            if (enableTAC(props)) {
                return fanConnectionManager.get(hostSpec).getConnections();
            } else if (enableFCF(props)) {
                return fanConnectionManager.get(hostSpec).getFcfConnections();
            }
        }
        return new ArrayList<>();
    }

    /**
     * gnsInit
     *
     * @param altClusterId altClusterId
     * @return boolean
     */
    public boolean isGnsInit(String altClusterId) {
        return clusterManager.containsKey(altClusterId);
    }

    /**
     * getDBNodeStatusByHost
     *
     * @param param hostSpec
     * @return FanDBNodeStatus
     */
    private FanDBNodeStatus getDBNodeStatusByHost(HostSpec param) {
        // Lookups go through hostMap first, so a host never passed to recordIPMap is UNKNOWN even
        // when its internal address is tracked.
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            return FanDBNodeStatus.UNKNOWN;
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster == null) {
                continue;
            }
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getDBNodeStatus();
            }
        }
        // 如果未找到 返回固定值"Unknown"
        return FanDBNodeStatus.UNKNOWN;
    }

    /**
     * getAltClusterIdByHostSpec
     *
     * @param param hostSpec
     * @return AltClusterId
     */
    public String getAltClusterIdByHostSpec(HostSpec param) {
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            // An empty string, not null, means the host is unmapped or belongs to no cluster.
            return "";
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster.containsKey(hostSpec)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * isInTacStatus
     *
     * @param param hostSpec
     * @return boolean
     */
    public boolean isInTacStatus(HostSpec param) {
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            return false;
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getIsInTacStatus();
            }
        }
        return false;
    }

    /**
     * reportDBNodeStatus
     *
     * @param hostSpec hostSpec
     * @param status   status
     */
    public void reportDBNodeStatus(HostSpec hostSpec, FanDBNodeStatus status) {
        HostSpec lanHostSpec = hostMap.get(hostSpec);
        if (lanHostSpec == null) {
            return;
        }
        // Every cluster must contain the internal host; the first cluster without it logs and
        // stops, so clusters later in iteration order are not updated.
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo hostConn = cluster.get(lanHostSpec);
            if (hostConn == null) {
                LoggerUtil.warn(LOGGER,
                        "Fan manager gns not managed by the connection manager,hostSpec is "
                                + lanHostSpec);
                return;
            }
            hostConn.setDBNodeStatus(status);
            LoggerUtil.debug(LOGGER,
                    "Fan manager:FCF Quick host selection DownGrade,Host is:"
                            + lanHostSpec
                            + ",actual status is "
                            + status);
        }
    }

    /**
     * recordIPMap a map of private IP and remote IP
     *
     * @param hostSpec    hostSpec
     * @param lanHostSpec lanHostSpec
     */
    public void recordIPMap(HostSpec hostSpec, HostSpec lanHostSpec) {
        hostMap.put(hostSpec, lanHostSpec);
        // The internal address also maps to itself, so lookups work with either the external JDBC
        // address or the internal one.
        hostMap.put(lanHostSpec, lanHostSpec);
    }

    /**
     * getClusterMasterNode
     *
     * @param alterClusterId alterClusterId
     * @return FanDBNodeInfo
     */
    public FanDBNodeInfo getClusterMasterNode(String alterClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(alterClusterId);
        if (clusterInfo == null) {
            // An empty FanDBNodeInfo stands for "no master found", so callers get a non-null value
            // and must check its status.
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
     * @return cluster info map
     */
    public Map<HostSpec, FanDBNodeInfo> findClusterInfo(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER, "No such cluster :" + altClusterId);
            // An unknown id yields a new empty map; writes to it are not kept. A known id returns
            // the live map.
            return new HashMap<>();
        }
        return clusterInfo.getClusterInfo();
    }

    /**
     * fillRemoteHost
     *
     * @param fanTask fanTask
     */
    public void fillRemoteHost(FanTask fanTask) {
        // 确保fanTask和remoteHosts不为空
        List<String> tmpRemoteHosts;
        if (fanTask == null
                || (tmpRemoteHosts = fanTask.getRemoteHosts()) == null
                || tmpRemoteHosts.isEmpty()) {
            return;
        }
        // 所有备机或主机的PgHostSpec，包括状态未知的节点
        List<HostSpec> remoteHostSpecs = new ArrayList<>(tmpRemoteHosts.size());
        for (String remoteHost : tmpRemoteHosts) {
            // Every listed host shares the task's single port. For example, hosts a and b with
            // port 5432 become a:5432 and b:5432.
            remoteHostSpecs.add(new HostSpec(remoteHost, fanTask.getPort()));
        }
        // 获取对应集群信息
        AltClusterInfo clusterInfo = clusterManager.get(fanTask.getAltClusterId());
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan Manager fillRemoteHost Error, No such cluster, AltClusterId is:"
                    + fanTask.getAltClusterId());
            return;
        }
        ConcurrentHashMap<HostSpec, FanDBNodeInfo> clustersMap = clusterInfo.getClusterInfo();
        // 未进行初始化
        if (clustersMap == null) {
            // Without a node map the first listed host is used as is.
            fanTask.setRemoteHost(remoteHostSpecs.get(0));
            return;
        }
        // 根据已连接主备机填充fan任务节点
        for (HostSpec remoteHostSpec : remoteHostSpecs) {
            FanDBNodeInfo fanDBNodeInfo = clustersMap.get(remoteHostSpec);
            // A host is chosen only when it has TAC connections; FCF connections are not counted
            // here.
            if (fanDBNodeInfo == null || fanDBNodeInfo.getConnections().isEmpty()) {
                continue;
            }
            fanTask.setRemoteHost(remoteHostSpec);
            return;
        }
        // 如果都未连接，则取第一个节点
        fanTask.setRemoteHost(remoteHostSpecs.get(0));
    }

    /**
     * 是否是分布式部署
     *
     * @param altClusterId 集群id
     * @return boolean
     */
    public boolean isAltDist(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            return false;
        }
        return clusterInfo.getClusterType() == ClusterType.DISTRIBUTED;
    }

    /**
     * cleanAltClusterInfo
     *
     * @param alterClusterId alterClusterId
     */
    public void cleanAltClusterInfo(String alterClusterId) {
        clusterManager.remove(alterClusterId);
    }

    /**
     * sort host by required server type
     *
     * @param hostSpecs host list
     * @param target    target
     */
    public void sortByRequiredServerType(HostSpec[] hostSpecs, HostRequirement target) {
        // Higher grades sort first: with target master, the master (2) comes before secondaries
        // (1) and before down or unknown hosts (0). Arrays.sort on objects is stable, so equal
        // grades keep their given order.
        Arrays.sort(hostSpecs, new Comparator<HostSpec>() {
            @Override
            public int compare(HostSpec o1, HostSpec o2) {
                switch (target) {
                    case master:
                    case secondary:
                    case preferSecondary:
                        int firstGrade = calGrade(o1, target);
                        int secondGrade = calGrade(o2, target);
                        if (firstGrade == secondGrade) {
                            return 0;
                        }
                        return firstGrade < secondGrade ? 1 : -1;
                    // Any other requirement leaves the order unchanged.
                    default:
                        return 0;
                }
            }
        });
    }

    private int calGrade(HostSpec hostSpec, HostRequirement target) {
        FanDBNodeStatus fanDBNodeStatus = getDBNodeStatusByHost(hostSpec);
        switch (fanDBNodeStatus) {
            case ACTIVE_MASTER:
                // For secondary and preferSecondary the grades are the reverse, so secondaries
                // come first and the master follows them. DOWN, UNKNOWN and CN_NORMAL always grade
                // 0.
                return (HostRequirement.master == target) ? FIRST : SECOND;
            case ACTIVE_SECONDARY:
                return (HostRequirement.master == target) ? SECOND : FIRST;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return "DBConnectionTracker{" + "clusterManager=" + clusterManager
                + ", hostMap=" + hostMap
                + '}';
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
        return Objects.equals(clusterManager, that.clusterManager)
                && Objects.equals(hostMap, that.hostMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterManager, hostMap);
    }

    private static final class InstanceHolder {
        static final DBConnectionTracker INSTANCE = new DBConnectionTracker();
    }
}
