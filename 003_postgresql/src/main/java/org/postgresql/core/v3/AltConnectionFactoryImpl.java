package org.postgresql.core.v3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.PGProperty;
import org.postgresql.core.ConnectionFactory;
import org.postgresql.core.PGStream;
import org.postgresql.core.QueryExecutor;
import org.postgresql.core.TacQueryExecutors;
import org.postgresql.jdbc.alt.AltQueryExecutor;
import org.postgresql.util.HostSpec;
import org.postgresql.util.MD5Digest;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.ServerErrorMessage;

/**
 * The connection factory of the ALT part: opens part executors, and speaks the startup and
 * password exchange that the GNS relays to a database node.
 */
public class AltConnectionFactoryImpl extends ConnectionFactoryImpl {
  private static final int PROTOCOL_3_0 = 3 << 16;
  private static final int AUTH_OK = 0;
  private static final int AUTH_CLEARTEXT = 3;
  private static final int AUTH_MD5 = 5;

  /**
   * Opens a session on the first host that takes it, as user on database; the properties object
   * given stays the executor's live properties.
   */
  public static AltQueryExecutor openConnection(HostSpec[] hostSpecs, String user, String database,
      Properties props) throws SQLException {
    Properties info = new Properties();
    info.putAll(props);
    PGProperty.USER.set(info, user);
    PGProperty.PG_DBNAME.set(info, database);
    QueryExecutor executor = ConnectionFactory.openConnection(hostSpecs, info);
    return TacQueryExecutors.wrap(executor, props);
  }

  /**
   * The node address the session is connected to.
   */
  public static String queryFanInfo(QueryExecutor queryExecutor) throws IOException {
    PGStream stream = TacQueryExecutors.streamOf(queryExecutor);
    if (stream == null || stream.getSocket() == null || stream.getSocket().getInetAddress() == null) {
      throw new IOException("The executor has no connected stream: " + queryExecutor);
    }
    return stream.getSocket().getInetAddress().getHostAddress();
  }

  /**
   * Sends a protocol 3.0 startup message with user and database, which the GNS passes on to the
   * database node.
   */
  public void sendGnsDnStartupPacket(PGStream stream, Properties props) throws IOException {
    byte[][] pairs = {
        bytes("user"), bytes(PGProperty.USER.getOrDefault(props)),
        bytes("database"), bytes(PGProperty.PG_DBNAME.getOrDefault(props))};
    int length = 4 + 4 + 1;
    for (byte[] pair : pairs) {
      length += pair.length + 1;
    }
    stream.sendInteger4(length);
    stream.sendInteger4(PROTOCOL_3_0);
    for (byte[] pair : pairs) {
      stream.send(pair);
      stream.sendChar(0);
    }
    stream.sendChar(0);
    stream.flush();
  }

  /**
   * Answers the authentication requests relayed by the GNS until it reports success; cleartext
   * and md5 passwords are supported, an error message fails with its text.
   */
  public void doAuthenticationWithGns(PGStream stream, Properties props, HostSpec hostSpec)
      throws IOException, SQLException {
    String user = PGProperty.USER.getOrDefault(props);
    String password = PGProperty.PASSWORD.getOrDefault(props);
    while (true) {
      int type = stream.receiveChar();
      int length = stream.receiveInteger4();
      if (type == 'E') {
        throw new PSQLException(new ServerErrorMessage(stream.receiveErrorString(length - 4)));
      }
      if (type != 'R') {
        throw new PSQLException("Unexpected message " + (char) type + " during authentication with "
            + hostSpec, PSQLState.PROTOCOL_VIOLATION);
      }
      int areq = stream.receiveInteger4();
      if (areq == AUTH_OK) {
        return;
      }
      if (password == null) {
        throw new PSQLException("The server requested password-based authentication, but no "
            + "password was provided.", PSQLState.CONNECTION_REJECTED);
      }
      byte[] answer;
      if (areq == AUTH_CLEARTEXT) {
        answer = bytes(password);
      } else if (areq == AUTH_MD5) {
        byte[] salt = stream.receive(4);
        answer = MD5Digest.encode(bytes(user), bytes(password), salt);
      } else {
        throw new PSQLException("Authentication type " + areq + " is not supported with the GNS.",
            PSQLState.CONNECTION_REJECTED);
      }
      stream.sendChar('p');
      stream.sendInteger4(4 + answer.length + 1);
      stream.send(answer);
      stream.sendChar(0);
      stream.flush();
    }
  }

  private static byte[] bytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}
