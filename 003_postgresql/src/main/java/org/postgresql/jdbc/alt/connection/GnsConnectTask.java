package org.postgresql.jdbc.alt.connection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.postgresql.jdbc.alt.cluster.ALTContext;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.enums.GnsConnStatus;
import org.postgresql.jdbc.alt.exception.ALTException;
import org.postgresql.jdbc.alt.fan.DBConnectionTracker;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.jdbc.alt.tac.TacLock;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.HostSpec;
import org.postgresql.util.ServerErrorMessage;

/**
 * GnsConnectTask is a thread task.
 * 1.It will connect to gns
 * 2.Start FanTaskProcessTask
 * 3.Get Db's information
 */
public class GnsConnectTask implements Runnable {
    private static final Log LOGGER = Logger.getLogger(GnsConnectTask.class.getName());

    /**
     * The fanTask not processed.
     */
    private final LinkedBlockingQueue<FanTask> fanTaskQueue = new LinkedBlockingQueue<>();

    private final Properties props;

    private final List<HostSpec> gnsServers;

    private final String altClusterId;

    /**
     * Lock released once the gns connection is initialized or the task closes.
     */
    private final TacLock tacLock = new TacLock();

    /**
     * JDBC driver context
     */
    private final ALTContext context;

    /**
     * Connection between jdbc and gns.
     */
    private volatile GnsConnection conn;

    private volatile GnsConnStatus gnsConnStatus = GnsConnStatus.INIT;

    /**
     * Set when gns reports a TAC timeout; the main loop then exits.
     */
    private volatile boolean isTacTimeout = false;

    public GnsConnectTask(Properties props, ALTContext context) {
        this.props = props;
        this.gnsServers = GnsConnectionPropParser.getGnsHostSpecs(props);
        this.altClusterId = GnsConnectionPropParser.getAltClusterId(props);
        this.context = context;
    }

    @Override
    public void run() {
        LoggerUtil.debug(LOGGER, "Begin gns connect task");

        try {
            // Connect to gns, if failed will directly throw ALTException
            connectToGns();

            // Start fanProcessTask
            startFanProcessTask();

            // Authentication, register dbConn to gns.
            startMainLoop();
        } catch (IOException e) {
            // After the connection is successful, the connection between jdbc and gns is disconnected, close all
            // auxiliary threads.
            LoggerUtil.warn(LOGGER, "The connection between jdbc and gns is disconnected:" + e.getMessage());
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        } catch (SQLException e) {
            LoggerUtil.warn(LOGGER, "Jdbc and gns failed to be authenticated");
        } finally {
            gnsConnStatus = GnsConnStatus.CLOSED;
            unlockConnection();
            close();
            exitFanTask();

            LoggerUtil.debug(LOGGER, "Exit gns connect task");
        }
    }

    private void connectToGns() throws ALTException {
        GnsConnectionFactory gnsConnectionFactory = context.buildGnsConnectionFactory();
        conn = gnsConnectionFactory.openGnsConnection(props, context.getGnsConnectTimeout(altClusterId));
    }

    private void startFanProcessTask() {
        context.startFanProcessTask(fanTaskQueue);
    }

    private void startMainLoop() throws IOException, ALTException, SQLException {
        while (null != conn && gnsConnStatus != GnsConnStatus.TIME_OUT) {
            char msgType = conn.receiveMsgType();
            switch (msgType) {
                // start up res or ssl res
                case 'R':
                    boolean isEnableSSL = conn.receiveStartUpRes();
                    if (isEnableSSL) {
                        conn.convertToSSL();
                    }
                    // Complete SSL and send a startup request to the database based on parameters
                    conn.sendDNStartUpPacket();
                    break;
                case 'P':
                    conn.doAuthentication();
                    break;

                case 'O':
                    dealWithTacCompleteMsg();
                    break;

                // init msg
                case 'I':
                    dealWithInitMsg();
                    // connect status is success end and reset global TAC flag.
                    gnsConnStatus = GnsConnStatus.CONNECTED;
                    unlockConnection();
                    unLockCluster();

                    break;

                // heatbeat res
                case 'H':
                    conn.receiveHeartBeatRes();
                    break;

                case 'F':
                    FanTask fanTask = dealWithFanTask();
                    if (fanTask.getFanEventType() == FanEventType.TAC_TIMEOUT) {
                        isTacTimeout = true;
                        context.getTacTracker().startStopTac(altClusterId);
                        unLockCluster();
                        // exit main loop on TAC timeout
                        return;
                    }
                    break;
                // startup error or one of dn set up error.
                case 'E':
                    ServerErrorMessage serverErrorMessage = conn.receiveErrorMsg();
                    throw new ALTException("jdbc fails to connect gns, errMsg is " + serverErrorMessage);
                case 'D':
                    serverErrorMessage = conn.receiveErrorMsg();
                    throw new IOException("gns refuses to set up a connection with jdbc, errMsg is " + serverErrorMessage);
                default:
                    throw new ALTException("UnKnow MsgType " + msgType);
            }
        }
    }

