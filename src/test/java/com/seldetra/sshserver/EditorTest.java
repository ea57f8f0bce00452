/*
 * Robolectric tests for the viewServerTelnet editor: they open it with the same extras the
 * launcher passes, drive its fields, tabs and dialogs, then read back what saveServer wrote
 * through ServerUtils.loadConfigList. Helpers find views by their text (find), read and tap
 * ListView rows by value (rows, tap) and work the latest AlertDialog (dlg, msg, press, fill).
 * store saves one telnet1 config and reloads DataAccess so the editor can load it by id.
 * assertShows compares every editable field with a config in a fixed order.
 */
package com.seldetra.sshserver;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.wifi.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.net.ServerSocket;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EditorTest.RealTabHost.class, EditorTest.RealTabSpec.class })
public class EditorTest {
	// Robolectric's ShadowTabHost fakes addTab: run the real TabHost.
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	// Listed in @Config together with RealTabHost, so both replace Robolectric's default shadows
	// for the tab classes.
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
	Application app = RuntimeEnvironment.getApplication();
	File ks;
	viewServerTelnet a;
	static final String ASK = "Do you want to save the settings?";

	@Before public void setUp() throws Exception {
		// The keystore file sits in ks/ next to an empty sub/ folder, so the file browser shows
		// one folder and one file; the file exists but has no content.
		ks = new File(app.getFilesDir(), "ks/k.bks");
		new File(ks.getParentFile(), "sub").mkdirs();
		ks.createNewFile();
		// Syncs the shared DataAccess with this fresh application's stored list before any editor
		// opens.
		DataAccess.getInstance().reloadServers(app);
	}

