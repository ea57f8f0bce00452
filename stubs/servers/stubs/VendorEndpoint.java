// Stand-in for the app vendor's endpoint, which can't be had here: it answers PublicIpFetcher's
// post to .../<app>/data_locations.html with the address of its IP lookup, and that lookup with
// the caller's own address, both in the vendor's reply form (fields split by @####@, ending in the
// marker). An app it doesn't know gets err_unknown_app. It listens on 127.0.0.1; a run points the
// vendor's host name there with -Djdk.net.hosts.file (see stubs/hosts).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class VendorEndpoint {

	static final String MARKER = "!()()()()!";

	final HttpServer server;
	final String app;
	/** The path the data_locations reply names as the IP lookup. */
	public String lookupPath = "/ext_api/android/ip_lookup.html";

	public VendorEndpoint(int port, String app) throws IOException {
		this.app = app;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ext_api/android/", this::handle);
		server.start();
	}

	void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String reply;
		if (path.equals("/ext_api/android/ip_lookup.html"))
			reply = exchange.getRemoteAddress().getAddress().getHostAddress() + "@####@" + MARKER;
		else if (path.equals("/ext_api/android/" + app + "/data_locations.html"))
			reply = "http://" + host + lookupPath + "@####@" + MARKER;
		else if (path.endsWith("/data_locations.html"))
			reply = "err_unknown_app" + MARKER;
		else {
			send(exchange, 404, "Not found");
			return;
		}
		send(exchange, 200, reply);
	}

	static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
