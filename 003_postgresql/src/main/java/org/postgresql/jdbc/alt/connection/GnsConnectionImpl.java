/*
 * Speaks the GNS wire protocol over a PGStream to one host. connect opens the socket and sends the
 * startup packet. After that, a reader calls receiveMsgType to get each one-byte type, then the
 * matching receive method to consume that message's body. Each receive method must read exactly
 * its message's bytes, or the stream falls out of step. The send methods are synchronized on the
 * instance, so writes from different threads are not interleaved, and receiveMsgType records the
 * arrival time that isDisconnected checks against a 15-second limit.
 */
package org.postgresql.jdbc.alt.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.postgresql.core.PGStream;
import org.postgresql.core.PGStreamInfo;
import org.postgresql.core.v3.AltConnectionFactoryImpl;
import org.postgresql.jdbc.alt.AltDriver;
import org.postgresql.jdbc.alt.AltServerErrorMessage;
import org.postgresql.jdbc.alt.enums.ClusterRole;
import org.postgresql.jdbc.alt.enums.ClusterType;
import org.postgresql.jdbc.alt.enums.JDBCMsgType;
import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.GnsStartupPacket;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.jdbc.alt.util.ByteConvertUtil;
import org.postgresql.jdbc.alt.util.LoggerUtil;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.ssl.MakeSSL;
import org.postgresql.util.HostSpec;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * Implement GnsConnection.
 */
public class GnsConnectionImpl implements GnsConnection {
    private static final Log LOGGER = Logger.getLogger(GnsConnectionImpl.class.getName());
    /**
     * only 4 bytes as message length.
     */
    private static final int LENGTH_BYTE_NUM = 4;

    private static final int GNS_CONNECT_TIMEOUT_NUM = 4;
    /**
     * stream used the 128 bytes in length to store 128 bytes of IP content.<br>
     * len int32 + all instances + ips[3][128] + port int32 + status int32
     */
    private static final int IP_BYTE_NUM = 128;
    /**
     * 4 bytes to store port
     */
    private static final int PORT_BYTE_NUM = 4;
    /**
     * len int32 + all instances + ips[3][128] + port int32 + status int32. <br>
     * stream used the length of 4 bytes to store statu content.
     */
    private static final int STATUS_BYTE_NUM = 4;

    private static final int FILL_BYTE_NUM = 4;

    private static final int CLUSTER_TYPE_BYTE_NUM = 4;

    private static final int CLUSTER_ROLE_BYTE_NUM = 4;

    private static final int ENABLE_SSL_BYTE_NUM = 4;

    private static final int SSL_MODE_BYTE_NUM = 4;

    private static final int JDBC_MSG_BYTE_NUM = 4;

    private static final int IP_NUM = 3;

    private static final long DISCONNECTED_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    private PGStream gnsStream;

    private final String altClusterId;

    private final HostSpec hostSpec;

    private final Properties props;

    /**
     * The last time a packet was received.
     */
    private long lastReceivePacketTime;

    public GnsConnectionImpl(String altClusterId, HostSpec hostSpec, Properties props) {
        this.altClusterId = altClusterId;
        this.hostSpec = hostSpec;
        this.props = props;
        // Starting the clock at construction means a new connection is not reported as
        // disconnected until 15 seconds pass with no message type received.
        this.lastReceivePacketTime = System.currentTimeMillis();
    }

    @Override
    public ServerErrorMessage receiveErrorMsg() throws IOException {
        // The length field counts its own four bytes, so a length of 20 leaves 16 bytes of error
        // text to read.
        int length = gnsStream.receiveInteger4();
        String connectInfo = PGStreamInfo.connectInfo(gnsStream);
        return new AltServerErrorMessage(gnsStream.receiveErrorString(length - LENGTH_BYTE_NUM), connectInfo);
    }

    /**
     * The startup packet is sent as soon as the socket opens, so the first message read afterwards
     * is the server's reply to it.
     */
    @Override
    public void connect(SocketFactory socketFactory, long timeout) throws IOException {
        // build socket
        gnsStream = new PGStream(socketFactory, hostSpec, (int) timeout);
        // send gns startup packet
        sendGnsStartUpPacket();
    }

