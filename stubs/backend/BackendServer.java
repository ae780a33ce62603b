/*
 * Stand-in for the transport company's server (the backend), which can't be had here. JDK only;
 * its state is files under a data folder, one folder per session id S:
 *   GetNewOrderCount?sessionId=S       answers the number of lines in S/orders; -2 without folder S
 *   SendPosition?sessionId=S&...       appends the query to S/positions
 *   RegisterCMId?sessionID=S&cmId=X    writes X to S/cmid
 *   POST ?sessionId=S&orderId=O&fileName=F&...   stores the body as S/uploads/O/F
 * A request for a session that has no folder is refused with 403.
 * Run alone: java -cp target/classes backend.BackendServer PORT DATA_FOLDER
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {
	private final HttpServer server;
	private final File dataFolder;

	public BackendServer(int port, File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String rawQuery = String.valueOf(exchange.getRequestURI().getRawQuery());
		Map<String, String> query = parse(rawQuery);
		File session = new File(dataFolder, String.valueOf(query.getOrDefault("sessionId", query.get("sessionID"))));
		int status = 200;
		String answer = "OK";

		if ("GetNewOrderCount".equals(name)) {
			File orders = new File(session, "orders");
			answer = !session.isDirectory() ? "-2"
					: String.valueOf(orders.exists() ? Files.readAllLines(orders.toPath()).size() : 0);
		} else if (!session.isDirectory()) {
			status = 403;
			answer = "Unknown session";
		} else if ("POST".equals(exchange.getRequestMethod())) {
			File folder = new File(session, "uploads/" + query.get("orderId"));
			folder.mkdirs();
			Files.copy(exchange.getRequestBody(), new File(folder, new File(query.get("fileName")).getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} else if ("SendPosition".equals(name)) {
			Files.write(new File(session, "positions").toPath(), (rawQuery + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else if ("RegisterCMId".equals(name)) {
			Files.write(new File(session, "cmid").toPath(), query.get("cmId").getBytes(StandardCharsets.UTF_8));
		} else {
			status = 404;
			answer = "Unknown call " + name;
		}

		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort() + "/, data in " + args[1]);
	}
}
