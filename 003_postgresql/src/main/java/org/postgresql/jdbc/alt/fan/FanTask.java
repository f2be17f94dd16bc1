/*
 * Holds one FAN event that is either decoded from a binary payload or filled in field by field
 * through setters, together with routing data that callers attach afterwards (cluster id, GNS
 * connection, remote host). deserialize wraps the bytes in a stream, and setFanFromStream reads
 * the fields in a fixed order: a flag char, an event type byte, a reason char, a master status
 * char, three host slots, port, role and a DN state byte. Decoding adds to the existing
 * remoteHosts list rather than replacing it, so hosts set earlier or from a previous decode stay
 * in it.
 */
package org.postgresql.jdbc.alt.fan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.jdbc.alt.connection.GnsConnection;
import org.postgresql.jdbc.alt.enums.FanDBNodeStatus;
import org.postgresql.jdbc.alt.enums.FanEventType;
import org.postgresql.jdbc.alt.enums.MasterStatus;
import org.postgresql.jdbc.alt.enums.TaskCnType;
import org.postgresql.jdbc.alt.enums.TaskGnsType;
import org.postgresql.jdbc.alt.enums.TaskMasterDnType;
import org.postgresql.jdbc.alt.util.ByteConvertUtil;
import org.postgresql.util.HostSpec;

/**
 * fan task
 *
 */
public class FanTask {
    /**
     * Width passed to stringFrom for each of the three host slots read in setFanFromStream.
     */
    private static final int REMOTE_HOST_LENGTH = 128;
    private TaskGnsType gnsType;
    private TaskCnType cnType;
    private TaskMasterDnType taskMasterDnType;

    private FanEventType fanEventType;
    private char reason;
    private MasterStatus priStatus;
    /**
     * Starts empty; setFanFromStream appends to this list, while setRemoteHosts swaps in a
     * different list.
     */
    private List<String> remoteHosts = new ArrayList<>();
    /**
     * Not read from the payload; it is only filled through setRemoteHost.
     */
    private HostSpec remoteHost;
    private int port;
    private FanDBNodeStatus role;
    /**
     * Raw result of InputStream.read(), so 0 to 255, or -1 if the payload ended before this byte.
     */
    private int dnState;
    private String altClusterId;

    /**
     * Attached through setConn and not part of the decoded payload.
     */
    private GnsConnection gnsConnection;

    public void setConn(GnsConnection gnsConnection) {
        this.gnsConnection = gnsConnection;
    }

    public GnsConnection getGnsConnection() {
        return gnsConnection;
    }

    public TaskGnsType getGnsType() {
        return gnsType;
    }

    public TaskCnType getCnType() {
        return cnType;
    }

    public void setCnType(TaskCnType cnType) {
        this.cnType = cnType;
    }

    public TaskMasterDnType getTaskMasterDnType() {
        return taskMasterDnType;
    }

    public void setTaskMasterDnType(TaskMasterDnType taskMasterDnType) {
        this.taskMasterDnType = taskMasterDnType;
    }

    public FanDBNodeStatus getRole() {
        return role;
    }

    public void setRole(FanDBNodeStatus role) {
        this.role = role;
    }

    public List<String> getRemoteHosts() {
        return remoteHosts;
    }

    public void setRemoteHosts(List<String> remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public HostSpec getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(HostSpec remoteHost) {
        this.remoteHost = remoteHost;
    }

    public FanEventType getFanEventType() {
        return fanEventType;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public void setGnsType(TaskGnsType gnsType) {
        this.gnsType = gnsType;
    }

    public void setFanEventType(FanEventType fanEventType) {
        this.fanEventType = fanEventType;
    }

    public char getReason() {
        return reason;
    }

    public void setReason(char reason) {
        this.reason = reason;
    }

    public int getDnState() {
        return dnState;
    }

    public void setDnState(int dnState) {
        this.dnState = dnState;
    }

    public MasterStatus getPriStatus() {
        return priStatus;
    }

    public void setPriStatus(MasterStatus priStatus) {
        this.priStatus = priStatus;
    }

    public void deserialize(byte[] bytes) throws IOException {
        setFanFromStream(new ByteArrayInputStream(bytes));
    }

    public void setFanFromStream(InputStream bis) throws IOException {
        // Only the char 'F' maps to GNS_CLOSED; any other value, including an unexpected one,
        // gives GNS_NOT_CLOSED.
        this.gnsType = ByteConvertUtil.charFrom(bis) == 'F' ? TaskGnsType.GNS_CLOSED :
            TaskGnsType.GNS_NOT_CLOSED;
        // The event type is taken as a single raw byte through read(), not through charFrom like
        // the neighbouring fields.
        this.fanEventType = FanEventType.of(bis.read());
        this.reason = ByteConvertUtil.charFrom(bis);
        this.priStatus = MasterStatus.of(ByteConvertUtil.charFrom(bis));
        // the payload always carries three fixed-size host slots; empty ones are skipped
        for (int i = 0; i < 3; i++) {
            // An empty slot is dropped, so a payload with one filled slot yields a list of one
            // host, not three.
            String remote = ByteConvertUtil.stringFrom(bis, REMOTE_HOST_LENGTH, true);
            if (!remote.isEmpty()) {
                remoteHosts.add(remote);
            }
        }
        // Port and role are each read as four-byte ints through int4From with the same flag.
        port = ByteConvertUtil.int4From(bis, true);
        role = FanDBNodeStatus.of(ByteConvertUtil.int4From(bis, true));
        dnState = bis.read();
    }

    @Override
    public String toString() {
        // Leaves out reason, dnState, remoteHost, cnType and taskMasterDnType.
        String header = "--------FanEventHeader--------" + System.lineSeparator()
            + "type: " + gnsType + System.lineSeparator()
            + "fanEventType: " + fanEventType + System.lineSeparator()
            + "priStatus:" + priStatus + System.lineSeparator();
        String payload = "--------FanEventPayload--------" + System.lineSeparator()
            + "remoteHosts: " + remoteHosts + System.lineSeparator()
            + "port: " + port + System.lineSeparator()
            + "role: " + role + System.lineSeparator()
            + "altClusterId:" + altClusterId + System.lineSeparator();
        return header + payload;
    }
}
