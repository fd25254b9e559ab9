/*
 * Stand-in for the drill server at DataInOut._url, which cannot be had here. A JDK HttpServer on a
 * free loopback port, reached through the standard proxy settings, so the app keeps its own address.
 * It answers drill.cgi from the XML files in its folder: "?category=C" sends C.xml and
 * "?category=C&did=N" sends CN.xml. Any other path sends the file of that path (the images the
 * drills name), and 404 when there is none.
 */
package drillserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class DrillServer {
	private final File root;
	private final HttpServer server;

	/** Starts serving root and points the JVM's HTTP proxy at it. */
	public DrillServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		File file = new File(root, uri.getPath());
		if (uri.getPath().endsWith("/drill.cgi")) {
			Map<String, String> query = new HashMap<>();
			for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			file = new File(root, query.get("category") + query.getOrDefault("did", "") + ".xml");
		}
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