    /**
     * When connection is connected with jdbc,GNS will send initMsg.<br>
     * The msg is about DB information.<br>
     * 1. Fill DB information to DBConnectionTracker <br>
     * 2. Register connection timout <br>
     *
     * @throws IOException exception when receive initMsg
     */
    private void dealWithInitMsg() throws IOException {
        InitDBConnMsg fanInitMsg = conn.receiveInitMsg();
        fanInitMsg.setAltClusterId(altClusterId);

        // Init dbConn information.
        // Allow empty information.
        initDbConnManager(fanInitMsg);

        // When JDBC connect to GNS is success, register gns connect time out
        context.registerGnsConnectTimeout(altClusterId, fanInitMsg.getReConnectTimeout());
    }

    private FanTask dealWithFanTask() throws IOException {
        FanTask fanTask = conn.receiveFanMsg();
        fanTask.setAltClusterId(altClusterId);
        fillRemoteHost(fanTask);
        LoggerUtil.debug(LOGGER, fanTask.toString());

        try {
            fanTaskQueue.put(fanTask);
        } catch (InterruptedException e) {
            LoggerUtil.warn(LOGGER, "InterruptedException as put FanTask in taskQueue");
        }

        return fanTask;
    }

    private void dealWithTacCompleteMsg() throws IOException, ALTException {
        conn.receiveTacCompleteRes();

        unLockCluster();
        LoggerUtil.debug(LOGGER, "Capture reconnection flag");
    }

    void close() {
        if (null != conn) {
            conn.close();
            conn = null;
        }
    }

    public GnsConnStatus getGnsConnStatus() {
        return gnsConnStatus;
    }

    /**
     * Judge whether GNS is disconnected.<br>
     * The detection mode is implemented in GNSConnection.<br>
     */
    public boolean isDisconnected() {
        GnsConnection gnsConnection = conn;
        return null == gnsConnection || gnsConnection.isDisconnected();
    }

    public boolean isClosed() {
        return gnsConnStatus == GnsConnStatus.CLOSED;
    }


    /**
     * After an exception, the thread needs to be actively cleared.
     * expect thread exit directly.
     */
    private void exitFanTask() {
        FanTask exitFanTask = new FanTask();
        exitFanTask.setAltClusterId(altClusterId);
        exitFanTask.setFanEventType(FanEventType.EXIT);
        try {
            fanTaskQueue.put(exitFanTask);
        } catch (InterruptedException e) {
            LoggerUtil.warn(LOGGER, "Can't send exitFanTask to FanTaskProcessTask");
        }
    }

    public GnsConnection getConn() {
        return conn;
    }

    public Properties getProperty() {
        return props;
    }

    public void setGnsConnStatus(GnsConnStatus gnsConnStatus) {
        this.gnsConnStatus = gnsConnStatus;
    }

    public boolean waitOnLock(long timeMillis) {
        return tacLock.waitOnLock(timeMillis);
    }

    public void lock() {
        tacLock.lock();
    }

    private void unlockConnection() {
        try {
            tacLock.unlock();
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        }
    }

    public boolean hasLock() {
        return tacLock.hasLock();
    }

    public boolean isTacTimeout() {
        return isTacTimeout;
    }


    /**
     * Init db connection information.
     */
    private void initDbConnManager(InitDBConnMsg fanInitMsg) {
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();

        dbConnectionTracker.initDbConnManager(fanInitMsg);
    }

    /**
     * Fill remoteHost to the fan task.<br>
     */
    private void fillRemoteHost(FanTask fanTask) {
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();
        dbConnectionTracker.fillRemoteHost(fanTask);
    }

    private void unLockCluster() throws ALTException {
        GnsLockManager gnsLockManager = context.getGnsLockManager();
        gnsLockManager.unlock(altClusterId);
    }

    @Override
    public String toString() {
        return "GnsConnectTask{" + "altClusterId=" + altClusterId + ", hostSpec='"
                + (null != conn ? conn.getHostSpec() : "") + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsConnectTask)) {
            return false;
        }
        GnsConnectTask that = (GnsConnectTask) o;
        return Objects.equals(props, that.props)
                && Objects.equals(fanTaskQueue, that.fanTaskQueue)
                && Objects.equals(conn, that.conn)
                && Objects.equals(gnsServers, that.gnsServers)
                && Objects.equals(altClusterId, that.altClusterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(props, fanTaskQueue, conn, gnsServers, altClusterId);
    }

}
