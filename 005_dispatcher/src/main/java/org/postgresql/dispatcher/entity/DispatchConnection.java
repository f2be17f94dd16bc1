/*
 * Presents one master connection plus a set of standby connections as a single BaseConnection,
 * building the standby entries slave0, slave1 and so on from the node, host and standby
 * properties. A node that the manager does not list as online, or whose connect fails, is held as
 * a FakeConnection that carries the cause and can be recreated on a later lookup. Setters go to
 * the master first, then to each live standby, and their values are kept in fields so that
 * resetConnInfo can replay them onto a recreated standby. Getters and driver calls are answered by
 * the master. Statements created here are dispatch statements bound to this object.
 */
package org.postgresql.dispatcher.entity;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.dispatcher.Driver;
import org.postgresql.PGNotification;
import org.postgresql.dispatcher.vendor.PGProperty;
import org.postgresql.copy.CopyManager;
import org.postgresql.dispatcher.vendor.BaseConnection;
import org.postgresql.core.CachedQuery;
import org.postgresql.core.Encoding;
import org.postgresql.core.QueryExecutor;
import org.postgresql.core.ReplicationProtocol;
import org.postgresql.core.TransactionState;
import org.postgresql.core.TypeInfo;
import org.postgresql.core.Version;
import org.postgresql.dispatcher.core.ConnectionManagerV2;
import org.postgresql.dispatcher.executor.DispatchCallableStatementV2;
import org.postgresql.dispatcher.executor.DispatchPreparedStatementV2;
import org.postgresql.dispatcher.executor.DispatchStatementV2;
import org.postgresql.fastpath.Fastpath;
import org.postgresql.jdbc.AutoSave;
import org.postgresql.jdbc.DispatchAccess;
import org.postgresql.jdbc.DynamicOid;
import org.postgresql.jdbc.FieldMetadata;
import org.postgresql.jdbc.PSQLSavepoint;
import org.postgresql.dispatcher.vendor.PgConnection;
import org.postgresql.jdbc.PreferQueryMode;
import org.postgresql.jdbc.TimestampUtils;
import org.postgresql.largeobject.LargeObjectManager;
import org.postgresql.replication.PGReplicationConnection;
import org.postgresql.util.GT;
import org.postgresql.util.LOGGER;
import org.postgresql.util.LruCache;
import org.postgresql.util.PGobject;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.xml.PGXmlFactoryFactory;

/**
 * Shared state is mainConn and slaveConnMap. Standby lookups, checkslavestatus and CheckClusteInfo
 * all replace entries in the plain HashMap, and no method here synchronizes that access.
 */
public class DispatchConnection implements BaseConnection {
    /**
     * Built once, on the first non-replication isValid call, through this class's own
     * prepareStatement with empty SQL. It is then reused, with a fresh query timeout on each call.
     */
    private PreparedStatement checkConnectionQuery;
    /**
     * Fixed at the end of the constructor by whether the REPLICATION property is present at all.
     * When true, isValid runs IDENTIFY_SYSTEM instead of the empty statement.
     */
    private final boolean replicationConnection;

    /**
     * Only stored and returned by setTransStatus and getTransStatus; no other method here reads
     * it.
     */
    private int transStatus;
    // 连接管理器
    public ConnectionManagerV2 pCMV2;
    /**
     * Picked in the constructor when STABLE_SLAVE is set or LOADBALANCE_STRATEGY is 2. It is then
     * a standby index from 0 to slaveCount-1, or -1 when there are no standbys; otherwise it stays
     * 0.
     */
    public int stable_slave_key;
    // 主连接
    private Connection mainConn;

    @Override
    public String getUsbkeypin() {
        // Asks the master object held now, without going through getMainConn, so a closed or
        // placeholder master is not reopened first.
        return ((PgConnection) mainConn).getUsbkeypin();
    }

    /**
     * 是否需要连接检测主从状态 默认false 不需要
     */
    boolean bmaster_check = false;
    /**
     * 连接不上主机 重试次数
     */
    public int retrytimes = 0;

    /**
     * 重试间隔
     */
    public int retryinterval = 0;

    // 主连接创建失败时的异常
    SQLException master_error = null;

    // 密码
    public String password;

    // 数据库名
    public String dbName;

    /**
     * lastSqlType is set to null by commit, rollback, ReConnectCluter and an autocommit change;
     * only this setter stores any other value.
     */
    public String getLastSqlType() {
        return lastSqlType;
    }

    public void setLastSqlType(String lastSqlType) {
        this.lastSqlType = lastSqlType;
    }

