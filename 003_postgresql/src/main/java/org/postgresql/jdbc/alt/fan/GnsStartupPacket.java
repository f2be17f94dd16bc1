/*
 * Builds the fixed-layout startup message sent on a GNS connection from the JDBC Properties. The
 * constructor reads the user, database name, host, node id, remote type and SSL flag, falling back
 * to defaults when a key is absent. Setters can override any field before toBytes serializes it.
 * serialize writes a length header, then three fixed-width strings, then three four-byte ints,
 * always in that order.
 */
package org.postgresql.jdbc.alt.fan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import org.postgresql.PGProperty;
import org.postgresql.jdbc.alt.enums.StartupParam;
import org.postgresql.jdbc.alt.util.ByteConvertUtil;

/**
 * GNS startup packet.
 */
public class GnsStartupPacket {
    /**
     * Length written as the header, matching the field widths: 4 + 32 + 64 + 16 + 4 + 4 + 4 = 128
     * bytes.
     */
    private static final int GNS_START_UP_PACKET_LENGTH = 128;
    private static final int SP_USER_LENGTH = 32;
    private static final int SP_NODE_NAME_LENGTH = 64;
    private static final int SP_HOST_LENGTH = 16;
    /**
     * User specified by the request.
     */
    String spUser;
    /**
     * Node name, db name.
     */
    String spNodeName;
    /**
     * Host name specified by the request.
     */
    String spHost;
    /**
     * Defaults to 0 when NODE_ID is absent; a non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    int nodeId;
    /**
     * Defaults to 6 when SP_REMOTE_TYPE is absent; parsed like nodeId, so a non-numeric value
     * throws.
     */
    int spRemoteType;
    /**
     * 1 when SSL is enabled in the properties, otherwise 0.
     */
    int spIsPostMaster;

    /**
     * gns startup packet constructor by properties.
     *
     * @param prop JDBC configuration
     */
    public GnsStartupPacket(Properties prop) {
        this.spUser = initParam(prop, PGProperty.USER.getName(), "");
        this.spNodeName = initParam(prop, PGProperty.PG_DBNAME.getName(), "");
        this.spHost = initParam(prop, StartupParam.SP_HOST.getKey(), "");
        this.nodeId = Integer.parseInt(
            initParam(prop, StartupParam.NODE_ID.getKey(), "0"));
        this.spRemoteType = Integer.parseInt(
            initParam(prop, StartupParam.SP_REMOTE_TYPE.getKey(), "6"));
        this.spIsPostMaster = initSSL(prop) ? 1 : 0;
    }

    public String getSpUser() {
        return spUser;
    }

    public void setSpUser(String spUser) {
        this.spUser = spUser;
    }

    public String getSpNodeName() {
        return spNodeName;
    }

    public void setSpNodeName(String spNodeName) {
        this.spNodeName = spNodeName;
    }

    public String getSpHost() {
        return spHost;
    }

    public void setSpHost(String spHost) {
        this.spHost = spHost;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getSpRemoteType() {
        return spRemoteType;
    }

    public void setSpRemoteType(int spRemoteType) {
        this.spRemoteType = spRemoteType;
    }

    public int getSpIsPostMaster() {
        return spIsPostMaster;
    }

    public void setSpIsPostMaster(int spIsPostMaster) {
        this.spIsPostMaster = spIsPostMaster;
    }

    private String initParam(Properties prop, String key, String defaultValue) {
        // containsKey only checks the Properties' own entries, so a key present only in its
        // chained defaults still falls back to defaultValue.
        return prop.containsKey(key) ? prop.getProperty(key) : defaultValue;
    }

    private Boolean initSSL(Properties prop) {
        // True only when the SSL key is set explicitly and PGProperty.SSL parses it as true;
        // without the key, 0 is sent.
        return prop.containsKey(PGProperty.SSL.getName())
            && PGProperty.SSL.getBoolean(prop);
    }

    /**
     * serialize the startup packet.
     * @return byte[] The serialized byte array of this startup message.
     * @throws IOException thrown if the stream can't be written
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serialize(bos);
        return bos.toByteArray();
    }

    /**
     * Common serialize entry.
     *
     * @param bos   ByteArrayOutputStream The stream
     * @throws IOException thrown if the stream can't be written
     */
    private void serialize(final ByteArrayOutputStream bos) throws IOException {
        // The header always carries the constant 128, whatever the field contents are.
        bos.write(ByteConvertUtil.int4(GNS_START_UP_PACKET_LENGTH, true));
        // Each string is passed with its slot width, SP_USER_LENGTH, SP_NODE_NAME_LENGTH or
        // SP_HOST_LENGTH, so the offsets of the following fields depend on these widths.
        bos.write(ByteConvertUtil.str(spUser, SP_USER_LENGTH));
        bos.write(ByteConvertUtil.str(spNodeName, SP_NODE_NAME_LENGTH));
        bos.write(ByteConvertUtil.str(spHost, SP_HOST_LENGTH));
        // The three ints follow the strings in this order; the receiver reads them by position.
        bos.write(ByteConvertUtil.int4(nodeId, true));
        bos.write(ByteConvertUtil.int4(spRemoteType, true));
        bos.write(ByteConvertUtil.int4(spIsPostMaster, true));
    }

    @Override
    public String toString() {
        return "GnsStartUpPacket{"
            + "spUser='" + spUser + '\''
            + ", spNodeName='" + spNodeName + '\''
            + ", spHost='" + spHost + '\''
            + ", nodeId=" + nodeId
            + ", spRemoteType=" + spRemoteType
            + ", spIsPostMaster=" + spIsPostMaster
            + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsStartupPacket)) {
            return false;
        }
        GnsStartupPacket that = (GnsStartupPacket) o;
        // All six serialized fields take part, matching the fields hashed in hashCode.
        return nodeId == that.nodeId
            && spRemoteType == that.spRemoteType
            && spIsPostMaster == that.spIsPostMaster
            && Objects.equals(spUser, that.spUser)
            && Objects.equals(spNodeName, that.spNodeName)
            && Objects.equals(spHost, that.spHost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(spUser, spNodeName, spHost, nodeId, spRemoteType, spIsPostMaster);
    }
}
