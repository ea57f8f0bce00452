/*
 * Keeps one process-wide instance from getInstance that the activities and the boot and wifi
 * receiver all share. Stored servers are loaded and sorted, and startServer and stopServer keep
 * the running map keyed by each config's uniqueId, so one id has at most one manager. For editing,
 * loadIps and loadUsers copy a stored config's lists into ips, groups and users, the dialogs
 * change those lists, and each change redraws ipListView or userListView. createIpListView or
 * createUserListView must run before any load or dialog call on that list, since every redraw sets
 * an adapter on the view.
 */
package com.seldetra.sshserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The app's shared state: the stored servers, the running managers by server id, and the IP, user
 * and extra lists of the entry being edited.
 */
public final class DataAccess {

	/**
	 * Made on the first getInstance call.
	 */
	private static DataAccess instance = null;

	public ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();
	public final HashMap<String, ServerManager> running = new HashMap<String, ServerManager>();

	public ArrayList<AllowedIpEntry> ips = new ArrayList<AllowedIpEntry>();
	public ArrayList<UserAccount> users = new ArrayList<UserAccount>();
	public ArrayList groups = new ArrayList();

	public ListView ipListView, userListView;

	public boolean showAds = true;
	public boolean adTestMode = false;
	public String adUnitId = "sshserver-banner";

	/**
	 * Synchronized so that two threads making the first call at once still share a single
	 * instance.
	 */
	public static synchronized DataAccess getInstance() {
		if (instance == null)
			instance = new DataAccess();
		return instance;
	}

	public final void reloadServers(Context context) {
		ArrayList<ServerConfig> list = ServerUtils.loadConfigList(context).configs;
		// The list is sorted before it replaces servers, so servers is already in
		// ConfigNameComparator order once it is stored.
		Collections.sort(list, new ConfigNameComparator(this));
		servers = list;
	}

	/**
	 * Linear search by uniqueId; null when no stored config has that id, and the loaders then
	 * start from empty lists.
	 */
	private ServerConfig findServer(String serverId) {
		for (ServerConfig config : servers)
			if (config.uniqueId.equals(serverId))
				return config;
		return null;
	}

	/**
	 * Starts the server through a new ServerManager, unless it runs already.
	 */
	public final boolean startServer(Context context, ServerConfig config) {
		// A second start for the same id returns false and makes no new manager.
		if (running.containsKey(config.uniqueId))
			return false;
		ServerManager manager = new ServerManager(context.getApplicationContext(), config);
		// Stored before start runs, so the id stays in running whatever start returns, and
		// stopServer can still remove it.
		running.put(config.uniqueId, manager);
		return manager.start();
	}

	public final boolean stopServer(String serverId) {
		// Removed first, so the id is free for a new start even when stop returns false; the
		// result is also false when nothing ran under that id.
		ServerManager manager = running.remove(serverId);
		return manager != null && manager.stop();
	}

	public final void loadIps(Activity activity, String serverId) {
		ServerConfig config = findServer(serverId);
		// The lists are new, but addAll puts the config's own AllowedIpEntry objects in them, so
		// editing an address changes that entry in the config as well, while adds and deletes
		// touch only ips.
		ips = new ArrayList<AllowedIpEntry>();
		groups = new ArrayList();
		if (config != null) {
			ips.addAll(config.allowedIps);
			groups.addAll(config.extraEntries);
		}
		refreshIps(activity);
	}

	public final void loadUsers(Activity activity, String serverId) {
		ServerConfig config = findServer(serverId);
		users = new ArrayList<UserAccount>();
		if (config != null)
			users.addAll(config.userList);
		refreshUsers(activity);
	}

	public final ListView createIpListView(Context context) {
		ipListView = new ListView(context);
		refreshIps(context);
		return ipListView;
	}

	public final ListView createUserListView(Context context) {
		userListView = new ListView(context);
		refreshUsers(context);
		return userListView;
	}

	/**
	 * Builds a new adapter on each call with one row per address in list order, so row i is ips
	 * entry i and editIp positions line up with it.
	 */
	private void refreshIps(Context context) {
		ArrayList<String> rows = new ArrayList<String>();
		for (AllowedIpEntry entry : ips)
			rows.add(entry.address);
		ipListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}

	private void refreshUsers(Context context) {
		ArrayList<String> rows = new ArrayList<String>();
		for (UserAccount account : users)
			rows.add(account.username);
		userListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}

	public final void addIp(Activity activity) {
		// Position -1 makes ipDialog append a new entry instead of editing one.
		ipDialog(activity, -1);
	}

	public final void editIp(Activity activity, int position) {
		ipDialog(activity, position);
	}

	public final void addUser(Activity activity) {
		userDialog(activity, -1);
	}

	public final void editUser(Activity activity, int position) {
		userDialog(activity, position);
	}

	/**
	 * Adds an IP prefix (position -1), or changes or deletes the one at position.
	 */
	private void ipDialog(final Activity activity, final int position) {
		// The field starts empty for a new entry, or holds the current address for an edit.
		final EditText address = ViewBuilder.editText(activity, position < 0 ? "" : ips.get(position).address);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("IP (start of the address)").setView(address)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is stored unchanged, an empty field included.
						if (position < 0)
							ips.add(new AllowedIpEntry(address.getText().toString()));
						else
							ips.get(position).address = address.getText().toString();
						refreshIps(activity);
					}
				}).setNegativeButton("Cancel", null);
		// Delete is offered only for an existing entry; Cancel has no listener, so it only closes
		// the dialog.
		if (position >= 0)
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removes by the position captured when the dialog was opened.
					ips.remove(position);
					refreshIps(activity);
				}
			});
		builder.show();
	}

	/**
	 * Adds a user (position -1), or changes the name and password of, or deletes, the one at
	 * position.
	 */
	private void userDialog(final Activity activity, final int position) {
		// Children are added as label, username field, label, password field, so the two fields
		// sit at indexes 1 and 3 of the layout.
		LinearLayout layout = ViewBuilder.linearLayout(activity);
		layout.addView(ViewBuilder.textView(activity, "Username"));
		final EditText username = ViewBuilder.editText(activity, position < 0 ? "" : users.get(position).username);
		layout.addView(username);
		layout.addView(ViewBuilder.textView(activity, "Password"));
		final EditText password = ViewBuilder.editText(activity, position < 0 ? "" : users.get(position).password);
		// Masks the password while it is typed.
		password.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
		layout.addView(password);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("User").setView(layout)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (position < 0) {
							// A new account keeps the UserAccount defaults apart from name and
							// password, so password login is on for it.
							users.add(new UserAccount(username.getText().toString(), password.getText().toString()));
						} else {
							// Both values change the UserAccount object in place, which is the
							// config's own object when the list came from loadUsers.
							users.get(position).username = username.getText().toString();
							users.get(position).password = password.getText().toString();
						}
						refreshUsers(activity);
					}
				}).setNegativeButton("Cancel", null);
		if (position >= 0)
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					users.remove(position);
					refreshUsers(activity);
				}
			});
		builder.show();
	}
}
