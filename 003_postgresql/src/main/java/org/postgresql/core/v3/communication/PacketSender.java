/*
 * Writes two frontend messages to a PGStream: a savepoint message whose body is a single command
 * byte, and a sync message with no body that also flushes the stream. The stream can be swapped
 * with setStream, but the connection description used in trace logs is captured once from the
 * constructor's stream and keeps that value afterwards.
 */
package org.postgresql.core.v3.communication;

import java.io.IOException;

import org.postgresql.core.PGStream;
import org.postgresql.core.PGStreamInfo;
import org.postgresql.core.v3.communication.enums.PacketType;
import org.postgresql.core.v3.communication.enums.SavepointCommand;
import org.postgresql.log.Log;
import org.postgresql.log.Logger;

public class PacketSender {
    private static final Log LOGGER = Logger.getLogger(PacketSender.class.getName());
    private PGStream stream;
    private final String socketAddress;

    public PacketSender(PGStream stream) {
        this.stream = stream;
        this.socketAddress = PGStreamInfo.connectInfo(stream);
    }

    public static PacketSender createPacketSender(PGStream stream) {
        return new PacketSender(stream);
    }

    public void setStream(PGStream stream) {
        this.stream = stream;
    }

    public void sendAutomaticSavepoint(boolean rollback) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("[%s] FE=> Savepoint(rollback=%s).", socketAddress, rollback));
        }
        stream.sendChar(PacketType.SAVEPOINT.getType());
        // The length counts its own four bytes plus the one command byte, not the type character,
        // hence 5.
        stream.sendInteger4(5);
        // Writes code 2 to roll back to the savepoint and code 1 to create one; nothing is flushed
        // here, so the bytes stay buffered until a later flush such as the one in sendSync.
        stream.sendChar(rollback ? SavepointCommand.ROLLBACK_TO_SAVEPOINT.getCommand() : SavepointCommand.CREATE_SAVEPOINT.getCommand());
    }

    public void sendSync() throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("[%s] FE=> Sync.", socketAddress));
        }
        stream.sendChar(PacketType.SYNC.getType());
        // A body-less message, so the length covers only the four-byte length field itself.
        stream.sendInteger4(4);
        // Flushing here pushes this message and anything buffered earlier, such as a savepoint
        // message, to the server.
        stream.flush();
    }

    @Override
    public String toString() {
        return "PacketSender{" +
                "stream=" + stream +
                ", socketAddress='" + socketAddress + '\'' +
                '}';
    }
}