    @Override
    public boolean receiveStartUpRes() throws IOException {
        // Receive server information, disposable use
        gnsStream.receive(FILL_BYTE_NUM + ENABLE_SSL_BYTE_NUM);

        // Distinguish whether it is SSL or non SSL connection
        int isSupportSSL = gnsStream.receiveInteger4();
        // Eight bytes are skipped before this int is read; any nonzero value tells the caller to
        // convert to SSL before sending the DN startup packet.
        return isSupportSSL != 0;
    }

    @Override
    public void convertToSSL() throws IOException {
        try {
            MakeSSL.convert(gnsStream, props);
        } catch (PSQLException e) {
            LoggerUtil.warn(LOGGER, "Unable to be converted to SSL connection : " + e.getServerErrorMessage());
            // The PSQLException is kept as the cause of an IOException, so callers handle it the
            // same way as a network failure.
            throw new IOException("Unable to be converted to SSL connection : " + e.getMessage(), e);
        }
    }

    @Override
    public void receiveTacCompleteRes() throws IOException {
        // Consumes and discards the fixed eight-byte body; the type byte was already read by
        // receiveMsgType.
        gnsStream.receive(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
    }

    @Override
    public void doAuthentication() throws IOException, SQLException {
        // The length is read only to move the stream forward, because the body that follows is
        // always eight bytes.
        gnsStream.receiveInteger4();
        byte[] receive = gnsStream.receive(ENABLE_SSL_BYTE_NUM + SSL_MODE_BYTE_NUM);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receive);
        int enableSSL = ByteConvertUtil.int4From(byteArrayInputStream, true);
        int sslMode = ByteConvertUtil.int4From(byteArrayInputStream, true);
        // When both values match, the method returns after consuming just these eight bytes, with
        // no authentication exchange.
        if (enableSSL != 0 && sslMode == 1) {
            return;
        }

        AltConnectionFactoryImpl connectionFactoryImpl = new AltConnectionFactoryImpl();
        HostSpec[] urlHostSpecs = AltDriver.GetHostSpecs(props);
        // Authentication uses the first host spec from the driver URL, so the URL must yield at
        // least one.
        connectionFactoryImpl.doAuthenticationWithGns(gnsStream, props, urlHostSpecs[0]);

    }

    @Override
    public boolean isDisconnected() {
        long currentTime = System.currentTimeMillis();
        // Example: if the last message arrived at 1000 ms and the check runs at 16000 ms, the gap
        // is 15000, which meets the limit and reports disconnected.
        return (currentTime - lastReceivePacketTime) >= DISCONNECTED_TIMEOUT;
    }

    @Override
    public FanTask receiveFanMsg() throws IOException {
        // 读取总长度
        int length = gnsStream.receiveInteger4();
        // The FAN body is the length minus the four length bytes, and the task keeps a reference
        // back to this connection.
        byte[] data = gnsStream.receive(length - LENGTH_BYTE_NUM);
        FanTask fanTask = new FanTask();
        fanTask.deserialize(data);
        fanTask.setConn(this);

        return fanTask;
    }

    @Override
    public char receiveMsgType() throws IOException {
        char c = (char) gnsStream.receiveChar();
        // stream received a packet
        lastReceivePacketTime = System.currentTimeMillis();
        return c;
    }

