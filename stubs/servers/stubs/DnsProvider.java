// Stand-in for a dynamic DNS provider, which can't be had here: one account, a table of its host
// names and their IPs, and the update call GET <path>?hostname=..&myip=.. with HTTP Basic login.
// Answers: good <ip> (changed), nochg <ip> (unchanged), badauth (wrong login), nohost (unknown
// host). Plain HTTP, or TLS with the keystore stubs/dnsprovider.p12 (password changeit), which a
// run trusts through javax.net.ssl.trustStore.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DnsProvider {

	final HttpServer server;
	final String login;
	final Map<String, String> hosts = new HashMap<String, String>();

	public DnsProvider(boolean tls, String user, String password, String... hostNames) throws Exception {
		login = user + ":" + password;
		for (String host : hostNames)
			hosts.put(host, "");
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (tls) {
			char[] secret = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new FileInputStream("stubs/dnsprovider.p12"), secret);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, secret);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public synchronized String ipOf(String host) {
		return hosts.get(host);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String host = query.get("hostname"), ip = query.get("myip");
		String answer;
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(login.getBytes("UTF-8"))))
			answer = "badauth";
		else if (host == null || !hosts.containsKey(host))
			answer = "nohost";
		else if (ip.equals(hosts.get(host)))
			answer = "nochg " + ip;
		else {
			hosts.put(host, ip);
			answer = "good " + ip;
		}
		VendorEndpoint.send(exchange, 200, answer);
	}

	public void stop() {
		server.stop(0);
	}
}
