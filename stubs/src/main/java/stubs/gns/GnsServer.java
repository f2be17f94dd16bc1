package stubs.gns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for GNS, the name service of the vendor database cluster that the 003_postgresql driver
 * part connects to (the real one can't be had). Written from the messages that the part's client code
 * reads and writes; listens on 127.0.0.1 only. Per driver connection:
 * <ol>
 * <li>reads the GNS startup ('A', 128 bytes: length, user[32], node name[64], host[16], node id,
 * remote type, ssl), answers 'R' (length, enable ssl 0, support ssl 0);</li>
 * <li>reads the database startup the driver relays (protocol 3.0: user, database), sends 'P' (length,
 * enable ssl 0, ssl mode 0), then asks for the password with a standard authentication request (md5 or
 * cleartext), checks it and answers AuthenticationOk, or an ErrorResponse 'E' for a wrong password;</li>
 * <li>sends the init message 'I': length, reconnect timeout (s), then per node ips[3][128], port,
 * status (1 master, 2 standby, 3 normal, 5 down), cluster type (0 centralized), cluster role (1);</li>
 * <li>answers each heartbeat ('C', length, 186) with 'H' (length, 186), and counts each TAC_ACK
 * ('C', length, 192).</li>
 * </ol>
 * On request it sends every connected driver a FAN event 'F' (length, flag, event, reason, primary
 * status, hosts[3][128], port, role, dn state), e.g. 2 node down, 1 node up, 32 TAC switchover, 16/17/18
 * TAC shut down, 64 TAC timeout, and TAC complete 'O' (length, 192).
 * <p>
 * Usage: GnsServer PORT PASSWORD HOST:PORT:STATUS... ; then commands on standard input, one a line:
 * "fan EVENT HOST:PORT [ROLE]" sends a FAN event, "tac EVENT HOST:PORT" sends a TAC event, waits up to
 * 30 s for the drivers' ack and sends TAC complete, "status HOST:PORT STATUS" changes the status listed
 * in the next init messages, "quit" stops.
 */
public class GnsServer implements Closeable {

	public static final int NODE_UP = 1;
	public static final int NODE_DOWN = 2;
	public static final int TAC_SHUT_DOWN_NODE = 17;
	public static final int TAC_SWITCHOVER = 32;
	public static final int TAC_TIMEOUT = 64;
	public static final int MASTER = 1;
	public static final int STANDBY = 2;
	public static final int DOWN = 5;

	private static final int HEARTBEAT = 186;
	private static final int TAC_ACK = 192;
	private static final int IP_LENGTH = 128;

	/** A cluster node as the init message lists it. */
	public static final class Node {
		final String host;
		final int port;
		volatile int status;

		public Node(String host, int port, int status) {
			this.host = host;
			this.port = port;
			this.status = status;
		}

		/** HOST:PORT:STATUS */
		public static Node parse(String spec) {
			String[] p = spec.split(":");
			return new Node(p[0], Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : MASTER);
		}
	}

	private final ServerSocket serverSocket;
	private final Thread acceptor;
	private final String password;
	private final boolean md5;
	private final List<Node> nodes;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int reconnectTimeoutSeconds = 3;
	private int heartbeats;
	private int acks;
	private int logins;

	/**
	 * Listens on 127.0.0.1:port (0: any free port) and serves in background threads; md5 selects the
	 * md5 password request, else cleartext.
	 */
	public GnsServer(int port, String password, boolean md5, List<Node> nodes) throws IOException {
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.password = password;
		this.md5 = md5;
		this.nodes = new CopyOnWriteArrayList<>(nodes);
		this.acceptor = new Thread(this::accept, "gns-stand-in-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		List<Node> nodes = new ArrayList<>();
		for (String spec : Arrays.copyOfRange(args, 2, args.length)) {
			nodes.add(Node.parse(spec));
		}
		try (GnsServer server = new GnsServer(Integer.parseInt(args[0]), args[1], true, nodes)) {
			System.out.println("GNS stand-in on 127.0.0.1:" + server.getPort());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
				String[] w = line.trim().split("\\s+");
				if (w.length < 3) {
					continue;
				}
				Node n = Node.parse(w[2]);
				if (w[0].equals("fan")) {
					server.sendFan(Integer.parseInt(w[1]), n.host, n.port, w.length > 3 ? Integer.parseInt(w[3]) : MASTER);
				} else if (w[0].equals("tac")) {
					System.out.println(server.tac(Integer.parseInt(w[1]), n.host, n.port, 30000) ? "acknowledged, TAC complete sent" : "no ack");
				} else if (w[0].equals("status")) {
					server.setStatus(n.host, n.port, Integer.parseInt(w[1]));
				}
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The reconnect timeout the init message carries, in seconds. */
	public void setReconnectTimeoutSeconds(int seconds) {
		reconnectTimeoutSeconds = seconds;
	}

	/** Changes the status that the next init messages list for the node (adds the node if new). */
	public void setStatus(String host, int port, int status) {
		for (Node node : nodes) {
			if (node.host.equals(host) && node.port == port) {
				node.status = status;
				return;
			}
		}
		nodes.add(new Node(host, port, status));
	}

	/** Sends a FAN event about the node to every driver connection that got its init message. */
	public void sendFan(int event, String host, int port, int role) throws IOException {
		for (Session session : sessions) {
			session.sendFan(event, host, port, role);
		}
	}

	/** Sends a TAC event, waits for an ack from every connection and then sends TAC complete. */
	public boolean tac(int event, String host, int port, long timeoutMillis) throws IOException, InterruptedException {
		int expected = acks() + sessions.size();
		sendFan(event, host, port, MASTER);
		if (!awaitAcks(expected, timeoutMillis)) {
			return false;
		}
		sendTacComplete();
		return true;
	}

	/** Waits until the count of TAC_ACKs received reaches count. */
	public synchronized boolean awaitAcks(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (acks < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	public void sendTacComplete() throws IOException {
		for (Session session : sessions) {
			session.sendTacComplete();
		}
	}

	public synchronized int acks() {
		return acks;
	}

	public synchronized int heartbeats() {
		return heartbeats;
	}

	/** Driver connections that passed the password check (counted over the server's life). */
	public synchronized int logins() {
		return logins;
	}

	/** Waits until the server has answered count heartbeats in total. */
	public synchronized boolean awaitHeartbeats(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (heartbeats < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return heartbeats >= count;
	}

	/** Waits until count logins have passed the password check. */
	public synchronized boolean awaitLogins(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (logins < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return logins >= count;
	}

	/** Stops listening and drops every driver connection: the GNS goes away. */
	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Session session : sessions) {
			session.socket.close();
		}
		try {
			// the port is free once the accepting thread has left accept()
			acceptor.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void count(int type) {
		if (type == HEARTBEAT) {
			heartbeats++;
		} else if (type == TAC_ACK) {
			acks++;
		} else {
			logins++;
		}
		notifyAll();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "gns-stand-in-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Session session = new Session(socket)) {
			session.run();
		} catch (IOException e) {
			// driver went away
		}
	}

	private final class Session implements Closeable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void run() throws IOException {
			// GNS startup: 'A', length 128 (itself included), user, node name, host, 3 int4
			if (in.readByte() != 'A') {
				throw new IOException("not a GNS startup");
			}
			in.readFully(new byte[in.readInt() - 4]);
			synchronized (this) {
				out.writeByte('R');
				out.writeInt(12);
				out.writeInt(0);
				out.writeInt(0);
				out.flush();
			}
			// relayed database startup: length, protocol, name/value pairs
			byte[] startup = new byte[in.readInt() - 4];
			in.readFully(startup);
			String user = startupValue(startup, "user");
			if (!checkPassword(user)) {
				return;
			}
			count(0);
			sendInit();
			sessions.add(this);
			while (true) {
				int type = in.readByte();
				byte[] body = new byte[in.readInt() - 4];
				in.readFully(body);
				int code = body.length >= 4 ? ((body[0] & 0xFF) << 24 | (body[1] & 0xFF) << 16 | (body[2] & 0xFF) << 8 | (body[3] & 0xFF)) : 0;
				if (type == 'C' && code == HEARTBEAT) {
					synchronized (this) {
						out.writeByte('H');
						out.writeInt(8);
						out.writeInt(HEARTBEAT);
						out.flush();
					}
				}
				if (type == 'C' && (code == HEARTBEAT || code == TAC_ACK)) {
					count(code);
				}
			}
		}

		private boolean checkPassword(String user) throws IOException {
			byte[] salt = new byte[4];
			new SecureRandom().nextBytes(salt);
			synchronized (this) {
				out.writeByte('P');
				out.writeInt(12);
				out.writeInt(0);
				out.writeInt(0);
				out.writeByte('R');
				out.writeInt(md5 ? 12 : 8);
				out.writeInt(md5 ? 5 : 3);
				if (md5) {
					out.write(salt);
				}
				out.flush();
			}
			if (in.readByte() != 'p') {
				throw new IOException("no password message");
			}
			byte[] answer = new byte[in.readInt() - 4];
			in.readFully(answer);
			String given = new String(answer, 0, answer.length - 1, StandardCharsets.UTF_8);
			String expected = md5 ? "md5" + md5Hex(md5Hex(password + user).getBytes(StandardCharsets.UTF_8), salt) : password;
			synchronized (this) {
				if (!given.equals(expected)) {
					byte[] fields = ("SFATAL\0C28P01\0Mpassword authentication failed for user \"" + user + "\"\0\0").getBytes(StandardCharsets.UTF_8);
					out.writeByte('E');
					out.writeInt(4 + fields.length);
					out.write(fields);
					out.flush();
					return false;
				}
				out.writeByte('R');
				out.writeInt(8);
				out.writeInt(0);
				out.flush();
			}
			return true;
		}

		synchronized void sendInit() throws IOException {
			out.writeByte('I');
			out.writeInt(8 + nodes.size() * (3 * IP_LENGTH + 16));
			out.writeInt(reconnectTimeoutSeconds);
			for (Node node : nodes) {
				out.write(field(node.host, IP_LENGTH));
				out.write(new byte[2 * IP_LENGTH]);
				out.writeInt(node.port);
				out.writeInt(node.status);
				out.writeInt(0);
				out.writeInt(1);
			}
			out.flush();
		}

		synchronized void sendFan(int event, String host, int port, int role) throws IOException {
			out.writeByte('F');
			out.writeInt(4 + 4 + 3 * IP_LENGTH + 8 + 1);
			out.writeByte('N');
			out.writeByte(event);
			out.writeByte('0');
			out.writeByte(1);
			out.write(field(host, IP_LENGTH));
			out.write(new byte[2 * IP_LENGTH]);
			out.writeInt(port);
			out.writeInt(role);
			out.writeByte(0);
			out.flush();
		}

		synchronized void sendTacComplete() throws IOException {
			out.writeByte('O');
			out.writeInt(8);
			out.writeInt(TAC_ACK);
			out.flush();
		}

		@Override
		public void close() throws IOException {
			sessions.remove(this);
			socket.close();
		}
	}

	private static String startupValue(byte[] startup, String key) {
		String[] parts = new String(startup, 4, startup.length - 4, StandardCharsets.UTF_8).split("\0");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			if (parts[i].equals(key)) {
				return parts[i + 1];
			}
		}
		return "";
	}

	private static byte[] field(String value, int length) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
	}

	private static String md5Hex(String value) {
		return md5Hex(value.getBytes(StandardCharsets.UTF_8), new byte[0]);
	}

	private static String md5Hex(byte[] value, byte[] salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value);
			digest.update(salt);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
