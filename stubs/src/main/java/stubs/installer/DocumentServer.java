package stubs.installer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for the document server whose web services the installer plug-ins call (see
 * com.belrorel.installer.export.WebserviceClient). Serves, under any context path, on 127.0.0.1:
 * <ul>
 * <li>/ws/license: always "false": the license never enables the feature;</li>
 * <li>/ws/credentials: 200 for a known api key (header X-API-KEY), else 401;</li>
 * <li>/ws/folder?path=P: for a known key, "id=..." and "path=..." of the folder, 404 if unknown.</li>
 * </ul>
 * The data folder holds "apikeys" (one key a line) and "folders" (lines "ID PATH").
 * Usage: DocumentServer PORT DATA_FOLDER
 */
public class DocumentServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("document server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, data);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Path data) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/ws/license")) {
			answer(exchange, 200, "false");
			return;
		}
		String key = exchange.getRequestHeaders().getFirst("X-API-KEY");
		if (key == null || !Files.readAllLines(data.resolve("apikeys")).contains(key)) {
			answer(exchange, 401, "Invalid api key");
		} else if (path.endsWith("/ws/credentials")) {
			answer(exchange, 200, "ok");
		} else if (path.endsWith("/ws/folder")) {
			String query = exchange.getRequestURI().getRawQuery();
			String wanted = URLDecoder.decode(query == null ? "" : query.replaceFirst("^path=", ""), StandardCharsets.UTF_8);
			List<String> folders = Files.readAllLines(data.resolve("folders"));
			for (String line : folders)
				if (line.contains(" ") && line.substring(line.indexOf(' ') + 1).equals(wanted)) {
					answer(exchange, 200, "id=" + line.substring(0, line.indexOf(' ')) + "\npath=" + wanted + "\n");
					return;
				}
			answer(exchange, 404, "Folder not found: " + wanted);
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
