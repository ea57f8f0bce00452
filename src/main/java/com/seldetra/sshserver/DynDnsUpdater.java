/*
 * Keeps one server's dynamic DNS state: running gates the scheduled fetches, stop cancels the
 * timer, publicIp holds the latest fetched address and sentIp the last one the provider accepted.
 * onFinished compares these two and, when needed, calls sendDnsUpdate, which builds the update
 * URL, sends it with basic authentication and returns the trimmed reply. Every status message goes
 * through broadcast, which sends nothing unless the config asks for notifications.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * State and status broadcasts for the dydns1 type. ServerManager schedules a DynDnsTask; each
 * fetch of the public IP ends in onFinished, which sends the IP to the DNS provider when it
 * changed.
 */
public final class DynDnsUpdater {

	public ServerConfig config;
	public Context context;
	/**
	 * Read by DynDnsTask before each fetch; false makes the scheduled runs do nothing.
	 */
	boolean running = false;
	Timer timer = null;
	String publicIp = "";
	/**
	 * Last IP the provider answered with good or nochg; it starts empty, so the first fetched IP
	 * is always sent.
	 */
	String sentIp = "";

	public DynDnsUpdater(Context context, ServerConfig config) {
		this.context = context;
		this.config = config;
	}

	public final boolean stop() {
		running = false;
		if (timer != null)
			timer.cancel();
		sendUpdate("Stopped Dynamic DNS updates...", "");
		return true;
	}

	/**
	 * Called after every fetch of the public IP.
	 */
	public final synchronized void onFinished() {
		String ip = publicIp;
		// Nothing fetched yet, so there is nothing to compare or send.
		if (ip.equals(""))
			return;
		// With dnsForceUpdate set, the IP is sent on every run even when it matches the last
		// accepted one.
		if (ip.equals(sentIp) && !config.dnsForceUpdate) {
			sendUpdate("Public IP unchanged (" + ip + ")...", "");
			return;
		}
		try {
			String answer = sendDnsUpdate(ip);
			// Only these answers count as accepted; for any other answer sentIp is kept, so the
			// next run sends again.
			if (answer.startsWith("good") || answer.startsWith("nochg")) {
				sentIp = ip;
				sendUpdate("DNS update for " + config.dnsHost + ": " + answer, "");
			} else {
				sendError("DNS update for " + config.dnsHost + " failed: " + answer, "");
			}
		} catch (Exception e) {
			sendError("Error updating DNS: " + e.toString(), "");
		}
	}

	/**
	 * Sends ip for dnsHost to the provider at dnsUpdateUrl (host and path) and returns its answer.
	 */
	private String sendDnsUpdate(String ip) throws Exception {
		String hostAndPath = config.dnsUpdateUrl;
		int slash = hostAndPath.indexOf('/');
		// The setting holds host and path without a scheme: "host/nic/update" splits into host
		// "host" and path "/nic/update", and a value with no slash gets path "/".
		String host = slash < 0 ? hostAndPath : hostAndPath.substring(0, slash);
		String path = slash < 0 ? "/" : hostAndPath.substring(slash);
		// A dnsPort of 0 or less keeps the scheme's default port; hostname and myip are
		// URL-encoded as UTF-8.
		URL url = new URL((config.dnsSecure ? "https://" : "http://") + host + (config.dnsPort > 0 ? ":" + config.dnsPort : "") + path
				+ "?hostname=" + URLEncoder.encode(config.dnsHost, "UTF-8") + "&myip=" + URLEncoder.encode(ip, "UTF-8"));

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Only HTTPS connections get the TLS context whose checks go to the platform defaults.
		if (connection instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new PlatformTrustManager(this) }, new SecureRandom());
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new PlatformHostnameVerifier(this));
		}
		String login = config.sshUsername + ":" + config.sshPassword;
		// The header carries base64 of "user:password" built from sshUsername and sshPassword;
		// NO_WRAP keeps it on one line.
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP));
		try {
			// Status 400 and above reads the error stream, so the provider's error text is still
			// returned; a null stream gives an empty answer.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while (in != null && (n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			return body.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}

	public final void sendUpdate(String message, String connection_ip) {
		broadcast("update", message, connection_ip);
	}

	public final void sendError(String message, String connection_ip) {
		broadcast("error", message, connection_ip);
	}

	private void broadcast(String dataType, String message, String connection_ip) {
		// With dnsNotify off, every update and error message is dropped here.
		if (!config.dnsNotify)
			return;
		// The action is the package_name string resource followed by "update".
		Intent intent = new Intent(context.getResources().getString(R.string.package_name) + "update");
		intent.putExtra("time", new Date().getTime());
		intent.putExtra("from", "ClassThreadDYDNS");
		intent.putExtra("server_uniqueid", config.uniqueId);
		intent.putExtra("server_name", config.name);
		intent.putExtra("server_type", config.type);
		intent.putExtra("connection_ip", connection_ip);
		intent.putExtra("data_type", dataType);
		intent.putExtra("data_message", message);
		context.sendBroadcast(intent);
	}
}
