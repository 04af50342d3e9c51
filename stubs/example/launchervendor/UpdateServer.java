/*
 * Stand-in for the launcher vendor's update server, which can't be had here: a small HTTP server on loopback that
 * answers the scripts UpdateHelper posts to. version.php answers "New Version" when the version it offers is above
 * the dxTopVersion it is sent, else "Current Version"; upgrade.php serves the package it offers; heuristics.php
 * takes the posted device figures. Point the launcher at it with
 * System.setProperty(UpdateHelper.SERVER_PROPERTY, server.getBaseUrl()).
 */
package example.launchervendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	private final HttpServer server;
	private final String offeredVersion;
	private final byte[] apk;

	/** Starts serving on a free loopback port. */
	public UpdateServer(String offeredVersion, byte[] apk) throws IOException {
		this.offeredVersion = offeredVersion;
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dxtop/";
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		if (path.endsWith("/version.php")) {
			String sent = form.get("dxTopVersion");
			String text = sent == null ? "Error: no version" : compare(offeredVersion, sent) > 0 ? "New Version " + offeredVersion : "Current Version";
			reply = text.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		} else if (path.endsWith("/upgrade.php")) {
			reply = apk;
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		} else if (path.endsWith("/heuristics.php")) {
			reply = "OK".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static Map<String, String> parse(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Compares dotted versions number by number ("1.10" is above "1.9"). */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
