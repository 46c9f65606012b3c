/*
 * Stand-in for the app's feed server, which is not reachable here. It serves the catalogue kept in
 * catalogue.json beside this file at api/v2/videos, the image files that catalogue names, keeps
 * what is posted to api/v2/videos/log, api/v2/receipt and Home/sendForgotPasswordMail.
 * "{SERVER}" in the catalogue becomes this server's own address. Run it alone with its main().
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeedServer {

	public static final int PORT = 8765;

	/** What was posted, as "path body", in arrival order. */
	public static final List<String> KEPT = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	private static final Path DATA = Paths.get(System.getProperty("feed.data", "stubs/server"));

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", FeedServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && path.equals("api/v2/videos")) {
			String catalogue = new String(Files.readAllBytes(DATA.resolve("catalogue.json")), StandardCharsets.UTF_8);
			reply(exchange, 200, "application/json", catalogue.replace("{SERVER}", "http://localhost:" + PORT + "/").getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.matches("images/[a-z0-9-]+\\.png") && Files.exists(DATA.resolve(path))) {
			reply(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve(path)));
		} else if (method.equals("POST") && (path.equals("api/v2/videos/log") || path.equals("api/v2/receipt") || path.equals("Home/sendForgotPasswordMail"))) {
			String body = read(exchange.getRequestBody());
			KEPT.add(path + " " + body);
			// A receipt is only kept: nothing is bought here.
			reply(exchange, 200, "application/json", ("{\"kept\":" + body + "}").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Feed server on http://localhost:" + PORT + "/");
	}
}
