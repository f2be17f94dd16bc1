/*
 * Sends two automatic-savepoint frames and a sync frame through a PGStream connected to a loopback
 * ServerSocket, then reads the raw bytes the peer received and compares them. Each frame is a type
 * byte, a four-byte big-endian length that counts itself, and any payload.
 */
package org.postgresql.core.v3.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.SocketFactory;

import org.junit.jupiter.api.Test;
import org.postgresql.core.PGStream;
import org.postgresql.util.HostSpec;

class PacketSenderTest {

    @Test
    void savepointAndSyncFramesReachThePeer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and the backlog of one holds the stream's pending connection
        // until accept runs.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            PGStream stream = new PGStream(SocketFactory.getDefault(),
                    new HostSpec(loopback.getHostAddress(), server.getLocalPort()), 5000);
            try (Socket peer = server.accept()) {
                PacketSender sender = PacketSender.createPacketSender(stream);
                sender.sendAutomaticSavepoint(false);
                sender.sendAutomaticSavepoint(true);
                sender.sendSync();

                // Each savepoint frame is 1 + 4 + 1 = 6 bytes and the sync frame is 1 + 4 = 5, so
                // 17 bytes in all.
                byte[] received = new byte[6 + 6 + 5];
                new DataInputStream(peer.getInputStream()).readFully(received);
                assertArrayEquals(new byte[]{
                    '5', 0, 0, 0, 5, 1,
                    '5', 0, 0, 0, 5, 2,
                    'S', 0, 0, 0, 4}, received);
            } finally {
                // Closed in finally so the client socket is released even when the comparison
                // fails.
                stream.close();
            }
        }
    }
}
