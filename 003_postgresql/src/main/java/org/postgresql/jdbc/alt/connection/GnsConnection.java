package org.postgresql.jdbc.alt.connection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.SocketFactory;

import org.postgresql.jdbc.alt.fan.FanTask;
import org.postgresql.jdbc.alt.fan.InitDBConnMsg;
import org.postgresql.util.HostSpec;
import org.postgresql.util.ServerErrorMessage;

/**
 * GNSConnection is used to maintain the GNS stream. <br>
 * <p>
 * 1.It can connect to a GNS address. <br>
 * 2.It can authenticate a DB connection through the GNS. <br>
 * 3.It can be responsible for sending some messages to GNS. <br>
 * 4.It can receive some messages from GNS.
 */
public interface GnsConnection {
    //==================================== receive msg self define ====================//
    ServerErrorMessage receiveErrorMsg() throws IOException;

    FanTask receiveFanMsg() throws IOException;

    char receiveMsgType() throws IOException;

    /**
     * When jdbc driver connect gns is successful, gns will send a initMsg to jdbc driver.<br>
     * The initMsg is included gns time out and db information.<br>
     *
     * @return InitFanMsg
     * @throws IOException when connection has network package exp, will throw a IOExp
     */
    InitDBConnMsg receiveInitMsg() throws IOException;

    void receiveHeartBeatRes() throws IOException;

    // ===================send packet self define==========================
    void sendHeartBeatPacket() throws IOException;

    void sendGnsStartUpPacket() throws IOException;

    void sendDNStartUpPacket() throws IOException;

    /**
     * ACK.
     */
    void sendAckPacket() throws IOException;

    void close();

    /**
     * Get GNS connection is closed.
     *
     * @return if the connection is closed, returns true else false
     */
    boolean isClosed();

    String getAltClusterId();

    HostSpec getHostSpec();

    Properties getProperties();

    void connect(SocketFactory socketFactory, long timeout) throws IOException;

    boolean receiveStartUpRes() throws IOException;

    void convertToSSL() throws IOException;

    /**
     * Accept TAC complete message.
     */
    void receiveTacCompleteRes() throws IOException;

    void doAuthentication() throws IOException, SQLException;

    /**
     * Judge whether GNS is disconnected.<br>
     */
    boolean isDisconnected();
}
