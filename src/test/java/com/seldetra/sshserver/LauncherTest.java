/*
 * Robolectric tests for the launcher and the other paths that start servers: viewMain's list, Add,
 * tap toggle and long press, the boot and Wi-Fi broadcasts, and the rate dialog. Each test saves
 * telnet1 configs on free ports through server, then checks real sockets with open and polls with
 * await, which idles the main looper so broadcasts and list updates run. DataAccess is a shared
 * singleton, so stopAll stops every server still in data.running after each test.
 */
package com.seldetra.sshserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.*;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	final Context app = RuntimeEnvironment.getApplication();
	final DataAccess data = DataAccess.getInstance();

	@After
	public void stopAll() throws Exception {
		// Waits for each listener to end, so its last status line can't reach the next test.
		for (ServerManager m : new ArrayList<ServerManager>(data.running.values())) {
			data.stopServer(m.config.uniqueId);
			m.telnetServer.thread.join(5000);
		}
		data.running.clear();
	}

	static int freePort() throws Exception {
		// getLocalPort still reports the bound port after close, and that port is then free for
		// the config to bind.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	ServerConfig server(String name, boolean wifi, String ssid, boolean boot, boolean direct) throws Exception {
		ServerConfig c = new ServerConfig(ServerUtils.generateUniqueId(), name, "telnet1", wifi, ssid, freePort(), true, false, false, false,
				new ArrayList(), new ArrayList(), new ArrayList(), boot, false, false, true, "", 0, "", "", direct, true, "/bin/sh", "-i", true);
		// Appends to the list already stored, so the order of server calls sets the row order in
		// the launcher.
		ConfigList list = ServerUtils.loadConfigList(app);
		list.configs.add(c);
		ServerUtils.saveConfigList(app, list);
		return c;
	}

	static boolean open(int port) {
		// A connect that succeeds means something listens on the port; any failure counts as
		// closed.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean await(BooleanSupplier ok) throws Exception {
		// Polls every 50 ms for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			if (ok.getAsBoolean())
				return true;
		}
		return false;
	}

	static String row(viewMain m, int i) {
		return (String) m.serversList.getAdapter().getItem(i);
	}

	// List, Add+save, tap start/stop, long press edit, status lines.
	@Test
	public void launcherListsAddsTogglesEdits() throws Exception {
		ServerConfig a = server("alpha", false, "", false, false);
		ActivityController<viewMain> ctl = Robolectric.buildActivity(viewMain.class).setup();
		viewMain m = ctl.get();
		assertEquals("alpha (telnet1) - stopped", row(m, 0));
		// The app theme draws rows light on the dark background.
		TextView shown = (TextView) m.serversList.getAdapter().getView(0, null, m.serversList);
		// A luminance above 0.5 means the row text is light.
		assertTrue(Color.luminance(shown.getCurrentTextColor()) > 0.5f);
		((ViewGroup) m.topButtonBar.getChildAt(1)).getChildAt(0).performClick();
		Intent add = shadowOf(m).getNextStartedActivity();
		assertEquals(viewServerTelnet.class.getName(), add.getComponent().getClassName());
		assertEquals("", add.getStringExtra("_server_uniqueid"));
		assertTrue(add.getBooleanExtra("_isarmexecavailable", false));
		viewServerTelnet ed = Robolectric.buildActivity(viewServerTelnet.class, add).setup().get();
		ed.serverNameEdit.setText("beta");
		ed.portEdit.setText("" + freePort());
		ed.saveServer();
		// pause then resume runs onResume, which reloads the stored list, so beta appears as row
		// 1.
		ctl.pause().resume();
		assertEquals("beta (telnet1) - stopped", row(m, 1));

		m.serversList.performItemClick(null, 0, 0);
		// Tapping row 0 starts alpha; the status line then reports the port it listens on.
		assertTrue(await(() -> open(a.port)));
		assertEquals("alpha (telnet1) - running", row(m, 0));
		assertTrue(await(() -> m.statusText.getText().toString().contains("alpha: Listening for connections (port: " + a.port + ")...\n")));
		m.serversList.performItemClick(null, 0, 0);
		// The JDK closes a listener blocked in accept only as that thread leaves it.
		assertTrue(await(() -> !open(a.port)));
		assertEquals("alpha (telnet1) - stopped", row(m, 0));

		// The listener is called directly; true means the telnet1 row was handled and an editor
		// intent was started.
		assertTrue(m.serversList.getOnItemLongClickListener().onItemLongClick(m.serversList, null, 0, 0));
		Intent edit = shadowOf(m).getNextStartedActivity();
		assertEquals(a.uniqueId, edit.getStringExtra("_server_uniqueid"));
		assertEquals("alpha", Robolectric.buildActivity(viewServerTelnet.class, edit).setup().get().serverNameEdit.getText().toString());
	}

	// A bind failure's error_stop shows as a line and marks the row stopped.
	@Test
	public void bindErrorMarksServerStopped() throws Exception {
		ServerConfig a = server("busy", false, "", false, false);
		// Holding the port makes the server's bind fail, and the launcher learns of it through an
		// error_stop broadcast.
		try (ServerSocket taken = new ServerSocket(a.port)) {
			viewMain m = Robolectric.buildActivity(viewMain.class).setup().get();
			m.serversList.performItemClick(null, 0, 0);
			assertTrue(await(() -> row(m, 0).endsWith("stopped")));
			assertTrue(m.statusText.getText().toString().startsWith("busy: Error: java.net.BindException"));
			assertFalse(data.running.containsKey(a.uniqueId));
		}
	}

	// Only "start directly" servers run after a clean launch.
	@Test
	public void cleanLaunchStartsDirectServers() throws Exception {
		ServerConfig direct = server("direct", false, "", false, true), manual = server("manual", false, "", false, false);
		// A fresh activity has no saved state, so the direct-start loop in onCreate runs.
		Robolectric.buildActivity(viewMain.class).setup();
		assertTrue(await(() -> open(direct.port)));
		assertFalse(open(manual.port));
	}

	// BOOT_COMPLETED reaches the manifest's StartReceiver: startOnBoot servers run.
	@Test
	public void bootStartsStartOnBootServers() throws Exception {
		ServerConfig boot = server("boot", false, "", true, false), other = server("other", false, "", false, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(await(() -> open(boot.port)));
		// other has startOnBoot off and stays closed.
		assertFalse(open(other.port));
	}

	// The server bound to the connected SSID starts, and stops on disconnect.
	@Test
	public void wifiStartsAndStopsBoundServer() throws Exception {
		ServerConfig home = server("home", true, "homenet", false, false), away = server("away", true, "othernet", false, false);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("homenet");
		// The shadow WifiManager reports homenet as the connected SSID, so only the server bound
		// to it starts.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendBroadcast(wifi(true));
		assertTrue(await(() -> open(home.port)));
		assertFalse(open(away.port));
		app.sendBroadcast(wifi(false));
		assertTrue(await(() -> !open(home.port)));
	}

	static Intent wifi(boolean up) {
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, up));
	}

	// Rate opens the store page and closes the dialog; Later only closes it; with no store app Rate
	// leaves the dialog open.
	@Test
	public void rateDialogOpensStoreOrCloses() throws Exception {
		viewMain m = Robolectric.buildActivity(viewMain.class).setup().get();
		for (int b = 0; b < 3; b++) {
			// On the third pass Robolectric checks that an activity matches, so the store intent
			// fails to start as if no store app were installed.
			shadowOf(m.getApplication()).checkActivities(b == 2);
			// Child 3 of the bar is the Rate button.
			m.topButtonBar.getChildAt(3).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			ViewGroup content = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
			((ViewGroup) content.getChildAt(1)).getChildAt(b % 2).performClick();
			idle();
			assertEquals(b == 2, d.isShowing());
			Intent store = shadowOf(m).getNextStartedActivity();
			// Only pass 0 records a started store activity; Later starts none, and the failed
			// start on pass 2 records none.
			if (b > 0)
				assertNull(store);
			else
				assertEquals(Intent.ACTION_VIEW + " market://details?id=com.seldetra.sshserver", store.getAction() + " " + store.getData());
		}
	}
}
