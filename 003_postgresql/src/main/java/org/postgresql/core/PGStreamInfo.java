package org.postgresql.core;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Describes the peer of a PGStream for log lines and error texts.
 */
public final class PGStreamInfo {
  private PGStreamInfo() {
  }

  /**
   * The remote address as ip:port, or the host spec while the stream has no connected socket.
   */
  public static String connectInfo(PGStream stream) {
    Socket socket = stream.getSocket();
    if (socket != null && socket.getRemoteSocketAddress() instanceof InetSocketAddress) {
      InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
      return address.getAddress().getHostAddress() + ":" + address.getPort();
    }
    return String.valueOf(stream.getHostSpec());
  }
}
