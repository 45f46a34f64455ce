/*
 * Stand-in for the company's OA web server, which can't be had here: a small working replacement
 * of its sign-in (/login.php), upload (/upload.php, /uploadInfo.php) and file (GET) parts.
 * Run alone: java stubs/OAServer.java <port> <folder>; <folder>/accounts holds "user passwd database"
 * lines, uploads are stored in <folder> and their info appended to <folder>/videos.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAServer {
	static final Set<String> runIds = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/** Starts the server on 127.0.0.1:port (0 for a free one) serving folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} catch (Exception e) {
				e.printStackTrace();
				answer(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (exchange.getRequestMethod().equals("GET")) {
			File file = new File(folder, path);
			if (!file.isFile()) {
				answer(exchange, 404, "not found");
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
			return;
		}
		Map<String, String> fields = new HashMap<>();
		if (path.equals("/login.php")) {
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "GB2312"));
			}
			String account = fields.get("user") + " " + fields.get("passwd") + " " + fields.get("database");
			if (!Files.readAllLines(new File(folder, "accounts").toPath()).contains(account)) {
				answer(exchange, 200, "<html><body>\u7528\u6237\u540d\u5bc6\u7801\u9519\u8bef</body></html>");
				return;
			}
			String runId = UUID.randomUUID().toString();
			runIds.add(runId);
			exchange.getResponseHeaders().add("Set-Cookie", "run_id=" + runId + "; Path=/");
			answer(exchange, 200, "<html><body>\u5b8c\u6210</body></html>");
			return;
		}
		// multipart/form-data: the fields, and at most one file
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String fileName = null;
		byte[] data = null;
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int start = part.indexOf("\r\n\r\n");
			if (start < 0) {
				continue;
			}
			String headers = part.substring(0, start);
			byte[] value = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			int name = headers.indexOf("name=\"") + 6;
			int file = headers.indexOf("filename=\"") + 10;
			if (file >= 10) {
				fileName = new File(headers.substring(file, headers.indexOf('"', file))).getName();
				data = value;
			} else {
				fields.put(headers.substring(name, headers.indexOf('"', name)), new String(value, StandardCharsets.UTF_8));
			}
		}
		if (!runIds.contains(fields.get("runid"))) {
			answer(exchange, 403, "forbidden");
			return;
		}
		if (data != null) {
			Files.write(new File(folder, fileName).toPath(), data);
		}
		if (path.equals("/upload.php")) {
			answer(exchange, 200, "/" + fileName);
			return;
		}
		String record = String.join("\t", fields.get("uid"), fields.get("database"), fields.get("c2"),
				fields.get("c3"), fields.get("c11"), fields.get("dbPath")) + "\n";
		Files.write(new File(folder, "videos").toPath(), record.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		answer(exchange, 200, "OK");
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("GBK");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