	void open(String id) {
		Intent i = new Intent(app, viewServerTelnet.class).putExtra("_server_uniqueid", id).putExtra("_isarmexecavailable", true);
		// setup() runs create, start and resume, so the editor's fields are filled before the test
		// reads them.
		a = Robolectric.buildActivity(viewServerTelnet.class, i).setup().get();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static String t(TextView v) { return v.getText().toString(); }
	int port() { return Integer.parseInt(t(a.portEdit)); }
	static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
	static String msg() { return shadowOf(dlg()).getMessage().toString(); }
	// Clicks a button of the latest dialog, then idles so the work its handler posts is finished.
	static void press(int b) { dlg().getButton(b).performClick(); idle(); }
	List<ServerConfig> stored() { return ServerUtils.loadConfigList(app).configs; }
	void save(String m) {
		a.saveServer();
		idle();
		// null expects success, which finishes the activity; any other value must appear in the
		// alert message.
		assertTrue(m == null ? a.isFinishing() : msg().contains(m));
	}
	// Binds port 0 to get a free port and closes the socket again, so the number is free but not
	// held.
	static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

	// Depth-first search for the first TextView, buttons included, whose text equals s; returns
	// null if none matches.
	static View find(View v, String s) {
		if (v instanceof TextView && s.equals(t((TextView) v))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), s);
			if (f != null) return f;
		}
		return null;
	}

	static List<Object> rows(ListView l) {
		List<Object> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(l.getAdapter().getItem(i));
		return r;
	}

	static void tap(ListView l, Object row) { int i = rows(l).indexOf(row); l.performItemClick(null, i, i); idle(); }

	static void fill(String... s) {
		View v = shadowOf(dlg()).getView();
		// A dialog whose view is a single EditText is filled directly; otherwise the fields are
		// taken as children 1, 3, 5 and so on, skipping the child before each one.
		for (int i = 0; i < s.length; i++) ((EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(1 + 2 * i))).setText(s[i]);
		press(BUTTON_POSITIVE);
	}

	ServerConfig store(String id, String name, int port) {
		// Arrays.asList is fixed-size, so it is copied into an ArrayList the editor can add to and
		// remove from.
		ArrayList<AllowedIpEntry> ips = new ArrayList<>(Arrays.asList(new AllowedIpEntry("10.")));
		ServerConfig c = new ServerConfig(id, name, "telnet1", true, "Net", port, false, true, true, true, ips, new ArrayList(), new ArrayList(),
				true, true, true, false, ks.getPath(), 1, "sp", "kp", true, true, "/bin/sh", "-l", true);
		ConfigList cl = new ConfigList();
		cl.configs.add(c);
		ServerUtils.saveConfigList(app, cl);
		DataAccess.getInstance().reloadServers(app);
		return c;
	}

	void assertShows(ServerConfig c) {
		List<Object> shown = new ArrayList<>(Arrays.asList(t(a.serverNameEdit), port(), t(a.wifiSsidEdit), t(a.keystoreFileEdit),
				a.keystoreTypeSpinner.getSelectedItemPosition(), t(a.keystorePasswordEdit), t(a.keyManagerPasswordEdit), t(a.shellCommandEdit), t(a.shellArgsEdit)));
		for (CheckBox b : new CheckBox[] { a.loggingCheck, a.errorsOnlyCheck, a.restrictIpCheck, a.vibrateCheck, a.startOnBootCheck, a.respawnCheck,
				a.wifiCheck, a.sslCheck, a.useDefaultCertCheck, a.startDirectlyCheck, a.customShellCheck }) shown.add(b.isChecked());
		// The order must match shown above: nine text and spinner values, then eleven checkboxes
		// paired with these config fields from notify to rootShell.
		assertEquals(Arrays.asList(c.name, c.port, c.bindAddress, c.keystorePath, c.keystoreType, c.keystorePassword, c.keyPassword, c.shellPath, c.shellArgs,
				c.notify, c.suppressUpdates, c.ipFilterEnabled, c.vibrateOnConnect, c.startOnBoot, c.respawnOnError, c.autoRestart, c.useSsl,
				c.useBuiltinKeystore, c.keepAwake, c.rootShell), shown);
	}

	// New server: free random port, "Get random port", SSID/BSSID; saveServer stores every field.
	@Test public void newServerSavesEveryField() throws Exception {
		open("");
		// A new server gets a port that is not 2121 and is free at that moment.
		assertTrue(port() != 2121 && ServerUtils.isPortAvailable(port()));
		assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, a.portEdit.getInputType());
		a.portEdit.setText("1");
		// Port 1 is set first so the button's new value shows as a change.
		find(a.settingsPage, "Get random port").performClick();
		assertTrue(port() != 1 && ServerUtils.isPortAvailable(port()));
		WifiInfo w = ShadowWifiInfo.newInstance();
		shadowOf(w).setSSID("HomeNet");
		String b = "01:02:03:04:05:06";
		shadowOf(w).setBSSID(b);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(w);
		a.wifiCheck.setChecked(true);
		// BSSID and SSID fill the same field; the SSID is only checked with contains because the
		// platform may return it in quotes.
		find(a.settingsPage, "Get current BSSID").performClick();
		assertEquals(b, t(a.wifiSsidEdit));
		find(a.settingsPage, "Get current SSID").performClick();
		assertTrue(t(a.wifiSsidEdit).contains("HomeNet"));
		a.serverNameEdit.setText("Tel");
		for (CheckBox c : new CheckBox[] { a.errorsOnlyCheck, a.vibrateCheck, a.startDirectlyCheck, a.respawnCheck, a.sslCheck, a.customShellCheck }) c.setChecked(true);
		a.loggingCheck.setChecked(false);
		a.useDefaultCertCheck.setChecked(false);
		a.keystoreFileEdit.setText(ks.getPath());
		a.keystoreTypeSpinner.setSelection(1);
		a.keystorePasswordEdit.setText("sp");
		a.keyManagerPasswordEdit.setText("kp");
		a.shellCommandEdit.setText("/bin/sh");
		a.shellArgsEdit.setText("-l");
		save(null);
		assertShows(stored().get(0));
		assertEquals(1, stored().size());
		// The stored entry and DataAccess hold the same uniqueId without a reload here, so saving
		// also updated the shared list.
		assertEquals(stored().get(0).uniqueId, DataAccess.getInstance().servers.get(0).uniqueId);
	}

	// Tabs follow their boxes; IP/user dialogs add, edit, delete; Browse picks the keystore; back + Yes saves it all.
	@Test public void tabsListsAndPickerSavedOnBackYes() {
		open("");
		TabWidget tw = a.tabHost.getTabWidget();
		a.restrictIpCheck.setChecked(true);
		a.sslCheck.setChecked(true);
		// Both boxes on gives four tabs; unchecking a box removes its tab, which leaves two.
		assertEquals(4, tw.getTabCount());
		a.restrictIpCheck.setChecked(false);
		assertEquals(3, tw.getTabCount());
		a.sslCheck.setChecked(false);
		assertEquals(2, tw.getTabCount());
		a.restrictIpCheck.setChecked(true);
		for (String ip : new String[] { "10.", "192." }) {
			find(a.ipButtonBar, "Add").performClick();
			fill(ip);
		}
		// Tapping a row opens its edit dialog: fill changes 10. into 10.1., and the 192. row is
		// then deleted with the neutral button.
		tap(a.ipList, "10.");
		fill("10.1.");
		tap(a.ipList, "192.");
		press(BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("10.1."), rows(a.ipList));
		for (String u : new String[] { "u1", "u2" }) {
			find(a.usersButtonBar, "Add").performClick();
			fill(u, "p");
		}
		tap(a.usersList, "u1");
		fill("u0", "p0");
		tap(a.usersList, "u2");
		press(BUTTON_NEUTRAL);
		a.sslCheck.setChecked(true);
		a.useDefaultCertCheck.setChecked(false);
		a.browseButton.performClick();
		ListView l = a.fileBrowser.listView;
		// Walks from the root into the keystore's folder one path segment at a time, each row
		// named as the segment plus a slash.
		for (String d : ks.getParent().substring(1).split("/")) tap(l, d + "/");
		// The listing holds the parent entry, sub/ and k.bks in that order.
		assertEquals(Arrays.asList("..", "sub/", "k.bks"), rows(l));
		tap(l, "k.bks");
		assertEquals(ks.getPath(), t(a.keystoreFileEdit));
		assertFalse(a.fileDialog.isShowing());
		a.serverNameEdit.setText("T2");
		a.onBackPressed();
		assertEquals(ASK, msg());
		press(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		ServerConfig c = stored().get(0);
		assertEquals(ks.getPath(), c.keystorePath);
		assertEquals("10.1.", c.allowedIps.get(0).address);
		// A product of 1 means each list holds exactly one entry after its delete.
		assertEquals(1, c.allowedIps.size() * c.userList.size());
		assertEquals("u0p0", c.userList.get(0).username + c.userList.get(0).password);
	}

	// Edit shows stored values; back leaves at once if unchanged, else asks (No stores nothing); save replaces it.
	@Test public void editShowsStoredValuesBackAndReplaces() throws Exception {
		ServerConfig e = store("e1", "Edit", freePort());
		open("e1");
		assertShows(e);
		a.onBackPressed();
		// Back with nothing changed finishes at once and shows no dialog.
		assertTrue(a.isFinishing());
		assertNull(dlg());
		open("e1");
		a.serverNameEdit.setText("Edit2");
		a.onBackPressed();
		assertEquals(ASK, msg());
		press(BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals("Edit", stored().get(0).name);
		open("e1");
		save(null);
		assertEquals(1, stored().size());
		// Saving an existing server stores it under a new uniqueId that replaces the old entry
		// rather than adding a second one.
		assertNotEquals("e1", stored().get(0).uniqueId);
		assertShows(stored().get(0));
	}

	// saveServer refuses each bad form with its alert and stores nothing.
	@Test public void saveRefusals() throws Exception {
		int used = freePort();
		store("o1", "Other", used);
		open("");
		// Each save below fails on one check in turn: empty name, missing keystore file, names not
		// allowed, IP filter with no IPs, a port in use and the stored server's port.
		save("a name");
		a.serverNameEdit.setText("x");
		a.sslCheck.setChecked(true);
		a.useDefaultCertCheck.setChecked(false);
		a.keystoreFileEdit.setText("/nope");
		save("keystore file");
		a.sslCheck.setChecked(false);
		a.serverNameEdit.setText("FTP");
		save("not allowed");
		a.serverNameEdit.setText("oTHER");
		// oTHER differs from the stored Other only in case and still gets the not allowed alert.
		save("not allowed");
		a.serverNameEdit.setText("x");
		a.restrictIpCheck.setChecked(true);
		save("one IP");
		a.restrictIpCheck.setChecked(false);
		try (ServerSocket held = new ServerSocket(0)) {
			a.portEdit.setText("" + held.getLocalPort());
			// held keeps the port bound, so the editor rejects it as not valid; the stored
			// server's port instead gets the another server alert.
			save("not valid");
		}
		a.portEdit.setText("" + used);
		save("another server");
		// Only the config saved by store remains, so none of the refused forms was written.
		assertEquals(1, stored().size());
	}
}