    @Override
    public InitDBConnMsg receiveInitMsg() throws IOException {
        InitDBConnMsg fanInitMsg = new InitDBConnMsg();
        // 读取总长度
        int length = gnsStream.receiveInteger4();
        // 读取超时时间
        int connectionTimeout = receiveInt4();
        // The timeout arrives in seconds and is stored in milliseconds, so 30 becomes 30000.
        fanInitMsg.setReConnectTimeout(TimeUnit.SECONDS.toMillis(connectionTimeout));

        // 遍历读取db信息
        // one instance: ips[3][128] + port + status + cluster type + cluster role = 400 bytes
        int num = (length - LENGTH_BYTE_NUM - GNS_CONNECT_TIMEOUT_NUM)
                / (IP_NUM * IP_BYTE_NUM + PORT_BYTE_NUM + STATUS_BYTE_NUM + CLUSTER_TYPE_BYTE_NUM
                + CLUSTER_ROLE_BYTE_NUM);

        // hostSpecs and hostStatus are filled together, so index i in one list pairs with index i
        // in the other.
        List<HostSpec> hostSpecs = new ArrayList<>();
        List<Integer> hostStatus = new ArrayList<>();
        // Each instance is 3*128 + 4*4 = 400 bytes after the 8 header bytes, so a length of 808
        // gives (808 - 8) / 400 = 2 instances; integer division drops any leftover bytes.
        for (int i = 0; i < num; i++) {
            // IP
            List<String> ips = new ArrayList<>(IP_NUM);
            for (int j = 0; j < IP_NUM; j++) {
                // 去除后缀处理
                ips.add(ByteConvertUtil.removeSuffix(gnsStream.receiveString(IP_BYTE_NUM)));
            }
            // port
            int port = gnsStream.receiveInteger4();
            // status
            int status = receiveInt4();
            for (int j = 0; j < IP_NUM; j++) {
                // Empty IP slots are skipped, so one instance yields zero to three host specs, and
                // all of them share its port and status.
                if (ips.get(j) != null && !ips.get(j).isEmpty()) {
                    hostSpecs.add(new HostSpec(ips.get(j), port));
                    hostStatus.add(status);
                }
            }
            // 获得distr
            fanInitMsg.setDist(ClusterType.of(gnsStream.receiveInteger4()));
            // 获得ClusterRole
            fanInitMsg.setClusterRole(ClusterRole.of(receiveInt4()));
        }

        // Dist and cluster role are overwritten on each pass, so the message keeps the values of
        // the last instance; when num is zero, this method never sets them.
        fanInitMsg.setAltClusterId(getAltClusterId());
        fanInitMsg.setHostSpecs(hostSpecs);
        fanInitMsg.setHostStatuses(hostStatus);
        return fanInitMsg;
    }

    private int receiveInt4() throws IOException {
        return gnsStream.receiveInteger4();
    }

    @Override
    public void receiveHeartBeatRes() throws IOException {
        // This reads the same fixed eight-byte body as the TAC complete reply and discards it.
        gnsStream.receive(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
    }

    // ==================send msg ==========================
    @Override
    public synchronized void sendHeartBeatPacket() throws IOException {
        // MsgType 'C'
        gnsStream.sendChar(67);
        // MsgLen + MsgContent
        gnsStream.sendInteger4(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
        // The declared length, 8, covers the length field itself plus this message-type int.
        gnsStream.sendInteger4(JDBCMsgType.HEARTBEAT.getValue());
        gnsStream.flush();
    }

    @Override
    public synchronized void sendGnsStartUpPacket() throws IOException {
        // MsgType 'A'
        gnsStream.sendChar(65);
        GnsStartupPacket gnsStartupPacket = new GnsStartupPacket(props);
        // Everything after the type byte is whatever GnsStartupPacket.toBytes produces from the
        // properties.
        gnsStream.send(gnsStartupPacket.toBytes());
        gnsStream.flush();
    }

    @Override
    public synchronized void sendDNStartUpPacket() throws IOException {
        AltConnectionFactoryImpl connectionFactoryImpl = new AltConnectionFactoryImpl();
        // The driver's connection factory writes the database startup packet over this GNS stream.
        connectionFactoryImpl.sendGnsDnStartupPacket(gnsStream, props);
    }

    @Override
    public synchronized void sendAckPacket() throws IOException {
        // MsgType 'C'
        gnsStream.sendChar(67);
        // MsgLen + MsgContent
        gnsStream.sendInteger4(LENGTH_BYTE_NUM + JDBC_MSG_BYTE_NUM);
        // This uses the same frame as the heartbeat, and only the message-type value differs.
        gnsStream.sendInteger4(JDBCMsgType.TAC_ACK.getValue());
        gnsStream.flush();
    }

    // ==================send msg end==========================
    @Override
    public void close() {
        if (gnsStream != null) {
            try {
                // The stream reference is kept after closing, so isClosed then depends on the
                // socket's own closed flag.
                gnsStream.close();
            } catch (IOException e) {
                LoggerUtil.warn(LOGGER, "Can't close gnsStream:" + e.getMessage());
            }
        }
    }

    @Override
    public boolean isClosed() {
        // A connection that never connected, or whose stream has no socket, counts as closed.
        if (null == gnsStream) {
            return true;
        }
        if (null == gnsStream.getSocket()) {
            return true;
        }
        return gnsStream.getSocket().isClosed();
    }

    @Override
    public HostSpec getHostSpec() {
        return hostSpec;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public String getAltClusterId() {
        return altClusterId;
    }

    @Override
    public String toString() {
        return "GnsConnectionImpl{" + "altClusterId='" + altClusterId + '\'' + ", hostSpec=" + hostSpec + '}';
    }

}
