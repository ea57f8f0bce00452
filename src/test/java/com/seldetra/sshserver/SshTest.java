/*
 * Robolectric tests that run an ssh1 ServerManager on a free local port and log in with JSch,
 * covering password and public key login, the IP filter, shell, SFTP, SCP, the forwarding filter
 * and stop. setUp builds one config c with an empty user list and collects every status broadcast
 * in got; await idles the main looper and searches got for a message part, failing with all
 * collected messages after 8 seconds. Tests change c and its UserAccount objects after start, and
 * later logins see those changes, so the running server reads these same objects.
 */
package com.seldetra.sshserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import com.jcraft.jsch.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.apache.sshd.SshServer;
import org.apache.sshd.server.ForwardingFilter;
import org.apache.sshd.server.session.ServerSession;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SshTest {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	ServerManager m;
	ServerConfig c;
	JSch j = new JSch();
	/**
	 * When set, connect binds the client socket to this local address, so the server sees the
	 * connection coming from it.
	 */
	String from;

	UserAccount user(String name) {
		UserAccount u = new UserAccount(name, "pw");
		c.userList.add(u);
		return u;
	}

	@Before
	public void setUp() throws Exception {
		c = new ServerConfig("id7", "Box", "ssh1", false, "", 30, true, false, false, false, new ArrayList(), new ArrayList(), new ArrayList(), false, false, true, "/bin/sh", "-i", true, true, true, true, 600, 600, 20, 64);
		// Port 0 picks a free port, released at once so the server can bind it; the 30 given above
		// is replaced here.
		ServerSocket s = new ServerSocket(0);
		c.port = s.getLocalPort();
		s.close();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context x, Intent i) { got.add(i); }
		}, new IntentFilter("com.seldetra.sshserverupdate"), Context.RECEIVER_NOT_EXPORTED);
	}

	void start() {
		m = new ServerManager(app, c);
		assertTrue(m.start());
		// Waits for the listening message so the first login can't come before the bind.
		await("Listening for connections");
	}

	@After
	public void tearDown() {
		if (m != null) m.stop();
	}

	Intent await(String part) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : got)
				if (i.getStringExtra("data_message").contains(part)) return i;
			if (System.currentTimeMillis() > end) fail("no broadcast " + part + " in " + msgs());
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
	}

	String msgs() {
		StringBuilder b = new StringBuilder();
		for (Intent i : got) b.append(i.getStringExtra("data_message")).append('|');
		return b.toString();
	}

	// sshd 0.8 hashes the DH shared secret with its leading zero byte kept, so about 1 key exchange
	// in 256 ends in the client's "verify: false"; such a handshake is tried once more.
	Session login(String u, String pw) throws JSchException {
		try {
			return connect(u, pw);
		} catch (JSchException e) {
			// Only the verify failure is retried, and only once; other errors such as Auth fail
			// pass straight through.
			if (!"verify: false".equals(e.getMessage())) throw e;
			return connect(u, pw);
		}
	}

	Session connect(String u, String pw) throws JSchException {
		Session s = j.getSession(u, "127.0.0.1", c.port);
		if (from != null) s.setSocketFactory(new SocketFactory() {
			public Socket createSocket(String h, int p) throws IOException { return new Socket(h, p, InetAddress.getByName(from), 0); }
			public InputStream getInputStream(Socket k) throws IOException { return k.getInputStream(); }
			public OutputStream getOutputStream(Socket k) throws IOException { return k.getOutputStream(); }
		});
		if (pw != null) s.setPassword(pw);
		// Host key checking is off because this JSch has never seen the server's key.
		s.setConfig("StrictHostKeyChecking", "no");
		s.connect(10000);
		return s;
	}

	void refused(String u, String pw) {
		try {
			login(u, pw);
			fail("login passed");
		} catch (JSchException e) {
			assertEquals("Auth fail", e.getMessage());
		}
	}

	String drain(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Reads until end of stream, so it returns only once the remote side closes the channel.
		in.transferTo(o);
		return o.toString();
	}

	String keyFile(KeyPair k, boolean secsh) throws IOException {
		File f = File.createTempFile("key", ".pub");
		try (FileOutputStream o = new FileOutputStream(f)) {
			// secsh writes the SECSH block form instead of the one-line OpenSSH form, so the
			// server is shown loading both file forms.
			if (secsh) k.writeSECSHPublicKey(o, "t"); else k.writePublicKey(o, "t");
		}
		return f.getPath();
	}

	KeyPair client(int type) throws Exception {
		// type 0 makes a 2048-bit RSA key and any other value a 1024-bit DSA key; it becomes the
		// only identity JSch offers.
		KeyPair k = KeyPair.genKeyPair(j, type == 0 ? KeyPair.RSA : KeyPair.DSA, type == 0 ? 2048 : 1024);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		k.writePrivateKey(o);
		j.removeAllIdentity();
		j.addIdentity("k" + type, o.toByteArray(), null, null);
		return k;
	}

	@Test
	public void passwordLoginRunsShellCommand() throws Exception {
		user("alice");
		start();
		Session s = login("alice", "pw");
		ChannelShell ch = (ChannelShell) s.openChannel("shell");
		// Without a pty the shell reads commands straight from the channel, and exit closes the
		// stream so drain can return.
		ch.setPty(false);
		InputStream in = ch.getInputStream();
		OutputStream o = ch.getOutputStream();
		ch.connect(5000);
		// The shell itself works out $((6*7)), so sum=42 shows the command really ran.
		o.write("echo sum=$((6*7))\nexit\n".getBytes());
		o.flush();
		assertTrue(drain(in).contains("sum=42"));
		s.disconnect();
		await("Authorization (password) from 'alice'");
	}

	@Test
	public void wrongPasswordRefusedAndNoUsersLetsAnyoneIn() throws Exception {
		user("alice");
		start();
		refused("alice", "bad");
		assertEquals("error", await("Authorization (password) from 'alice' refused, wrong login").getStringExtra("data_type"));
		// With users present, bob isn't in the list and is refused even with the password alice
		// uses.
		refused("bob", "pw");
		c.userList.clear();
		// Once the list is empty, any name and password is let in.
		login("bob", "anything").disconnect();
	}

	@Test
	public void publicKeyLoginRsaDsaBothFileForms() throws Exception {
		UserAccount u = user("kim");
		u.publicKeyEnabled = true;
		start();
		for (int t = 0; t < 2; t++)
			for (boolean secsh : new boolean[] {false, true}) {
				// Each pass switches the same user between RSA (0) and DSA (1) keys in both file
				// forms.
				u.publicKeyType = t;
				u.publicKeyPath = keyFile(client(t), secsh);
				login("kim", null).disconnect();
			}
		await("Authorization (public key) from 'kim'");
	}

	@Test
	public void publicKeyMismatchOrMissingFileRefused() throws Exception {
		UserAccount u = user("kim");
		u.publicKeyEnabled = true;
		start();
		u.publicKeyPath = keyFile(client(0), false);
		// client(0) makes a new pair after the stored key was written, so the key JSch offers
		// doesn't match.
		client(0);
		refused("kim", null);
		await("Public key for 'kim' doesn't match");
		u.publicKeyPath = "/nonexistent/kim.pub";
		// A missing key file gives an error that names the path, then a refused login.
		refused("kim", null);
		await("error: \"/nonexistent/kim.pub");
		await("couldn't be loaded");
		await("Authorization (public key) from 'kim' refused, wrong login");
	}

	@Test
	public void ipFilterAdmitsListedWholeAddressOnly() throws Exception {
		UserAccount u = user("alice");
		u.publicKeyEnabled = true;
		u.publicKeyPath = keyFile(client(0), false);
		c.ipFilterEnabled = true;
		c.allowedIps.add(new AllowedIpEntry("10.1."));
		c.allowedIps.add(new AllowedIpEntry("127.0.0.1"));
		start();
		login("alice", null).disconnect();
		from = "127.0.0.12";
		refused("alice", "pw");
		await("Authorization from 'alice' refused, not allowed IP");
	}

	@Test
	public void sftpAndScpWorkInUsersRootDir() throws Exception {
		Path d = Files.createTempDirectory("root");
		Files.writeString(d.resolve("in.txt"), "hello");
		user("alice").rootDir = d.toString();
		start();
		Session s = login("alice", "pw");
		ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
		sftp.connect(5000);
		// The SFTP session starts in the user's rootDir.
		assertEquals(d.toString(), sftp.pwd());
		Set<String> names = new HashSet<>();
		for (Object e : sftp.ls(".")) names.add(((ChannelSftp.LsEntry) e).getFilename());
		assertTrue(names.contains("in.txt"));
		assertEquals("hello", drain(sftp.get("in.txt")));
		sftp.put(new ByteArrayInputStream("up".getBytes()), "out.txt");
		sftp.disconnect();
		assertEquals("up", Files.readString(d.resolve("out.txt")));
		ChannelExec ex = (ChannelExec) s.openChannel("exec");
		ex.setCommand("scp -t .");
		OutputStream o = ex.getOutputStream();
		InputStream in = ex.getInputStream();
		ex.connect(5000);
		// Each 0 byte is scp's ok reply: after startup, after the C header (mode 0644, 3 bytes,
		// name scp.txt), and after the data with its closing zero.
		assertEquals(0, in.read());
		o.write("C0644 3 scp.txt\n".getBytes());
		o.flush();
		assertEquals(0, in.read());
		o.write("abc\0".getBytes());
		o.flush();
		assertEquals(0, in.read());
		ex.disconnect();
		s.disconnect();
		assertEquals("abc", Files.readString(d.resolve("scp.txt")));
	}

	String flags(ForwardingFilter f, ServerSession s) {
		return "" + f.canConnect(null, s) + f.canListen(null, s) + f.canForwardAgent(s) + f.canForwardX11(s);
	}

	@Test
	public void forwardingFilterAnswersUsersOwnFlags() throws Exception {
		UserAccount a = user("alice"), b = user("bob");
		a.connectAllowed = a.agentForwarding = true;
		b.listenAllowed = b.x11Forwarding = true;
		start();
		login("alice", "pw");
		login("bob", "pw");
		// Reflection reads the worker's private sshServer field to reach the SSHD server and its
		// forwarding filter.
		Field fs = m.sshServer.worker.getClass().getDeclaredField("sshServer");
		fs.setAccessible(true);
		SshServer srv = (SshServer) fs.get(m.sshServer.worker);
		ForwardingFilter f = srv.getForwardingFilter();
		Map<String, ServerSession> by = new HashMap<>();
		for (Object s : srv.getActiveSessions()) by.put(((ServerSession) s).getUsername(), (ServerSession) s);
		// The flags read connect, listen, agent, X11; each user gets only their own.
		assertEquals("truefalsetruefalse", flags(f, by.get("alice")));
		assertEquals("falsetruefalsetrue", flags(f, by.get("bob")));
		// Renaming alice's account and then emptying the list leave the filter with no matching
		// account, so all four answers are false.
		a.username = "other";
		assertEquals("falsefalsefalsefalse", flags(f, by.get("alice")));
		c.userList.clear();
		assertEquals("falsefalsefalsefalse", flags(f, by.get("bob")));
	}

	@Test
	public void shellOffRefusesShellRequest() throws Exception {
		c.allowShell = false;
		start();
		// With allowShell off the server still accepts logins but refuses the shell channel
		// request.
		await("Loading without shell...");
		Session s = login("any", "pw");
		try {
			s.openChannel("shell").connect(5000);
			fail("shell opened");
		} catch (JSchException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("failed to send channel request"));
		}
	}

	@Test
	public void stopClosesPortAndStatusCarriesServerAndClient() throws Exception {
		start();
		login("eve", "x").disconnect();
		Intent i = await("Authorization (password) from 'eve'...");
		// Each status broadcast carries the server's id, name and type, the client IP and the data
		// type.
		assertEquals(Arrays.asList("id7", "Box", "ssh1", "127.0.0.1", "update"), Arrays.asList(i.getStringExtra("server_uniqueid"), i.getStringExtra("server_name"), i.getStringExtra("server_type"), i.getStringExtra("connection_ip"), i.getStringExtra("data_type")));
		assertTrue(m.stop());
		// Set to null so tearDown doesn't stop it a second time.
		m = null;
		await("Listening stopped...");
		try {
			// A ConnectException shows that the listener is closed after stop.
			new Socket("127.0.0.1", c.port).close();
			fail("port still open");
		} catch (ConnectException e) {
		}
	}
}
