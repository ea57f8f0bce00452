/*
 * Robolectric tests for the dynamic DNS updater that ServerManager runs: each test starts a dydns1
 * config aimed at a local DnsProvider, with a VendorEndpoint answering the public IP lookup, then
 * runs DynDnsTask by hand and checks the status broadcast it sends. Broadcasts are collected in
 * got by a receiver on the update action, and next pumps the main looper and takes the oldest
 * entry, so assertions read messages in the order they were sent. tearDown stops the manager and
 * both endpoints before it unregisters the receiver.
 */
package com.seldetra.sshserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DnsProvider;
import stubs.VendorEndpoint;

@RunWith(RobolectricTestRunner.class)
public class DynDnsTest {
	static final String H = "home.example";
	Application app = RuntimeEnvironment.getApplication();
	List<String> got = new CopyOnWriteArrayList<String>();
	BroadcastReceiver r = new BroadcastReceiver() {
		public void onReceive(Context c, Intent i) {
			// Each entry is data_type:data_message, so one string compare checks both the kind of
			// message and its text.
			got.add(i.getStringExtra("data_type") + ":" + i.getStringExtra("data_message"));
		}
	};
	VendorEndpoint vendor;
	DnsProvider dns;
	ServerManager m;

	@Before
	public void setUp() throws Exception {
		app.registerReceiver(r, new IntentFilter("com.seldetra.sshserverupdate"), Context.RECEIVER_NOT_EXPORTED);
		// Port 80 with the marker text that a vendor reply must carry; vendorFailures swaps in
		// another marker to see the reply ignored.
		vendor = new VendorEndpoint(80, "sshserver");
	}

	@After
	public void tearDown() {
		if (m != null) m.stop();
		if (vendor != null) vendor.stop();
		if (dns != null) dns.stop();
		app.unregisterReceiver(r);
	}

	DynDnsUpdater start(boolean tls, String password) throws Exception {
		dns = new DnsProvider(tls, "user", "secret", H);
		// The config points the update at the provider's port with the same tls flag, so the
		// updater talks to this provider over http or https.
		m = new ServerManager(app, new ServerConfig("dd1", "DynDns", "dydns1", false, "", H, "localhost/nic/update",
				dns.port(), "user", password, 5, true, true, false, false, false, false, false, tls));
		assertTrue(m.start());
		// The start message is used up here, so the first next() in a test reads the result of
		// that test's own run().
		assertEquals("update:Started Dynamic DNS updates...", next());
		return m.dynDnsUpdater;
	}

	String next() throws InterruptedException {
		// Waits up to 20 seconds, idling the main looper on each pass so queued broadcasts get
		// delivered.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!got.isEmpty()) return got.remove(0);
			Thread.sleep(50);
		}
		throw new AssertionError("no broadcast");
	}

	String run() throws InterruptedException {
		// Runs one update pass on the test thread instead of waiting for the timer.
		new DynDnsTask(m.dynDnsUpdater).run();
		return next();
	}

	// Start, run: provider gets 127.0.0.1; same IP again is not sent unless forced.
	@Test
	public void runSendsChangedIpOnly() throws Exception {
		start(false, "secret");
		assertEquals("update:DNS update for " + H + ": good 127.0.0.1", run());
		assertEquals("127.0.0.1", dns.ipOf(H));
		// The second run finds the same IP as the last one sent, so nothing goes to the provider.
		assertEquals("update:Public IP unchanged (127.0.0.1)...", run());
		m.config.dnsForceUpdate = true;
		assertEquals("update:DNS update for " + H + ": nochg 127.0.0.1", run());
	}

	// The same update over https.
	@Test
	public void runOverHttps() throws Exception {
		start(true, "secret");
		assertEquals("update:DNS update for " + H + ": good 127.0.0.1", run());
		assertEquals("127.0.0.1", dns.ipOf(H));
	}

	// Wrong account: badauth comes back as an error.
	@Test
	public void wrongAccountIsError() throws Exception {
		start(false, "wrong");
		assertEquals("error:DNS update for " + H + " failed: badauth", run());
		assertEquals("", dns.ipOf(H));
	}

	// Vendor replies without marker or with err_ keep publicIp; no vendor is reported.
	@Test
	public void vendorFailures() throws Exception {
		DynDnsUpdater u = start(false, "secret");
		u.publicIp = u.sentIp = "10.0.0.5";
		vendor.lookupPath = "/ext_api/android/none.html";
		assertEquals("update:Public IP unchanged (10.0.0.5)...", run());
		vendor.stop();
		vendor = new VendorEndpoint(80, "otherapp");
		assertEquals("update:Public IP unchanged (10.0.0.5)...", run());
		vendor.stop();
		vendor = null;
		// With no vendor listening, the lookup fails with an error line, followed by the unchanged
		// line that the next() below reads.
		String e = run();
		assertTrue(e, e.startsWith("error:Error getting public IP: ") && e.contains("refused"));
		assertEquals("update:Public IP unchanged (10.0.0.5)...", next());
		assertEquals("", dns.ipOf(H));
	}

	// Stop cancels the timer; a later run does nothing.
	@Test
	public void stopEndsRuns() throws Exception {
		DynDnsUpdater u = start(false, "secret");
		assertTrue(m.stop());
		assertEquals("update:Stopped Dynamic DNS updates...", next());
		assertFalse(u.running);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
		// stop cancelled it.
		assertThrows(IllegalStateException.class, () -> u.timer.schedule(new DynDnsTask(u), 1));
		new DynDnsTask(u).run();
		// The sleep and idle give a late run time to broadcast; got must still be empty
		// afterwards.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", got.toString());
		assertEquals("", dns.ipOf(H));
	}
}
