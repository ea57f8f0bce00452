package com.seldetra.sshserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import java.io.*;
import java.net.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TelnetTest {
	Application app = RuntimeEnvironment.getApplication();
	List<Intent> got = new ArrayList<>();
	List<ServerManager> mgrs = new ArrayList<>();

	@Before public void setUp() {
		app.registerReceiver(new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got.add(i); } },
				new IntentFilter("com.seldetra.sshserverupdate"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After public void tearDown() { for (ServerManager m : mgrs) m.stop(); }

	ServerManager start(boolean notify, boolean quiet, String ip, boolean respawn, String shell,
			boolean ssl, boolean builtin, String ks, int type, String pw) throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		ArrayList ips = new ArrayList(), users = new ArrayList();
		if (ip != null) ips.add(new AllowedIpEntry(ip));
		users.add(new UserAccount("bob", "secret"));
		ServerManager m = new ServerManager(app, new ServerConfig("id7", "Tel", "telnet1", false, "", s.getLocalPort(),
				notify, quiet, ip != null, false, ips, users, new ArrayList(), false, respawn, ssl, builtin, ks, type, pw, pw,
				false, true, shell, "-i", true));
		assertTrue(m.start());
		mgrs.add(m);
		return m;
	}

	ServerManager start(boolean notify, boolean quiet, String ip, boolean respawn) throws Exception {
		return start(notify, quiet, ip, respawn, "/bin/sh", false, true, "", 0, "");
	}

	Socket connect(ServerManager m) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try {
				Socket s;
				if (m.config.useSsl) {
					SSLContext x = SSLContext.getInstance("TLS");
					x.init(null, new TrustManager[] { new X509TrustManager() {
						public void checkClientTrusted(X509Certificate[] c, String a) {}
						public void checkServerTrusted(X509Certificate[] c, String a) {}
						public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
					} }, null);
					s = x.getSocketFactory().createSocket("127.0.0.1", m.config.port);
				} else s = new Socket("127.0.0.1", m.config.port);
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	static String until(Socket s, String want) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while (!b.toString().contains(want) && (c = s.getInputStream().read()) >= 0) b.append((char) c);
		return b.toString();
	}

	static void send(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes("ISO-8859-1"));
		s.getOutputStream().flush();
	}

	static Socket login(Socket s, String pw) throws IOException {
		until(s, "login: ");
		send(s, "bob\r\n");
		until(s, "Password: ");
		send(s, pw + "\r\0");
		return s;
	}

	static String run(Socket s) throws IOException {
		send(s, "echo hi-\u00ff\u00fd\u0001\u00ff\u00fb\u001f\u00ff\u00fa\u001f\u0000\u0050\u0000\u0018\u00ff\u00f0$((6*7))\r\n");
		return until(s, "hi-42\r\n");
	}

	Intent await(String msg) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : got)
				if (i.getStringExtra("data_message").contains(msg)) return i;
		}
		throw new AssertionError("no broadcast " + msg + " in " + msgs());
	}

	List<String> msgs() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> l = new ArrayList<>();
		for (Intent i : got) l.add(i.getStringExtra("data_type") + ":" + i.getStringExtra("data_message"));
		return l;
	}

	@Test public void loginRunsCommandWithNegotiationLeftOut() throws Exception {
		ServerManager m = start(true, false, null, false);
		assertTrue(run(login(connect(m), "secret")).endsWith("hi-42\r\n"));
		await("Authorization (password) from 'bob'...");
	}

	@Test public void ipRestrictionAdmitsMatchingPrefixOrWholeAddress() throws Exception {
		assertTrue(run(login(connect(start(true, false, "127.", false)), "secret")).contains("hi-42"));
		ServerManager m = start(true, false, "127.0.0.1", false);
		assertTrue(run(login(connect(m), "secret")).contains("hi-42"));
		assertEquals("", until(new Socket("127.0.0.1", m.config.port, InetAddress.getByName("127.0.0.12"), 0), "login: "));
		assertEquals("127.0.0.12", await("IP not allowed...").getStringExtra("connection_ip"));
	}

	@Test public void tlsWithBuiltinBksAndPkcs12Keystores() throws Exception {
		String[] defaults = SSLContext.getDefault().getServerSocketFactory().getDefaultCipherSuites();
		for (ServerManager m : new ServerManager[] { start(true, false, null, false, "/bin/sh", true, true, "", 0, ""),
				start(true, false, null, false, "/bin/sh", true, false, "src/main/res/raw/wsukeystore", 0, "KEYSTORE_PASSWORD"),
				start(true, false, null, false, "/bin/sh", true, false, "stubs/dnsprovider.p12", 1, "changeit") }) {
			assertTrue(run(login(connect(m), "secret")).contains("hi-42"));
			assertArrayEquals(defaults, ((SSLServerSocket) m.telnetServer.serverSocket).getEnabledCipherSuites());
		}
	}

	@Test public void stopClosesListenerAndConnections() throws Exception {
		ServerManager m = start(true, false, null, false);
		Socket s = connect(m);
		run(login(s, "secret"));
		assertTrue(m.stop());
		until(s, "\u0001");
		await("Listening stopped...");
		try { new Socket("127.0.0.1", m.config.port); fail(); } catch (ConnectException e) {}
	}

	@Test public void respawnBringsListenerBackOnSamePort() throws Exception {
		ServerManager m = start(true, false, null, true);
		connect(m).close();
		m.telnetServer.serverSocket.close();
		await("Respawning...");
		assertTrue(run(login(connect(m), "secret")).contains("hi-42"));
	}

	@Test public void broadcastsCarryServerAndClient() throws Exception {
		connect(start(true, false, null, false)).close();
		Intent i = await("New connection...");
		assertEquals("id7|Tel|telnet1|127.0.0.1|update", i.getStringExtra("server_uniqueid") + "|" + i.getStringExtra("server_name")
				+ "|" + i.getStringExtra("server_type") + "|" + i.getStringExtra("connection_ip") + "|" + i.getStringExtra("data_type"));
	}

	@Test public void errorPaths() throws Exception {
		assertTrue(until(login(connect(start(true, false, null, false)), "nope"), "\u0001").contains("Login incorrect"));
		assertEquals("127.0.0.1", await("from 'bob' refused, wrong login...").getStringExtra("connection_ip"));
		assertEquals("", until(connect(start(true, false, "10.", false)), "\u0001"));
		assertEquals("127.0.0.1", await("IP not allowed...").getStringExtra("connection_ip"));
		assertEquals("", until(login(connect(start(true, false, null, false, "/no/sh", false, true, "", 0, "")), "secret"), "\u0001"));
		await("Error starting shell");
		start(true, false, null, false, "/bin/sh", true, false, "stubs/dnsprovider.p12", 1, "wrong");
		assertEquals("error_stop", await("Error: ").getStringExtra("data_type"));
		ServerManager m = start(true, false, null, false);
		connect(m).close();
		m.telnetServer.serverSocket.close();
		await("Listening stopped...");
		Thread.sleep(500);
		try { new Socket("127.0.0.1", m.config.port); fail(); } catch (ConnectException e) {}
		assertFalse(msgs().toString().contains("Respawning"));
		got.clear();
		login(connect(start(false, false, null, false)), "nope");
		login(connect(start(true, true, null, false)), "nope");
		await("refused");
		Thread.sleep(500);
		assertEquals("[error:Authorization (password) from 'bob' refused, wrong login...]", msgs().toString());
	}
}