    /**
     * Opens the master lazily, or again if the current one is closed or a FakeConnection. Only the
     * first host spec is used. A real connection is made only when the node is listed online, or
     * when the isMonitor property is set. Otherwise a FakeConnection carrying the reason is kept
     * and returned, so later calls do not throw.
     */
    public Connection getMainConn() throws SQLException {
        // A live PgConnection is returned at once. A closed one is reopened, so a master closed by
        // CloseConnectCluter comes back on the next call through getMasterConnection.
        if (mainConn == null || mainConn.isClosed() == true || mainConn instanceof FakeConnection) {
            // Connect to the server
            String _hostip = Driver.hostSpecs(m_pros)[0].getHost();
            // Only the first host spec is used. nodeMap turns the key "host:port", for example
            // "h1:5432", into the node name that the manager's online lists hold.
            int _hostport = Driver.hostSpecs(m_pros)[0].getPort();
            String node = pCMV2.nodeMap.get(_hostip + ":" + _hostport);
            // The isMonitor property skips the online test. Otherwise the node must equal
            // master_online_ip or appear in slave_online_ip followed by a comma; with
            // slave_online_ip "n2,n3," the node n3 passes.
            if (m_pros.getProperty("isMonitor") != null || pCMV2.master_online_ip.equals(node)
                    || pCMV2.slave_online_ip.contains(node + ",")) {
                boolean b_connect = true;
                PgConnection _con = null;
                try {
                    // connVersion must hold an entry for the node, because its value is unboxed
                    // with intValue.
                    _con = new PgConnection(Driver.hostSpecs(m_pros), Driver.user(m_pros), Driver.database(m_pros),
                            m_pros, url, pCMV2.connVersion.get(node).intValue(), pCMV2);
                } catch (SQLException e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        String debugmsg = String.format("Create Master _connection for : {%s} Exception: {%s}", node,
                                e.getMessage());
                        LOGGER.log(Level.SEVERE, debugmsg);
                        LOGGER.log(Level.SEVERE, e);
                    }
                    // Without MASTER_CHECK the connect failure is rethrown, wrapped in a new
                    // SQLException. With it, the error is kept and a placeholder is returned, so
                    // the constructor can go on to CheckClusteInfo and look for a standby that is
                    // now master.
                    if (bmaster_check == false) {
                        throw new SQLException(e);
                    } else {
                        master_error = e;
                        b_connect = false;
                    }
                }
                // b_connect is false only on the MASTER_CHECK path above, where master_error has
                // just been set.
                if (b_connect == false) {
                    // The next call tries the master again, as the test above replaces a FakeConnection.
                    mainConn = new FakeConnection("master_key", _hostip, _hostport);
                    if (master_error != null) {
                        ((FakeConnection) mainConn).addSqlException(master_error);
                    }
                    return mainConn;
                }
                // The back link and the master flag are set before the connection is published in
                // mainConn.
                _con.setDispatchConn(this);
                _con.setIsSlave(false);
                // 赋值给mainconn
                mainConn = _con;
            } else {
                // For an offline node no connect is tried. The placeholder carries a fixed "not
                // online" SQLException instead of a driver error.
                if (LOGGER.isLoggable(Level.INFO)) {
                    String debugmsg = String.format("Create Fake Master _connection for : {%s} ", node);
                    LOGGER.log(Level.INFO, debugmsg);
                }
                mainConn = new FakeConnection("master_key", _hostip, _hostport);
                ((FakeConnection) mainConn).addSqlException(new SQLException("The node is not online."));
                return mainConn;
            }
        }
        return mainConn;
    }

    // 连接属性
    public Properties m_pros = new Properties();
    // 连接串全路径
    public String url;

    /**
     * 从服务器连接列表
     */

    private Map<String, Connection> slaveConnMap = new HashMap<String, Connection>();
    // 从服务器连接信息
    // a map to map slave_key address pgport ect.
    public Map<String, Map<String, String>> slaveConnInfo = new HashMap<String, Map<String, String>>();
    // 从连接名前缀
    public static String SLAVE = "slave";

    /**
     * Set by initSlavesInfo. It bounds the keys slave0 to slave(n-1) that every standby loop here
     * walks.
     */
    public int slaveCount;
    /**
     * Each list is parsed by initFunctionList in the constructor and stays null when its property
     * is absent.
     */
    public List<String> whiteList = null;
    public List<String> blackList = null;
    public List<String> masterFunctionList = null;
    public List<String> allSendFunctionList = null;
    public List<String> tempTables = null;
    /**
     * Kept as the raw property string, unlike the parsed lists above.
     */
    public String masterKeyword = null;

    /**
     * Cached autocommit flag that getAutoCommit answers from; volatile, so a write is seen by
     * other threads.
     */
    protected volatile boolean _autoCommit = true;

    protected volatile boolean hasUpdate = false;

    private String lastSqlType;

    /**
     * whether resultset and statement are holding for operations to get the same result set
     */
    private int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

    /**
     * Last read-only value accepted by the master and all live standbys. setReadOnly uses it to
     * set them back when a later change fails part way.
     */
    private boolean readOnly = false;
    /**
     * autoSave, fetchSize and the fields below hold values that resetConnInfo replays when they
     * differ from their defaults.
     */
    private AutoSave autoSave;
    private int fetchSize;

    /**
     * level.
     */
    private int level = 0;

    /**
     * typemap.
     */
    protected Map<String, Class<?>> typemap;

    /**
     * client Info.
     */
    private Properties _clientInfo;

    /**
     * Flush the cache for a prepared statement if it is used more once for PREPARE/EXECUTE. Default is on.
     */
    private boolean flushCacheOnDeallocate = true;

    /**
     * 5 is the value that resetConnInfo treats as unset.
     */
    private int threshold = 5;

    private String schema;

    /**
     * Executor from the last successful setNetworkTimeout, reused when resetConnInfo replays the
     * timeout.
     */
    private Executor exec;

    private int networkTimeout;

    /**
     * True after the first successful setNetworkTimeout; until then getNetworkTimeout derives its
     * value from socketTimeout.
     */
    private boolean hasSetNetworkTimeout;

    /**
     * Seeded in the constructor from the manager's shared counter, and advanced once more when the
     * stable standby is picked.
     */
    public AtomicInteger lastSlaveID = new AtomicInteger(0);

    /**
     * Cluster key plus hostLoadRate, or null when getCountUrl fails.
     */
    public String countUrl;

    /**
     * hasUpdate is reset to false at the same points as lastSqlType, and it is volatile so other
     * threads see the latest write.
     */
    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    /**
     * Order matters here. m_pros and the function lists are set first, and initSlavesInfo then
     * fixes slaveCount for the stable key and for getAllSlaveConn. getUrl and getCountUrl read
     * m_pros, and only after that are the master and the standbys opened and, with MASTER_CHECK,
     * checked.
     */
    public DispatchConnection(PgConnection mainConn, String password, String dbName, Properties props,
                              ConnectionManagerV2 manager) throws SQLException {
        this.pCMV2 = manager;
        this.mainConn = mainConn;
        this.password = password;
        this.dbName = dbName;
        this.m_pros = props;
        bmaster_check = PGProperty.MASTER_CHECK.getBoolean(props);
        // Each dispatcher takes the manager's next counter value as its own start, so dispatchers
        // made one after another start at successive IDs.
        lastSlaveID.set(pCMV2.lastSlaveID.getAndIncrement());
        // Read without a range check; nothing else in this class reads retrytimes or
        // retryinterval.
        this.retrytimes = PGProperty.RETRYTIMES.getIntNoCheck(props);
        this.retryinterval = PGProperty.RETRYINTERVAL.getIntNoCheck(props);

        // An absent property gives null, not an empty list, because initFunctionList returns null
        // for null input.
        this.whiteList = initFunctionList(PGProperty.WHITELIST.get(props));
        this.blackList = initFunctionList(PGProperty.BLACKLIST.get(props));
        this.masterFunctionList = initFunctionList(PGProperty.MASTERFUNCTIONLIST.get(props));
        this.tempTables = initFunctionList(PGProperty.TEMPTABLE.get(props));
        this.masterKeyword = PGProperty.MASTER_KEYWORD.get(props);
        this.allSendFunctionList = initFunctionList(PGProperty.ALL_SEND_FUNCTION_LIST.get(props));
        // 从服务器从0开始循环命名
        initSlavesInfo(m_pros);
        if (PGProperty.STABLE_SLAVE.getBoolean(m_pros)
                || PGProperty.LOADBALANCE_STRATEGY.getInt(m_pros) == 2) {
            if (slaveCount > 0) {
                // Example: if the manager counter gave 7 and there are 3 standbys, getAndIncrement
                // returns 7 and 7 % 3 = 1, so slave1 is the stable standby. Math.abs keeps the
                // index non-negative once the counter wraps past Integer.MAX_VALUE.
                stable_slave_key = Math.abs(lastSlaveID.getAndIncrement() % slaveCount);
            } else {
                stable_slave_key = -1;
            }
        }

        url = getUrl();
        countUrl = getCountUrl();
        // getMasterConnection goes through getMainConn, which replaces the passed-in master when
        // it is closed or a placeholder. With MASTER_CHECK off, a failed reopen throws from here.
        getMasterConnection();
        // Opens slave0 up to slave(slaveCount-1). An offline or failing standby is stored as a
        // placeholder rather than failing construction.
        getAllSlaveConn();
        // May promote a standby to master, or close every connection and throw when no node
        // answers as master.
        if (bmaster_check) {
            CheckClusteInfo(props);
        }
        replicationConnection = PGProperty.REPLICATION.get(this.m_pros) != null;
    }

    /**
     * Splits on ";" and lowercases each entry, except text between double quotes, which keeps its
     * case; the quote marks are dropped. Example: Foo;"Bar"Baz gives foo and Barbaz. Text after an
     * unmatched quote is lowercased, so a"B gives ab.
     */
    public List<String> initFunctionList(String function) {
        if (function != null) {
            List<String> functions = new ArrayList<String>();
            // String.split drops trailing empty pieces, so "a;b;" yields two entries, while an
            // empty property yields one empty entry.
            String[] funs = function.split(";");
            for (String fun : funs) {
                int start = 0;
                int _index = fun.indexOf("\"", start);
                StringBuilder str = new StringBuilder();
                boolean _flag = false;
                // _flag flips at every quote, so it is true exactly while scanning inside a quoted
                // run.
                while (_index != -1) {
                    if (!_flag) {
                        str.append(fun.substring(start, _index).toLowerCase());
                    } else {
                        str.append(fun.substring(start, _index));
                    }
                    _flag = !_flag;
                    start = _index + 1;
                    _index = fun.indexOf("\"", start);
                }
                str.append(fun.substring(start, fun.length()).toLowerCase());
                functions.add(str.toString());
            }
            return functions;
        } else {
            return null;
        }
    }

    /**
     * NODE_LIST is positional. Its first entries pair with the PG_HOST hosts, and the rest pair,
     * in order, with SLAVE_ADD and SLAVE_PORT; standby addresses that share a node name merge into
     * one entry. Example: host h1, nodes n1,n2,n2,n3 and standbys h2,h3,h4 on 5433,5434,5435 give
     * n2 with ADDRESS h2,h3 and PGPORT 5433,5434, n3 with h4 and 5435, and a slaveCount of 2.
     */
    public void initSlavesInfo(Properties pros) throws PSQLException {
        String nodeList = null;
        Map<String, Map<String, String>> nodeToSlaveIPMap = new HashMap<String, Map<String, String>>();

        nodeList = PGProperty.NODE_LIST.get(pros);
        // A null or empty NODE_LIST is rejected before any split.
        if (nodeList == null || nodeList.isEmpty()) {
            throw new PSQLException("The nodeList cannot be empty.", PSQLState.INVALID_PARAMETER_VALUE);
        }

        String slaveList = null;
        String[] slaves = null;
        String slavePortList = null;
        String[] slavePorts = null;
        String[] nodes = nodeList.split(",");
        // PG_HOST must be set, because its value is split without a null check.
        String[] _hosts = PGProperty.PG_HOST.get(pros).split(",");
        PGProperty.PG_PORT.get(pros).split(",");
        slaveList = PGProperty.SLAVE_ADD.get(pros);
        slavePortList = PGProperty.SLAVE_PORT.get(pros);
        // A missing standby list becomes an empty array, so a master-only setup passes the checks
        // below as long as nodes equal hosts in number.
        if (slaveList != null && !slaveList.isEmpty()) {
            slaves = slaveList.split(",");
        } else {
            slaves = new String[]{};
        }

        if (slavePortList != null && !slavePortList.isEmpty()) {
            slavePorts = slavePortList.split(",");
        } else {
            slavePorts = new String[]{};
        }

        // Every standby address needs its own port; h2,h3 with only 5433 is rejected.
        if (slaves.length != slavePorts.length) {
            throw new PSQLException("The number of standby machines does not match the number of ports.",
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        // Each host and each standby needs exactly one node name; for 1 host and 3 standbys,
        // NODE_LIST must have 4 entries.
        if (slaves.length + _hosts.length != nodes.length) {
            throw new PSQLException("The number of _hosts does not match the number of nodes.",
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
        // Starts after the master hosts; i minus the host count indexes the matching standby
        // address and port.
        for (int i = _hosts.length; i < nodes.length; i++) {
            Map<String, String> info = nodeToSlaveIPMap.get(nodes[i]);
            if (info == null) {
                info = new HashMap<String, String>();
                info.put("ADDRESS", slaves[i - _hosts.length]);
                info.put("PGPORT", slavePorts[i - _hosts.length]);
            } else {
                info.put("ADDRESS", info.get("ADDRESS") + "," + slaves[i - _hosts.length]);
                info.put("PGPORT", info.get("PGPORT") + "," + slavePorts[i - _hosts.length]);
            }
            nodeToSlaveIPMap.put(nodes[i], info);

        }
        slaveConnInfo.clear();
        int _index = 0;
        // Names are given in HashMap iteration order over node names, so which node becomes slave0
        // follows that order rather than the order in NODE_LIST.
        for (String _key : nodeToSlaveIPMap.keySet()) {
            String slaveName = SLAVE + _index;
            slaveConnInfo.put(slaveName, nodeToSlaveIPMap.get(_key));
            _index++;
        }
        // slaveCount is the number of distinct standby node names, and 0 when there are none.
        slaveCount = _index;

    }

    /**
     * Precondition: _key must be in slaveConnInfo. Either way the key ends up in slaveConnMap,
     * holding the new PgConnection on success or, through setSlaveToFakebyKey, a placeholder that
     * holds the cause.
     */
    public Connection createSlaveConnection(String _key) throws SQLException {
        Connection _con = null;
        Map<String, String> infoMap = slaveConnInfo.get(_key);
        String url = "jdbc:postgresql://" + infoMap.get("ADDRESS") + ":" + infoMap.get("PGPORT") + "/" + dbName;
        LOGGER.log(Level.SEVERE, "createSlaveConnection _key " + _key + " " + url);
        // The node lookup and the online test use only the first address and port of a merged
        // entry.
        String _host = infoMap.get("ADDRESS").split(",")[0] + ":" + infoMap.get("PGPORT").split(",")[0];
        String node = pCMV2.nodeMap.get(_host);
        // Same online rule as for the master in getMainConn, with the two list checks in the other
        // order.
        if (m_pros.getProperty("isMonitor") != null || pCMV2.slave_online_ip.contains(node + ",")
                || pCMV2.master_online_ip.equals(node)) {
            try {
                // A Properties built with m_pros as its defaults: the PGHOST and PGPORT set here
                // win, and every other key falls through to m_pros.
                Properties slave_pros = new Properties(m_pros);
                slave_pros.setProperty("PGHOST", infoMap.get("ADDRESS"));
                slave_pros.setProperty("PGPORT", infoMap.get("PGPORT"));
                _con = new PgConnection(Driver.hostSpecs(slave_pros), Driver.user(slave_pros),
                        Driver.database(slave_pros), slave_pros, url, pCMV2.connVersion.get(node).intValue(), pCMV2);
                ((PgConnection) _con).setDispatchConn(this);
                ((PgConnection) _con).setMasterConnection(this.mainConn);
                ((PgConnection) _con).setIsSlave(true);
                // Stored before returning, so the next getSlaveConnection finds it instead of
                // connecting again.
                slaveConnMap.put(_key, _con);
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "create SlaveConnection success (session={0} url={1})", this, url);
                }
                return _con;
            } catch (SQLException e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    String debugmsg = String.format("Create Slave _connection for : {_key:%s %s} Exception: {%s}", _key,
                            node, e.getMessage());
                    LOGGER.log(Level.SEVERE, debugmsg);
                    LOGGER.log(Level.SEVERE, e);
                }
                // The connect error is attached to the placeholder, where CheckClusteInfo reads it
                // back for its failure message.
                FakeConnection tagConn = setSlaveToFakebyKey(_key);
                tagConn.addSqlException(e);
                return tagConn;
            }

        } else {
            if (LOGGER.isLoggable(Level.INFO)) {
                String debugmsg = String.format("Create Fake Slave _connection for : {_key:%s %s} ", _key, node);
                LOGGER.log(Level.INFO, debugmsg);
            }
            FakeConnection tagConn = setSlaveToFakebyKey(_key);
            tagConn.addSqlException(new SQLException("The node is not online."));
            return tagConn;
        }
    }

    /**
     * 将指定key的从节点连接设置成不可用。
     */
    public FakeConnection setSlaveToFakebyKey(String _key) throws SQLException {
        // Closes any live connection under the key, ignoring close errors, and stores a
        // placeholder for the first address and port in its place. Precondition: the key is in
        // slaveConnInfo, and the first PGPORT entry parses as an integer; otherwise
        // Integer.valueOf throws NumberFormatException.
        Map<String, String> infoMap = slaveConnInfo.get(_key);
        if (LOGGER.isLoggable(Level.SEVERE)) {
            String debugmsg = String.format("set Slave _connection to Fake state for : {_key:%s %s} ", _key,
                    infoMap.get("ADDRESS") + ":" + infoMap.get("PGPORT"));
            LOGGER.log(Level.SEVERE, debugmsg);
        }

        // 连接都失败了，把这个置为从服务器下线(fake的下线)
        FakeConnection tagConn = new FakeConnection(_key, infoMap.get("ADDRESS").split(",")[0],
                Integer.valueOf(infoMap.get("PGPORT").split(",")[0]).intValue());
        if (slaveConnMap.containsKey(_key)) {
            try {
                Connection _conn = slaveConnMap.get(_key);
                if (_conn != null && !_conn.isClosed()) {
                    _conn.close();
                }
            } catch (SQLException e) {
                // ignore the error.
            }
        }
        slaveConnMap.put(_key, tagConn);
        return tagConn;
    }

    /**
     * Returns the cached connection for the key, creating it on first use. An entry is recreated
     * when it is null, when it is a closed real connection, or when it is a placeholder whose
     * status checkslavestatus set to true. A placeholder with status false is returned as it is,
     * so callers test for FakeConnection.
     */
    public Connection getSlaveConnection(String _key) throws SQLException {
        LOGGER.log(Level.INFO, "getSlaveConnection _key:" + _key);
        // A null key means the master, returned as it is held, without the reopen that getMainConn
        // does.
        if (_key == null) {
            return mainConn;
        } else {
            Connection _conn = null;
            if (slaveConnMap.containsKey(_key) == false) {
                // 节点不存在
                // 创建试着创建节点
                _conn = createSlaveConnection(_key);
                // 节点如果创建失败 返回的将是 Faker 连接
            } else {
                // 如果节点存在，则直接返回
                _conn = slaveConnMap.get(_key);
                // 节点为null、或者为非下线节点、却已经关闭了,需要重新创建 且不能是 FakeConnection
                if (_conn == null || (_conn.isClosed() && !(_conn instanceof FakeConnection))
                        // 节点是FakeConnection 且现在为上线状态。 需要重新创建
                        || (((_conn instanceof FakeConnection) && ((FakeConnection) _conn).getSlaveStatus()))) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        String debugmsg;
                        if (_conn instanceof FakeConnection) {
                            String node = pCMV2.nodeMap.get(
                                    ((FakeConnection) _conn).getSlaveIP() + ":" + ((FakeConnection) _conn).getSlavePort());
                            debugmsg = String.format("getSlaveConnection recreate fake slave _connection for : {%s}", node);
                        } else if (_conn != null) {
                            debugmsg = String.format("getSlaveConnection recreate PgConnection slave _connection for : {%s}",
                                    ((PgConnection) _conn).getURL());
                        } else {
                            debugmsg = String.format("getSlaveConnection recreate null slave _connection");
                        }
                        LOGGER.log(Level.INFO, debugmsg);
                    }
                    // After a recreate, the settings this dispatcher remembers are replayed onto
                    // the new connection alone through resetConnInfo(Connection), which skips
                    // anything that is not a PgConnection.
                    _conn = createSlaveConnection(_key);
                    resetConnInfo(_conn);
                }
            }
            return _conn;
        }
    }

    /**
     * Every call can open or reopen standbys through getSlaveConnection, so the setters that use
     * it may connect as a side effect. The list is in key order: slave0, slave1 and so on.
     */
    public List<Connection> getAllSlaveConn() throws SQLException {
        List<Connection> _conns = new ArrayList<>();
        LOGGER.log(Level.INFO, "getAllSlaveConn slaveCount:" + slaveCount + "\n");
        for (int i = 0; i < slaveCount; i++) {
            String _key = SLAVE + i;
            _conns.add(getSlaveConnection(_key));
        }
        return _conns;
    }

    protected String getUrl() {
        return "jdbc:postgresql://" + PGProperty.PG_HOST.get(m_pros) + ":" + PGProperty.PG_PORT.get(m_pros)
        + "/" + dbName + "?hostLoadRate=" + PGProperty.HOSTLOADRATE.get(m_pros);

    }

    /**
     * Returns null when the manager cannot build the cluster key; the error is only printed.
     */
    protected String getCountUrl() {
        String url = null;
        try {
            url = ConnectionManagerV2.getClusterKey(m_pros) + " hostLoadRate=" + PGProperty.HOSTLOADRATE.get(m_pros);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return url;
    }

    // 关闭连接
    @Override
    public void close() throws SQLException {
        // first close master Conn
        try {
            // A master close error is logged, and the standbys are still closed. Each map value,
            // placeholders included, gets close(), and the map entries are kept.
            LOGGER.log(Level.INFO, "dispatch main close()");
            mainConn.close();
        } catch (SQLException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "mainConn close Exception (Exception={0})", e.getMessage());
                LOGGER.log(Level.SEVERE, e);
            }
        }

        // close slave Conn
        Iterator<Connection> it = slaveConnMap.values().iterator();
        // A failure on one standby is logged, and the loop moves on to the next.
        while (it.hasNext()) {
            try {
                LOGGER.log(Level.INFO, "dispatch slave close()");
                Connection _con = it.next();
                _con.close();
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "slaveConnMap close Exception (Exception={0})", e.getMessage());
                LOGGER.log(Level.SEVERE, e);
            }
        }
    }

    /**
     * 检测从节点状态
     *
     * @throws SQLException
     */
    public void checkslavestatus() throws SQLException {
        // getSlaveConnection first recreates any entry already marked up, so this loop sees the
        // current state.
        for (int i = 0; i < slaveCount; i++) {
            String _key = SLAVE + i;
            Connection _con = getSlaveConnection(_key);
            if (_con instanceof FakeConnection) {
                // 这里如果是FakeConnection的话，只能通过集群信息里面的状态恢复。
                String node = pCMV2.nodeMap
                        .get(((FakeConnection) _con).getSlaveIP() + ":" + ((FakeConnection) _con).getSlavePort());
                // A placeholder can only come back through the manager's online lists. Setting its
                // status to true makes the next getSlaveConnection recreate it.
                if (pCMV2.slave_online_ip.contains(node + ",") || pCMV2.master_online_ip.equals(node)) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        String debugmsg = String.format("checkslavestatus recreate slave _connection for : {%s}",
                                ((FakeConnection) _con).getSlaveIP());
                        LOGGER.log(Level.INFO, debugmsg);
                    }
                    ((FakeConnection) _con).setSlaveStatus(true);
                }
            } else {
                // 这里采用is valid检验。
                try {
                    // Waits at most 5 seconds. An invalid connection is closed and replaced by a
                    // placeholder with status false, which stays until the node is listed online
                    // again.
                    if (!_con.isValid(5)) {
                        _con.close();
                        LOGGER.log(Level.INFO, "checkslavestatus: find _connect on " + ((PgConnection) _con).getHostIp()
                                + " is invalid  need re_connect" + "\n");
                        // invaild 且关闭生成
                        FakeConnection tagConn = new FakeConnection(_key, ((PgConnection) _con).getHostIp(),
                                ((PgConnection) _con).getHostPort());
                        this.slaveConnMap.put(_key, tagConn);
                        tagConn.setSlaveStatus(false);
                    }
                } catch (SQLException e) {
                    // A failure while validating or closing is treated like an invalid result.
                    LOGGER.log(Level.INFO, "checkslavestatus Exception: " + e.getMessage() + " find _connect on "
                            + ((PgConnection) _con).getHostIp() + " is invalid  need re_connect" + "\n");
                    FakeConnection tagConn = new FakeConnection(_key, ((PgConnection) _con).getHostIp(),
                            ((PgConnection) _con).getHostPort());
                    this.slaveConnMap.put(_key, tagConn);
                    tagConn.setSlaveStatus(false);
                }
            }
        }
    }

    /**
     * Asks the master's pg_stat_replication whether a standby with that client address, cast to
     * inet, is attached, and returns true on any row. It returns false without querying when the
     * master is null, a placeholder or closed, and returns false after logging when the query
     * fails.
     */
    public boolean checkslaveisup(String slaveip) throws SQLException {
        boolean bres = false;
        Connection _conn = mainConn;
        String _sql = "select CLIENT_ADDR from pg_stat_replication where CLIENT_ADDR = ?::inet ";
        PreparedStatement stcheck = null;
        ResultSet resultSet = null;
        if (_conn == null || _conn instanceof FakeConnection) {
            return false;
        }
        try {
            if (_conn.isClosed()) {
                return false;
            }
            stcheck = _conn.prepareStatement(_sql);
            stcheck.setString(1, slaveip);
            resultSet = stcheck.executeQuery();
            if (resultSet.next()) {
                bres = true;
            }
            LOGGER.log(Level.INFO, "checkslaveisup: " + _sql + " slaveip: " + slaveip + " status: " + bres);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, e);
        } finally {
            // The result set and the statement are closed in separate try blocks, so a failure on
            // one still closes the other.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ei) {
                LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", ei.getMessage());
                LOGGER.log(Level.SEVERE, ei);
            }
            try {
                if (stcheck != null) {
                    stcheck.close();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", e.getMessage());
                LOGGER.log(Level.SEVERE, e);
            }
        }
        return bres;
    }

    /**
     * Closes the master and all standbys like close(), logging each failure. It runs when an
     * operation fails and the master then reports closed. Nothing here reopens the master; that is
     * left to getMasterConnection, for example through ReConnectCluter.
     */
    public void CloseConnectCluter() throws SQLException {
        try {
            LOGGER.log(Level.INFO, "CloseConnectCluter dispatch main close()");
            mainConn.close();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "mainConn close Exception (Exception={0})", e.getMessage());
            LOGGER.log(Level.SEVERE, e);
        }
        // close slave Conn
        Iterator<Connection> it = slaveConnMap.values().iterator();
        while (it.hasNext()) {
            try {
                LOGGER.log(Level.INFO, "CloseConnectCluter dispatch slave close()");
                Connection _con = it.next();
                _con.close();
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "slaveConnMap close Exception (Exception={0})", e.getMessage());
                LOGGER.log(Level.SEVERE, e);
            }
        }
    }

    /**
     * Reopens the master if needed, then marks revived placeholders and replaces invalid standbys,
     * then recreates the marked ones through getAllSlaveConn. Finally it clears hasUpdate and
     * lastSqlType, as commit does.
     */
    public void ReConnectCluter() throws SQLException {
        getMasterConnection();
        checkslavestatus();
        getAllSlaveConn();
        this.setHasUpdate(false);
        this.setLastSqlType(null);
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Master warnings are cleared through the PgConnection cast; standby failures are skipped.
        LOGGER.log(Level.INFO, "clearWarnings");
        ((PgConnection) mainConn).clearWarnings();
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.clearWarnings();
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public void commit() throws SQLException {
        LOGGER.log(Level.INFO, " commit");
        // The master commits first. If it fails and the master then reports closed, every
        // connection is closed before the error is rethrown, and the standbys are not touched.
        // After a master success, each standby commit error is skipped.
        try {
            mainConn.commit();
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.commit();
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        // Clears the per-transaction markers only after the master has committed.
        this.setHasUpdate(false);
        this.setLastSqlType(null);
    }


    /**
     * Answers from the cached flag, not from the master; the flag changes only after setAutoCommit
     * has passed the master.
     */
    @Override
    public boolean getAutoCommit() throws SQLException {
        LOGGER.log(Level.INFO, " getAutoCommit");
        return _autoCommit;
    }


    @Override
    public String getCatalog() throws SQLException {
        LOGGER.log(Level.INFO, " getCatalog");
        // Getters like this one ask the master alone and do not reopen it.
        return mainConn.getCatalog();
    }


    @Override
    public int getHoldability() throws SQLException {
        LOGGER.log(Level.INFO, " getHoldability");
        return mainConn.getHoldability();
    }


    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        LOGGER.log(Level.INFO, " getMetaData");
        return mainConn.getMetaData();
    }


    /**
     * A failure that leaves the master closed takes the whole cluster down before the error is
     * rethrown; most master calls below follow this pattern.
     */
    @Override
    public int getTransactionIsolation() throws SQLException {
        LOGGER.log(Level.INFO, "  getTransactionIsolation");
        try {
            return mainConn.getTransactionIsolation();
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public Map getTypeMap() throws SQLException {
        LOGGER.log(Level.INFO, " getTypeMap");
        return mainConn.getTypeMap();
    }


    @Override
    public SQLWarning getWarnings() throws SQLException {
        LOGGER.log(Level.INFO, " getWarnings");
        return mainConn.getWarnings();
    }

    /**
     * 以主连接是否已关闭作为判断依据。
     */
    @Override
    public boolean isClosed() throws SQLException {
        LOGGER.log(Level.INFO, " isClosed");
        return mainConn.isClosed();

    }


    @Override
    public boolean isReadOnly() throws SQLException {
        LOGGER.log(Level.INFO, " isReadOnly");
        return mainConn.isReadOnly();
    }


    @Override
    public String nativeSQL(String _sql) throws SQLException {
        LOGGER.log(Level.INFO, " nativeSQL");

        return mainConn.nativeSQL(_sql);
    }


    @Override
    public Statement createStatement() throws SQLException {
        LOGGER.log(Level.INFO, " createStatement");
        // The statement is built with this dispatcher rather than with mainConn or a standby. The
        // prepareCall and prepareStatement overloads below do the same with their extra arguments.
        return new DispatchStatementV2(this);
    }


    @Override
    public Statement createStatement(int _resultSetType, int _resultSetConcurrency) throws SQLException {
        LOGGER.log(Level.INFO, " createStatement _resultSetType: " + _resultSetType + "; _resultSetConcurrency: "
                + _resultSetConcurrency);
        return new DispatchStatementV2(this, _resultSetType, _resultSetConcurrency);
    }


    @Override
    public Statement createStatement(int _resultSetType, int _resultSetConcurrency, int _resultSetHoldability)
            throws SQLException {
        LOGGER.log(Level.INFO, " createStatement _resultSetType: " + _resultSetType + " _resultSetConcurrency: "
                + _resultSetConcurrency + "; _resultSetHoldability: " + _resultSetHoldability);
        return new DispatchStatementV2(this, _resultSetType, _resultSetConcurrency, _resultSetHoldability);
    }


    @Override
    public CallableStatement prepareCall(String _sql) throws SQLException {
        LOGGER.log(Level.INFO, " prepareCall _sql: " + _sql);
        return new DispatchCallableStatementV2(this, _sql);
    }


    @Override
    public CallableStatement prepareCall(String _sql, int _resultSetType, int _resultSetConcurrency)
            throws SQLException {
        LOGGER.log(Level.INFO, " prepareCall _sql: " + _sql + "; _resultSetType: " + _resultSetType
                + "; _resultSetConcurrency: " + _resultSetConcurrency);
        return new DispatchCallableStatementV2(this, _sql, _resultSetType, _resultSetConcurrency);
    }


    @Override
    public CallableStatement prepareCall(String _sql, int _resultSetType, int _resultSetConcurrency,
                                         int _resultSetHoldability) throws SQLException {
        LOGGER.log(Level.INFO, " prepareCall _sql: " + _sql + "; _resultSetType: " + _resultSetType
                + "; _resultSetConcurrency: " + _resultSetConcurrency + "; _resultSetHoldability: "
                + _resultSetHoldability);
        return new DispatchCallableStatementV2(this, _sql, _resultSetType, _resultSetConcurrency, _resultSetHoldability);
    }


    @Override
    public PreparedStatement prepareStatement(String _sql) throws SQLException {
        LOGGER.log(Level.INFO, " prepareStatement");
        return new DispatchPreparedStatementV2(this, _sql);
    }


    @Override
    public PreparedStatement prepareStatement(String _sql, int autoGeneratedKeys) throws SQLException {
        LOGGER.log(Level.INFO, " prepareStatement _sql: " + _sql + "; autoGeneratedKeys: " + autoGeneratedKeys);
        return new DispatchPreparedStatementV2(this, _sql, autoGeneratedKeys);
    }

    // 返回您要的自动产生的PreparedStatement对象的索引 索引是SQL语句在表中实际的序号哦
    // 例如你的columnindexes是这样的列{1,2},那么你就应该能取得1,2列的值了
    @Override
    public PreparedStatement prepareStatement(String _sql, int[] _columnIndexes) throws SQLException {
        // The array is logged through its default toString, which shows the type and hash code,
        // not the indexes.
        LOGGER.log(Level.INFO, " prepareStatement _sql: " + _sql + "; _columnIndexes: " + _columnIndexes);
        return new DispatchPreparedStatementV2(this, _sql, _columnIndexes);
    }

    //列名要大小写匹配的
    @Override
    public PreparedStatement prepareStatement(String _sql, String[] _columnNames) throws SQLException {
        LOGGER.log(Level.INFO, " prepareStatement _sql: " + _sql + "; _columnNames: " + _columnNames);
        return new DispatchPreparedStatementV2(this, _sql, _columnNames);
    }


    @Override
    public PreparedStatement prepareStatement(String _sql, int _resultSetType, int _resultSetConcurrency)
            throws SQLException {
        LOGGER.log(Level.INFO, " prepareStatement _sql: " + _sql + "; _resultSetType: " + _resultSetType
                + "; _resultSetConcurrency： " + _resultSetConcurrency);
        return new DispatchPreparedStatementV2(this, _sql, _resultSetType, _resultSetConcurrency);
    }


    @Override
    public PreparedStatement prepareStatement(String _sql, int _resultSetType, int _resultSetConcurrency,
                                              int _resultSetHoldability) throws SQLException {
        LOGGER.log(Level.INFO, " prepareStatement _sql: " + _sql + "; _resultSetType: " + _resultSetType
                + "; _resultSetConcurrency： " + _resultSetConcurrency + "; _resultSetHoldability: "
                + _resultSetHoldability);
        return new DispatchPreparedStatementV2(this, _sql, _resultSetType, _resultSetConcurrency,
                _resultSetHoldability);
    }


    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        LOGGER.log(Level.INFO, " releaseSavepoint savepoint: " + savepoint);
        // Each connection gets its own copy made by DispatchAccess.copySavepoint. The caller's
        // savepoint must be a PSQLSavepoint, or the cast throws ClassCastException, and it is
        // invalidated only after every connection has been tried.
        try {
            mainConn.releaseSavepoint(DispatchAccess.copySavepoint((PSQLSavepoint) savepoint));
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.releaseSavepoint(DispatchAccess.copySavepoint((PSQLSavepoint) savepoint));
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        ((PSQLSavepoint) savepoint).invalidate();
    }


    @Override
    public void rollback() throws SQLException {
        LOGGER.log(Level.INFO, " rollback");
        try {
            mainConn.rollback();
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.rollback();
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        this.setHasUpdate(false);
        this.setLastSqlType(null);
    }


    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        LOGGER.log(Level.INFO, "  rollback {0}", savepoint);
        try {
            // Here the same savepoint object from the caller goes to the master and to each
            // standby, with no copy; standby errors are skipped.
            mainConn.rollback(savepoint);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.rollback(savepoint);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public void setAutoCommit(boolean _autoCommit) throws SQLException {
        LOGGER.log(Level.INFO, "  setAutoCommit = {0}", _autoCommit);
        try {
            mainConn.setAutoCommit(_autoCommit);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setAutoCommit(_autoCommit);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        // The cached flag changes only after the master accepts the value. hasUpdate and
        // lastSqlType are cleared only on a real change, so repeating the current value keeps
        // them.
        if (this._autoCommit != _autoCommit) {
            this._autoCommit = _autoCommit;
            this.setHasUpdate(false);
            this.setLastSqlType(null);
        }
    }


    @Override
    public void setCatalog(String catalog) throws SQLException {
        LOGGER.log(Level.INFO, "  setCatalog = {0}", catalog);
        try {
            // The catalog goes to the master only; standbys keep theirs.
            mainConn.setCatalog(catalog);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public void setHoldability(int holdability) throws SQLException {
        LOGGER.log(Level.INFO, "  setHoldability = {0}", holdability);
        // The value is remembered before the master call, so resetConnInfo keeps it even if the
        // master rejects it.
        this.resultSetHoldability = holdability;
        mainConn.setHoldability(holdability);
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setHoldability(holdability);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public void setReadOnly(boolean _readOnly) throws SQLException {
        LOGGER.log(Level.INFO, "  setReadOnly = {0}", _readOnly);
        try {
            mainConn.setReadOnly(_readOnly);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (int i = 0; i < _conns.size(); i++) {
            // 跳过假宕机连接。
            if (_conns.get(i) instanceof FakeConnection) {
                continue;
            } else {
                // On a standby failure, the master is set back to the previous readOnly, the
                // standbys before index i are set back in reverse order, and the standby's error
                // is thrown. Example with three standbys where slave2 fails: the master, slave1
                // and slave0 return to the old value. If resetting the master fails, the cluster
                // is closed when the master reports closed, and the standby error is still thrown.
                try {
                    _conns.get(i).setReadOnly(_readOnly);
                } catch (SQLException e) {
                    try {
                        mainConn.setReadOnly(this.readOnly);
                    } catch (SQLException e1) {
                        if (mainConn.isClosed()) {
                            CloseConnectCluter();
                        }
                        throw e;
                    }
                    while (--i >= 0) {
                        try {
                            _conns.get(i).setReadOnly(this.readOnly);
                        } catch (SQLException e1) {
                        }
                    }
                    throw e;
                }
            }
        }

        // Stored only after the master and every live standby have accepted it.
        this.readOnly = _readOnly;
    }


    @Override
    public Savepoint setSavepoint() throws SQLException {
        LOGGER.log(Level.INFO, "  setSavepoint");
        Savepoint sp = null;
        try {
            // The master's savepoint is returned. Each standby sets its own, which is not kept,
            // and a standby error is skipped.
            sp = mainConn.setSavepoint();
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setSavepoint();
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        return sp;
    }


    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        LOGGER.log(Level.INFO, "  setSavepoint(name) = {0}", name);
        Savepoint sp = null;
        try {
            sp = mainConn.setSavepoint(name);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setSavepoint(name);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
        return sp;
    }


    @Override
    public void setTransactionIsolation(int _level) throws SQLException {
        LOGGER.log(Level.INFO, "  setTransactionIsolation(level) = {0}", _level);
        // 0 marks the level as never set for resetConnInfo; the value is stored before the master
        // call.
        this.level = _level;
        try {
            mainConn.setTransactionIsolation(_level);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setTransactionIsolation(_level);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        LOGGER.log(Level.INFO, "  setTypeMap map: " + map);
        // Remembered before the master call, like level, and replayed by resetConnInfo when it is
        // non-null.
        this.typemap = map;
        try {
            mainConn.setTypeMap(map);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    _connection.setTypeMap(map);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    /**
     * The warning is attached to the master only.
     */
    public void addWarning(SQLWarning warn) {
        ((PgConnection) mainConn).addWarning(warn);

    }


    @Override
    public void cancelQuery() throws SQLException {
        // Only the master's running query is cancelled by this call.
        LOGGER.log(Level.INFO, "  cancelQuery");
        ((PgConnection) mainConn).cancelQuery();
    }


    @Override
    public ResultSet execSQLQuery(String s) throws SQLException {
        LOGGER.log(Level.INFO, "  execSQLQuery{0}", s);
        try {
            // Internal queries run on the master alone, with the usual close-the-cluster handling
            // on failure.
            return ((PgConnection) mainConn).execSQLQuery(s);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public ResultSet execSQLQuery(String s, int _resultSetType, int resultSetConcurrency) throws SQLException {
        LOGGER.log(Level.INFO, " execSQLQuery s: " + s + "; _resultSetType: " + _resultSetType
                + "; _resultSetConcurrency： " + resultSetConcurrency);
        try {
            return ((PgConnection) mainConn).execSQLQuery(s, _resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    public String getCursorName() throws SQLException {
        LOGGER.log(Level.INFO, " getCursorName");
        // The cursor name is read from and set on the master only.
        return (((PgConnection) mainConn).getCursorName());
    }


    @Override
    public Encoding getEncoding() {
        LOGGER.log(Level.INFO, " getEncoding");
        return (((PgConnection) mainConn).getEncoding());
    }


    public void setCursorName(String cursor) throws SQLException {
        LOGGER.log(Level.INFO, " setCursorName cursor: " + cursor);
        ((PgConnection) mainConn).setCursorName(cursor);

    }

    @Override
    public Fastpath getFastpathAPI() throws SQLException {
        return (((PgConnection) mainConn).getFastpathAPI());
    }

    @Override
    public QueryExecutor getQueryExecutor() {
        return (((PgConnection) mainConn).getQueryExecutor());
    }

    // 是否验证成功
    // 0，没有超时判断（一直等下去）

    @Override
    public boolean isValid(int _timeout) throws SQLException  {
        LOGGER.log(Level.INFO, " isValid _timeout: " + _timeout);
        // Negative timeouts are rejected. 0 passes through to setQueryTimeout, where JDBC treats
        // it as no limit.
        if (_timeout < 0) {
            throw new PSQLException(GT.tr("Invalid _timeout ({0}<0).", _timeout), PSQLState.INVALID_PARAMETER_VALUE);
        }

        // Closed here means the master is closed, as isClosed reports.
        if (this.isClosed()) {
            return false;
        }

        try {
            if (this.replicationConnection) {
                // The replication path makes a new DispatchStatementV2 on each call and closes it
                // after IDENTIFY_SYSTEM.
                Statement stmt = createStatement();
                // replication connection is so restricted the only query
                // we can execute is IDENTIFY_SYSTEM
                stmt.execute("IDENTIFY_SYSTEM");
                stmt.close();
            } else {
                // The empty statement is made through this dispatcher, so the check runs as a
                // dispatch statement, not directly on mainConn.
                if (this.checkConnectionQuery == null) {
                    this.checkConnectionQuery = prepareStatement("");
                }
                this.checkConnectionQuery.setQueryTimeout(_timeout);
                this.checkConnectionQuery.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            // A server in an aborted transaction still answered, so that state counts as valid;
            // any other error is logged and gives false.
            if (PSQLState.IN_FAILED_SQL_TRANSACTION.getState().equals(e.getSQLState())) {
                // "current transaction aborted", assume the _connection is up and running
                return true;
            }
            LOGGER.log(Level.WARNING, GT.tr("Validating _connection."), e);
        }
        return false;
    }

    @Override
    public void setMasterConnection(Connection _conn) {
        // CheckClusteInfo uses this to promote a standby. It links the connection back to this
        // dispatcher and marks it as master, but leaves slaveConnMap and the properties to the
        // caller; a non-PgConnection argument makes the cast throw ClassCastException.
        this.mainConn = (PgConnection) _conn;
        ((PgConnection) mainConn).setDispatchConn(this);
        ((PgConnection) mainConn).setIsSlave(false);

    }

    /**
     * True only when pg_is_in_recovery() returns false, that is, when the server is not in
     * recovery. Null, placeholder or closed connections and any query error give false, so a
     * master that cannot be reached counts as not master.
     */
    public boolean CheckIsMaster(Connection _conn) {
        boolean bres = false;
        Statement stcheck = null;
        ResultSet resultSet = null;
        if ( _conn == null ||
                _conn instanceof FakeConnection){
            return bres;
        }
        try {
            LOGGER.log(Level.INFO, "CheckIsMaster" + ((PgConnection) _conn).getURL() + "\n");
            if (_conn.isClosed()) return bres;
            stcheck = _conn.createStatement();
            resultSet = stcheck.executeQuery("select * from pg_is_in_recovery()");
            if (resultSet.next()) {
                bres = !resultSet.getBoolean(1);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, e);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ei) {
                LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", ei.getMessage());
                LOGGER.log(Level.SEVERE, ei);
            }
            try {
                if (stcheck != null) {
                    stcheck.close();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", e.getMessage());
                LOGGER.log(Level.SEVERE, e);
            }
        }
        return bres;
    }

    /**
     * Reads CLIENT_ADDR from each row of sys_stat_replication on the current master and writes the
     * values, comma-joined, into SLAVE_ADD of pros, which is changed in place. Two rows h2 and h3
     * give h2,h3, and no rows give an empty value. Query errors propagate after the cleanup. The
     * result is a new Properties with pros as its defaults.
     */
    public Properties UpdateSlaveinfoFromMaster(Properties pros) throws SQLException {

        Statement stcheck = null;
        ResultSet resultSet = null;

        try {
            stcheck = mainConn.createStatement();
            resultSet = stcheck.executeQuery("select CLIENT_ADDR from sys_stat_replication ");
            StringBuffer slave_ip = new StringBuffer("");
            while (resultSet.next()) {

                if (slave_ip.length() == 0) {
                    slave_ip.append(resultSet.getString("CLIENT_ADDR"));
                } else {
                    slave_ip.append(",");
                    slave_ip.append(resultSet.getString("CLIENT_ADDR"));
                }

            }
            PGProperty.SLAVE_ADD.set(pros, slave_ip.toString());

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ei) {
                LOGGER.log(Level.SEVERE, "CheckIsMaster Exception: {0}", ei.getMessage());
                LOGGER.log(Level.SEVERE, ei);
            }
            if (stcheck != null) {
                stcheck.close();
            }
        }
        return new Properties(pros);
    }

    /**
     * Returns false at once when the current master answers as master. Otherwise it scans
     * slaveConnMap in map order and promotes the first standby that answers as master, swapping
     * the old master into that standby's key and rewriting the host, port and standby properties
     * to match. If the master still does not answer after the scan, it builds a per-node status
     * message, closes everything and throws CONNECTION_UNABLE_TO_CONNECT.
     */
    public boolean CheckClusteInfo(Properties prop_s) throws SQLException {
        boolean bMasterChange = false;
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "CheckClusteInfo prop_s" + " _host: " + PGProperty.PG_HOST.get(prop_s) + ":" + PGProperty.PG_PORT.get(prop_s) +
                            " slaveadd: " + PGProperty.SLAVE_ADD.get(prop_s) + ":" + PGProperty.SLAVE_PORT.get(prop_s) + "\n");
        }
        Connection old_main_conn = mainConn;
        if (!CheckIsMaster(mainConn)) {
            bMasterChange = true;

            if (bMasterChange) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "CheckClusteInfo slaveConnMap size()" + slaveConnMap.size() + " "+ slaveConnMap.toString() + "\n");
                }
                for (Iterator<Map.Entry<String, Connection>> iter = this.slaveConnMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, Connection> entry = iter.next();
                    String _key = entry.getKey();
                    Connection slave_con = entry.getValue();
                    if (CheckIsMaster(slave_con)) {
                        this.setMasterConnection(slave_con);
                        if (old_main_conn == null) {
                            continue;
                        }
                        if (!(old_main_conn instanceof FakeConnection))
                            ((PgConnection) old_main_conn).setIsSlave(true);
                        // Replacing the value for a key the iterator has already returned is not a
                        // structural change, so the iteration stays valid; the loop also breaks
                        // right after this swap.
                        this.slaveConnMap.put(_key, old_main_conn);
                        bMasterChange = true;
                        String old_masterip = PGProperty.PG_HOST.get(prop_s);
                        String old_masterport = PGProperty.PG_PORT.get(prop_s);
                        String old_slaveip = PGProperty.SLAVE_ADD.get(prop_s);
                        String old_slaveport = PGProperty.SLAVE_PORT.get(prop_s);
                        // The new master's host and port strings are split on commas below, so an
                        // entry with several addresses is handled pair by pair.
                        String new_masterip = ((PgConnection) slave_con).getHostIpst();
                        PGProperty.PG_HOST.set(prop_s, new_masterip);
                        String new_masterport = ((PgConnection) slave_con).getHostPorts();
                        PGProperty.PG_PORT.set(prop_s, new_masterport);
                        // SLAVE_ADD and SLAVE_PORT must be set here, because they are split
                        // without a null check.
                        List<String> old_slaveips = new ArrayList<>(Arrays.asList(old_slaveip.split(",")));
                        List<String> old_slaveports = new ArrayList<>(Arrays.asList(old_slaveport.split(",")));
                        List<String> new_masterips = new ArrayList<>(Arrays.asList(new_masterip.split(",")));
                        List<String> new_masterports = new ArrayList<>(Arrays.asList(new_masterport.split(",")));
                        // Removes each of the new master's address and port pairs from the old
                        // standby lists, first match only. Ports are matched by the same index as
                        // addresses, so new_masterports needs at least as many entries as
                        // new_masterips.
                        for (int i = 0; i < new_masterips.size(); i++) {
                            for (int j = 0; j < old_slaveips.size(); j++) {
                                if (new_masterips.get(i).equals(old_slaveips.get(j))
                                        && new_masterports.get(i).equals(old_slaveports.get(j))) {
                                    old_slaveips.remove(j);
                                    old_slaveports.remove(j);
                                    break;
                                }
                            }
                        }
                        // The old master is put in front of what is left. With old master h1:5432,
                        // old standbys h2,h3 on 5433,5434 and new master h2:5433, SLAVE_ADD
                        // becomes h1,h3 and SLAVE_PORT becomes 5432,5434. The list's bracketed
                        // toString is stripped of brackets and spaces; with nothing left, the
                        // result is h1 with a trailing comma.
                        String new_slaveip = old_masterip + (old_masterip.endsWith(",") ? "" : ",") +
                                old_slaveips.toString().substring(1, old_slaveips.toString().length() - 1).replace(" ", "");
                        String new_slaveport = old_masterport + (old_masterport.endsWith(",") ? "" : ",") +
                                old_slaveports.toString().substring(1, old_slaveports.toString().length() - 1).replace(" ", "");
                        PGProperty.SLAVE_ADD.set(prop_s, new_slaveip);
                        PGProperty.SLAVE_PORT.set(prop_s, new_slaveport);
                        Map<String, String> info = new HashMap<String, String>();
                        info.put("ADDRESS", old_masterip);
                        info.put("PGPORT", old_masterport);
                        // slaveConnInfo for the swapped key now points at the old master's
                        // address, so a later recreate of that key connects there.
                        this.slaveConnInfo.put(_key, info);
                        // m_pros takes the rewritten properties; url and countUrl keep the values
                        // set in the constructor.
                        this.m_pros = prop_s;
                        if (LOGGER.isLoggable(Level.INFO)) {
                            String debugmsg = String.format("CheckClusteInfo::Cluster Change Master DB from " +
                                    old_masterip + ":" + old_masterport + " to " + new_masterip + ":" + new_masterport);
                            LOGGER.log(Level.INFO, debugmsg);
                        }
                        break;

                    }
                }

            }

            // Checked again after the scan; when no standby was promoted, this fails just as the
            // first check did.
            if (!CheckIsMaster(mainConn)) {
                StringBuilder msg = new StringBuilder();
                msg.append("JDBC can't find a vaild master database in cluster " + pCMV2.clusterKey + "\n");
                if (mainConn instanceof FakeConnection) {
                    FakeConnection fakeConnection = (FakeConnection) mainConn;
                    SQLException sqlException = fakeConnection.getSqlException();
                    if (sqlException != null) {
                        msg.append(fakeConnection.getSlaveIP() + ":" + fakeConnection.getSlavePort()
                                + " connect failed! Info:" + sqlException.getMessage() + "\n");
                    }
                }else{
                    PgConnection pgConnection = (PgConnection) mainConn;
                    msg.append( pgConnection.getHostIp() + ":" + pgConnection.getHostPort()+ " connect success!\n");
                }
                // getAllSlaveConn may recreate standbys while the message is built, and each
                // placeholder adds its stored error.
                List<Connection> allSlaveConn = getAllSlaveConn();
                for (Connection slaveConn : allSlaveConn) {
                    if (slaveConn instanceof FakeConnection) {
                        FakeConnection fakeConnection = (FakeConnection) slaveConn;
                        SQLException sqlException = fakeConnection.getSqlException();
                        if (sqlException != null) {
                            msg.append(fakeConnection.getSlaveIP() + ":" + fakeConnection.getSlavePort()
                                    + " connect failed! Info:"+sqlException.getMessage()+"\n");
                        }
                    }else{
                        PgConnection pgConnection = (PgConnection) slaveConn;
                        msg.append( pgConnection.getHostIp() + ":" + pgConnection.getHostPort()+ " connect success!\n");
                    }
                }
                // Everything is closed before the error is thrown, so the dispatcher is unusable
                // after this failure.
                close();
                // 找不到可用的主库则关闭连接，并抛出异常告知上层
                throw new PSQLException(msg.toString(), PSQLState.CONNECTION_UNABLE_TO_CONNECT);
            }
            // Reached only when the recheck passed; bMasterChange is already true here.
            return bMasterChange;
        }
        // Reached when the master answered as master on the first check, so nothing changed.
        return bMasterChange;
    }

    /**
     * Unlike most methods here, this goes through getMainConn, so a closed or placeholder master
     * is reopened.
     */
    @Override
    public Connection getMasterConnection() throws SQLException {
        return getMainConn();
    }

    /**
     * Returns the live properties object, not a copy; CheckClusteInfo may rewrite it.
     */
    public Properties getConnectionProperties() {
        return m_pros;
    }

    /**
     * Replaces the properties only; url, countUrl and the parsed lists keep their constructor
     * values.
     */
    public void setConnectionProperties(Properties pros) {
        this.m_pros = pros;
    }


    // 兼容新驱动属性操作
    public void setTransStatus(int transStatus) {
        this.transStatus = transStatus;
    }


    public int getTransStatus() {
        return transStatus;
    }


    /**
     * This getter and the other flag getters down to checkDBLinkSql return a constant false
     * without asking any connection.
     */
    public boolean isCompatibleOldDateFormat() {
        return false;
    }


    /**
     * The dispatcher always reports itself as not a standby, and setIsSlave below ignores its
     * argument.
     */
    @Override
    public boolean isSlave() {
        return false;
    }


    @Override
    public void setIsSlave(boolean isSlave) {

    }


    @Override
    public boolean isZeroResend() {
        return false;
    }


    public boolean isUseSlaveSynRead() {
        return false;
    }


    public boolean checkDBLinkSql() {
        return false;
    }

    @Override
    public PGNotification[] getNotifications() throws SQLException {
        LOGGER.log(Level.INFO, " getNotifications");
        try {
            // Notifications are read from the master only.
            return ((PgConnection) mainConn).getNotifications();
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }

    }


    @Override
    public CopyManager getCopyAPI() throws SQLException {
        // COPY goes to the master alone, as do the large object calls below.
        return (((PgConnection) mainConn).getCopyAPI());
    }


    @Override
    public LargeObjectManager getLargeObjectAPI() throws SQLException {
        LOGGER.log(Level.INFO, " getLargeObjectAPI");
        try {
            return (((PgConnection) mainConn).getLargeObjectAPI());
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    /**
     * The type is registered on the master only; standbys do not get it, and resetConnInfo does
     * not replay it.
     */
    @Override
    public void addDataType(String type, String className) {
        ((PgConnection) mainConn).addDataType(type, className);

    }


    @Override
    public void addDataType(String type, Class<? extends PGobject> klass) throws SQLException {
        ((PgConnection) mainConn).addDataType(type, klass);
    }


    @Override
    public void setPrepareThreshold(int threshold) {
        LOGGER.log(Level.INFO, " setPrepareThreshold threshold: " + threshold);
        // The default of 5 matches the check in resetConnInfo, so only a changed threshold is
        // replayed. Errors from getAllSlaveConn are printed and dropped, because this setter
        // declares no SQLException.
        this.threshold = threshold;
        ((PgConnection) mainConn).setPrepareThreshold(threshold);
        try {
            List<Connection> _conns = getAllSlaveConn();
            for (Connection _connection : _conns) {
                // 跳过假宕机连接。
                if (_connection instanceof FakeConnection) {
                    continue;
                } else {
                    ((PgConnection) _connection).setPrepareThreshold(threshold);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getPrepareThreshold() {

        return (((PgConnection) mainConn).getPrepareThreshold());
    }


    @Override
    public void setDefaultFetchSize(int fetchSize) throws SQLException {
        LOGGER.log(Level.INFO, " setDefaultFetchSize fetchSize: " + fetchSize);
        // Stored before any call; resetConnInfo treats 0 as unset.
        this.fetchSize = fetchSize;
        ((PgConnection) mainConn).setDefaultFetchSize(fetchSize);
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    ((PgConnection) _connection).setDefaultFetchSize(fetchSize);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public int getDefaultFetchSize() {
        return (((PgConnection) mainConn).getDefaultFetchSize());
    }


    @Override
    public int getBackendPID() {

        return (((PgConnection) mainConn).getBackendPID());
    }


    @Override
    public String escapeIdentifier(String identifier) throws SQLException {

        return (((PgConnection) mainConn).escapeIdentifier(identifier));
    }


    @Override
    public String escapeLiteral(String literal) throws SQLException {

        return (((PgConnection) mainConn).escapeLiteral(literal));
    }


    @Override
    public PreferQueryMode getPreferQueryMode() {

        return (((PgConnection) mainConn).getPreferQueryMode());
    }


    @Override
    public AutoSave getAutosave() {

        return (((PgConnection) mainConn).getAutosave());
    }


    @Override
    public void setAutosave(AutoSave autoSave) {
        // Remembered before the calls and replayed by resetConnInfo when it is non-null; standby
        // lookup errors are only printed.
        this.autoSave = autoSave;
        ((PgConnection) mainConn).setAutosave(autoSave);
        try {
            List<Connection> _conns = getAllSlaveConn();
            for (Connection _connection : _conns) {
                // 跳过假宕机连接。
                if (_connection instanceof FakeConnection) {
                    continue;
                } else {
                    ((PgConnection) _connection).setAutosave(autoSave);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public PGReplicationConnection getReplicationAPI() {

        return (((PgConnection) mainConn).getReplicationAPI());
    }


    @Override
    public Clob createClob() throws SQLException {
        LOGGER.log(Level.INFO, " createClob");
        return (mainConn.createClob());
    }


    @Override
    public Blob createBlob() throws SQLException {
        LOGGER.log(Level.INFO, " createBlob");
        return (mainConn.createBlob());
    }


    @Override
    public NClob createNClob() throws SQLException {
        LOGGER.log(Level.INFO, " createNClob");
        return (mainConn.createNClob());
    }


    @Override
    public SQLXML createSQLXML() throws SQLException {
        LOGGER.log(Level.INFO, " createSQLXML");
        return (mainConn.createSQLXML());
    }


    @Override
    public void setClientInfo(String name, String _value) throws SQLClientInfoException {
        LOGGER.log(Level.INFO, " setClientInfo name: " + name + "; _value: " + _value);
        try {
            // This single-name form is not stored, so resetConnInfo does not replay it; only
            // setClientInfo(Properties) is. The try below encloses the whole standby loop, so a
            // standby error ends the loop at that standby and is only printed.
            mainConn.setClientInfo(name, _value);
        } catch (SQLClientInfoException e) {
            // A failure while closing the cluster is swallowed, so the caller sees the first
            // SQLClientInfoException.
            try {
                if (mainConn.isClosed()) {
                    CloseConnectCluter();
                }
            } catch (SQLException e1) {
            }
            throw e;
        }
        try {
            List<Connection> _conns = getAllSlaveConn();
            for (Connection _connection : _conns) {
                // 跳过假宕机连接。
                if (_connection instanceof FakeConnection) {
                    continue;
                } else {
                    ((PgConnection) _connection).setClientInfo(name, _value);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setClientInfo(Properties propes) throws SQLClientInfoException {
        LOGGER.log(Level.INFO, " setClientInfo propes");
        // Stored before the master call; resetConnInfo replays it when it is non-null.
        this._clientInfo = propes;
        try {
            mainConn.setClientInfo(propes);
        } catch (SQLClientInfoException e) {
            try {
                if (mainConn.isClosed()) {
                    CloseConnectCluter();
                }
            } catch (SQLException e1) {
            }
            throw e;
        }
        try {
            List<Connection> _conns = getAllSlaveConn();
            for (Connection _connection : _conns) {
                // 跳过假宕机连接。
                if (_connection instanceof FakeConnection) {
                    continue;
                } else {
                    ((PgConnection) _connection).setClientInfo(propes);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getClientInfo(String name) throws SQLException {
        LOGGER.log(Level.INFO, " getClientInfo name: " + name);
        // Client info is read back from the master only.
        return (mainConn.getClientInfo(name));
    }


    @Override
    public Properties getClientInfo() throws SQLException {
        LOGGER.log(Level.INFO, " getClientInfo");
        return (mainConn.getClientInfo());
    }


    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        LOGGER.log(Level.INFO, " createArrayOf typeName: " + typeName + "; elements: " + elements);
        try {
            return mainConn.createArrayOf(typeName, elements);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        LOGGER.log(Level.INFO, " createStruct typeName: " + typeName + "; attributes: " + attributes);
        return (mainConn.createStruct(typeName, attributes));
    }


    @Override
    public void setSchema(String schema) throws SQLException {
        LOGGER.log(Level.INFO, " setSchema schema: " + schema);
        this.schema = schema;
        try {
            ((PgConnection) mainConn).setSchema(schema);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }

        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                try {
                    ((PgConnection) _connection).setSchema(schema);
                } catch (SQLException e) {
                    continue;
                }
            }
        }
    }


    @Override
    public String getSchema() throws SQLException {

        try {
            return (((PgConnection) mainConn).getSchema());
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public void abort(Executor exec) throws SQLException {
        // The master is aborted first. Unlike most setters, a standby error here is not caught, so
        // it propagates and ends the loop.
        LOGGER.log(Level.INFO, " abort");
        ((PgConnection) mainConn).abort(exec);
        List<Connection> _conns = getAllSlaveConn();
        for (Connection _connection : _conns) {
            // 跳过假宕机连接。
            if (_connection instanceof FakeConnection) {
                continue;
            } else {
                ((PgConnection) _connection).abort(exec);
            }
        }

    }


    @Override
    public void setNetworkTimeout(Executor exec, int millisecs) throws SQLException {
        LOGGER.log(Level.INFO, " setNetworkTimeout millisecs: " + millisecs);
        ((PgConnection) mainConn).setNetworkTimeout(exec, millisecs);
        List<Connection> _conns = getAllSlaveConn();
        for (int i = 0; i < _conns.size(); i++) {
            // 跳过假宕机连接。
            if (_conns.get(i) instanceof FakeConnection) {
                continue;
            } else {
                // On a standby failure, the master and the earlier live standbys are set back to
                // getNetworkTimeout(), which still gives the old value because the fields change
                // only after the loop. Example: with no earlier call and a socketTimeout of 10,
                // they get 10000 ms. Then the error is thrown.
                try {
                    ((PgConnection) _conns.get(i)).setNetworkTimeout(exec, millisecs);
                } catch (SQLException e) {
                    // 出错了 给他改回去
                    ((PgConnection) mainConn).setNetworkTimeout(exec, this.getNetworkTimeout());
                    while (--i >= 0)
                        if (!(_conns.get(i) instanceof FakeConnection))
                            ((PgConnection) _conns.get(i)).setNetworkTimeout(exec, this.getNetworkTimeout());
                    throw e;
                }
            }
        }
        // Remembered only on full success; resetConnInfo replays it with the same executor when it
        // is non-zero.
        this.exec = exec;
        this.networkTimeout = millisecs;
        this.hasSetNetworkTimeout = true;
    }


    @Override
    public int getNetworkTimeout() throws SQLException {
        // Before any successful setNetworkTimeout, the socketTimeout property in seconds is
        // converted to milliseconds: 30 gives 30000.
        if (this.hasSetNetworkTimeout) {
            return this.networkTimeout;
        } else {
            return PGProperty.SOCKET_TIMEOUT.getInt(m_pros) * 1000;
        }
    }


    @Override
    public <T> T unwrap(Class<T> clz) throws SQLException {
        // Checks this class first, then any type that PgConnection can be assigned to, which the
        // master unwraps; anything else throws. Example: unwrap(Connection.class) returns this
        // dispatcher, not the master, because the first test already passes.
        if (clz.isAssignableFrom(this.getClass())) {
            return clz.cast(this);
        } else if (clz.isAssignableFrom(PgConnection.class)) {
            return mainConn.unwrap(clz);
        } else {
            throw new SQLException("Cannot unwrap to " + clz.getName());
        }
    }


    @Override
    public boolean isWrapperFor(Class<?> clz) throws SQLException {
        // Asks only the master, without testing this class, so it answers for what the master
        // wraps.
        return (mainConn.isWrapperFor(clz));
    }


    /**
     * The update text runs through execSQLUpdate on the master.
     */
    @Override
    public void execSQLUpdate(String s) throws SQLException {
        try {
            ((PgConnection) mainConn).execSQLUpdate(s);
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public ReplicationProtocol getReplicationProtocol() {
        // The driver-level getters from here down answer from the master alone, with no reopen and
        // no standby involved.
        return (((PgConnection) mainConn).getReplicationProtocol());
    }


    @Override
    public Object getObject(String type, String _value, byte[] byteValue) throws SQLException {
        return (((PgConnection) mainConn).getObject(type, _value, byteValue));
    }


    @Override
    public TypeInfo getTypeInfo() {
        return (((PgConnection) mainConn).getTypeInfo());
    }


    @Override
    public boolean haveMinimumServerVersion(int ver) {

        return (((PgConnection) mainConn).haveMinimumServerVersion(ver));
    }


    @Override
    public boolean haveMinimumServerVersion(Version ver) {

        return (((PgConnection) mainConn).haveMinimumServerVersion(ver));
    }


    @Override
    public byte[] encodeString(String str) throws SQLException {
        return (((PgConnection) mainConn).encodeString(str));
    }


    @Override
    public String escapeString(String str) throws SQLException {

        return (((PgConnection) mainConn).escapeString(str));
    }


    @Override
    public boolean getStandardConformingStrings() {

        return (((PgConnection) mainConn).getStandardConformingStrings());
    }


    @Override
    public TimestampUtils getTimestampUtils() {

        return (((PgConnection) mainConn).getTimestampUtils());
    }


    @Override
    public boolean getStringVarcharFlag() {

        return (((PgConnection) mainConn).getStringVarcharFlag());
    }


    @Override
    public TransactionState getTransactionState() {

        return (((PgConnection) mainConn).getTransactionState());
    }


    @Override
    public boolean binaryTransferSend(int oid) {

        return (((PgConnection) mainConn).binaryTransferSend(oid));
    }

    @Override
    public boolean isColumnSanitiserDisabled() {

        return (((PgConnection) mainConn).isColumnSanitiserDisabled());
    }

    /**
     * Timer tasks are scheduled on, and purged from, the master only.
     */
    @Override
    public void addTimerTask(TimerTask _timerTask, long milliSeconds) {
        ((PgConnection) mainConn).addTimerTask(_timerTask, milliSeconds);
    }

    @Override
    public void purgeTimerTasks() {
        ((PgConnection) mainConn).purgeTimerTasks();
    }

    @Override
    public LruCache<FieldMetadata.Key, FieldMetadata> getFieldMetadataCache() {
        return ((PgConnection) mainConn).getFieldMetadataCache();
    }

    @Override
    public CachedQuery createQuery(String _sql, boolean escapeProcessing, boolean isParameterized, String... _columnNames)
            throws SQLException {

        // The query is parsed and cached through the master's query cache.
        return (((PgConnection) mainConn).createQuery(_sql, escapeProcessing, isParameterized, _columnNames));
    }

    @Override
    public void setFlushCacheOnDeallocate(boolean flushCacheOnDeallocate) {
        // The default of true matches the check in resetConnInfo; standby lookup errors are only
        // printed.
        this.flushCacheOnDeallocate = flushCacheOnDeallocate;
        ((PgConnection) mainConn).setFlushCacheOnDeallocate(flushCacheOnDeallocate);
        try {
            List<Connection> _conns = getAllSlaveConn();
            for (Connection _connection : _conns) {
                // 跳过假宕机连接。
                if (_connection instanceof FakeConnection) {
                    continue;
                } else {
                    ((PgConnection) _connection).setFlushCacheOnDeallocate(flushCacheOnDeallocate);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Array createArrayOf(String typeName, Object elements) throws SQLException {
        LOGGER.log(Level.INFO, " createArrayOf typeName: " + typeName + "; elements: " + elements);
        try {
            return (((PgConnection) mainConn).createArrayOf(typeName, elements));
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }

    }


    @Override
    public PGNotification[] getNotifications(int _timeoutMillis) throws SQLException {
        LOGGER.log(Level.INFO, " getNotifications _timeoutMillis: " + _timeoutMillis);
        try {
            return (((PgConnection) mainConn).getNotifications(_timeoutMillis));
        } catch (SQLException e) {
            if (mainConn.isClosed()) {
                CloseConnectCluter();
            }
            throw e;
        }
    }


    @Override
    public Map<String, String> getParameterStatuses() {
        // Parameter statuses are the master's session values only.
        return (((PgConnection) mainConn).getParameterStatuses());
    }


    @Override
    public String getParameterStatus(String parameterName) {
        return (((PgConnection) mainConn).getParameterStatus(parameterName));
    }


    @Override
    public boolean hintReadOnly() {
        return (((PgConnection) mainConn).hintReadOnly());
    }


    /**
     * Replays every remembered setting through this dispatcher's own setters, so each one reaches
     * the master and every live standby and can open standbys on the way. Only values that differ
     * from their defaults are replayed; for example, after setReadOnly(true) and
     * setDefaultFetchSize(100), only those two setters run. Re-applying autocommit false leaves
     * the cached flag unchanged, so hasUpdate and lastSqlType are not cleared.
     */
    public void resetConnInfo() throws SQLException {
        if (this._autoCommit == false) {
            this.setAutoCommit(this._autoCommit);
        }
        if (this._clientInfo != null) {
            this.setClientInfo(this._clientInfo);
        }
        if (this.readOnly != false) {
            this.setReadOnly(this.readOnly);
        }
        if (this.resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            this.setHoldability(this.resultSetHoldability);
        }
        if (this.level != 0) {
            this.setTransactionIsolation(this.level);
        }
        if (this.typemap != null) {
            this.setTypeMap(this.typemap);
        }
        // A zero networkTimeout is skipped, even after an explicit setNetworkTimeout(executor, 0).
        if (this.networkTimeout != 0) {
            this.setNetworkTimeout(this.exec, this.networkTimeout);
        }
        if (this.autoSave != null) {
            this.setAutosave(this.autoSave);
        }
        if (this.fetchSize != 0) {
            this.setDefaultFetchSize(this.fetchSize);
        }
        if (this.flushCacheOnDeallocate != true) {
            this.setFlushCacheOnDeallocate(this.flushCacheOnDeallocate);
        }
        if (this.threshold != 5) {
            this.setPrepareThreshold(this.threshold);
        }
        if (this.schema != null) {
            this.setSchema(this.schema);
        }
    }

    /**
     * Applies the same non-default settings straight to one connection; getSlaveConnection uses it
     * after recreating a standby. Anything that is not a PgConnection is skipped. Errors
     * propagate, so once one setting fails, the later ones are not applied.
     */
    public void resetConnInfo(Connection _connection) throws SQLException {
        if (!(_connection instanceof PgConnection))
            return;
        PgConnection _conn = ((PgConnection) _connection);
        if (this._autoCommit == false) {
            _conn.setAutoCommit(this._autoCommit);
        }
        if (this._clientInfo != null) {
            _conn.setClientInfo(this._clientInfo);
        }
        if (this.readOnly != false) {
            _conn.setReadOnly(this.readOnly);
        }
        if (this.resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            _conn.setHoldability(this.resultSetHoldability);
        }
        if (this.level != 0) {
            _conn.setTransactionIsolation(this.level);
        }
        if (this.typemap != null) {
            _conn.setTypeMap(this.typemap);
        }
        if (this.networkTimeout != 0) {
            // Uses the executor remembered by the last successful setNetworkTimeout.
            _conn.setNetworkTimeout(this.exec, this.networkTimeout);
        }
        if (this.autoSave != null) {
            _conn.setAutosave(this.autoSave);
        }
        if (this.fetchSize != 0) {
            _conn.setDefaultFetchSize(this.fetchSize);
        }
        if (this.flushCacheOnDeallocate != true) {
            _conn.setFlushCacheOnDeallocate(this.flushCacheOnDeallocate);
        }
        if (this.threshold != 5) {
            _conn.setPrepareThreshold(this.threshold);
        }
        if (this.schema != null) {
            _conn.setSchema(this.schema);
        }
    }

    /**
     * Compatibility and rowid answers come from the master.
     */
    @Override
    public String getCompatibleLevel() {
        return ((PgConnection) mainConn).getCompatibleLevel();
    }

    @Override
    public boolean isDatabaseSupportRowid() {
        return ((PgConnection) mainConn).isDatabaseSupportRowid();
    }

    @Override
    public DynamicOid getDynamicOid() {
        return ((PgConnection) mainConn).getDynamicOid();
    }

    // Members of the stock BaseConnection and PGConnection that the vendor base did not have:
    // answered by the master like the other getters, set on the master and the live standbys.
    @Override
    public boolean getLogServerErrorDetail() {
        return ((PgConnection) mainConn).getLogServerErrorDetail();
    }

    @Override
    public PGXmlFactoryFactory getXmlFactoryFactory() throws SQLException {
        return ((PgConnection) mainConn).getXmlFactoryFactory();
    }

    @Override
    public Logger getLogger() {
        return ((PgConnection) mainConn).getLogger();
    }

    @Override
    public boolean getAdaptiveFetch() {
        return ((PgConnection) mainConn).getAdaptiveFetch();
    }

    @Override
    public void setAdaptiveFetch(boolean adaptiveFetch) {
        ((PgConnection) mainConn).setAdaptiveFetch(adaptiveFetch);
        // Walks slaveConnMap directly rather than calling getAllSlaveConn, so only standbys
        // already in the map get the value and none is opened. The value is not stored, so
        // resetConnInfo does not replay it onto recreated standbys.
        for (Connection _connection : slaveConnMap.values()) {
            if (!(_connection instanceof FakeConnection)) {
                ((PgConnection) _connection).setAdaptiveFetch(adaptiveFetch);
            }
        }
    }
}
