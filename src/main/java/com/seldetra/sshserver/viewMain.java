/*
 * Builds the launcher screen in code: a button bar with Add and Rate, a list of the servers held
 * by the shared DataAccess, and a scrolling status text below it. A tap goes through DataAccess to
 * start or stop a server, and every change is followed by refreshList, which rebuilds the rows
 * from data.servers and data.running. A receiver registered in onCreate and unregistered in
 * onDestroy appends each status broadcast and, for error_stop, drops that server from data.running
 * so its row reads stopped. onResume reloads the stored servers, so edits saved in the editor show
 * when the launcher comes back.
 */
package com.seldetra.sshserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The launcher: lists the stored servers; a tap starts or stops one, a long press on a telnet
 * server opens its editor. Status broadcasts show as lines below the list.
 */
public class viewMain extends Activity {

	LinearLayout rootLayout, topBar, topButtonBar;
	ListView serversList;
	TextView statusText;
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	BroadcastReceiver statusReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final DataAccess data = DataAccess.getInstance();
		// The reload runs before any view is built, so data.servers already holds the stored
		// configs when the direct-start loop and the first refreshList read it.
		data.reloadServers(this);

		rootLayout = ViewBuilder.linearLayout(this);
		rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
		topBar = new ButtonBarBuilder().build(this, rootLayout, getWindowManager());
		// The buttons go into the inner bar found by id inside the built top bar, not into topBar
		// itself.
		topButtonBar = (LinearLayout) topBar.findViewById(R.id.linearLayout_buttonbar_1);
		// The children end up in the order spacer, Add, spacer, Rate; code that reaches a button
		// by index (1 for Add, 3 for Rate) depends on this order.
		topButtonBar.addView(ViewBuilder.buttonBarSpacer(this));
		topButtonBar.addView(ViewBuilder.iconButtonRow(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new View.OnClickListener() {
			public void onClick(View v) {
				// An empty id opens the editor for a new server.
				openEditor("");
			}
		}));
		topButtonBar.addView(ViewBuilder.buttonBarSpacer(this));
		Button rateButton = ViewBuilder.button(this);
		rateButton.setText("Rate");
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new RateAppDialog(viewMain.this).show();
			}
		});
		topButtonBar.addView(rateButton);
		rootLayout.addView(topBar);

		serversList = new ListView(this);
		// Height 0 with weight 1, set on both the list and the status scroller, makes them share
		// the leftover height equally.
		serversList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
		serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes data.servers directly, which matches refreshList because it
				// builds one row per config in that same order.
				ServerConfig config = data.servers.get(position);
				// Running state is keyed by uniqueId, so the tap toggles: stop if present,
				// otherwise start.
				if (data.running.containsKey(config.uniqueId))
					data.stopServer(config.uniqueId);
				else
					data.startServer(viewMain.this, config);
				// Rebuilt at once so the row's running or stopped label follows the toggle.
				refreshList();
			}
		});
		serversList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ServerConfig config = data.servers.get(position);
				// Returning false leaves the long press unhandled, so only telnet1 servers open
				// the editor.
				if (!config.type.equals("telnet1"))
					return false;
				openEditor(config.uniqueId);
				return true;
			}
		});
		rootLayout.addView(serversList);

		statusText = ViewBuilder.textView(this, "");
		ScrollView statusScroller = ViewBuilder.scrollView(this);
		statusScroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
		statusScroller.addView(statusText);
		rootLayout.addView(statusScroller);
		setContentView(rootLayout);

		statusReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Each broadcast adds one line of the form name: message.
				statusText.append(intent.getStringExtra("server_name") + ": " + intent.getStringExtra("data_message") + "\n");
				// error_stop means the server ended on its own, so its entry is removed here;
				// without this the row would keep showing running.
				if ("error_stop".equals(intent.getStringExtra("data_type"))) {
					data.running.remove(intent.getStringExtra("server_uniqueid"));
					refreshList();
				}
			}
		};
		// The action is the package_name resource followed by "update"; status broadcasts must use
		// exactly this action to arrive here.
		IntentFilter filter = new IntentFilter(getResources().getString(R.string.package_name) + "update");
		// Android 13 added the export flag argument; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(statusReceiver, filter);

		// Only a clean start runs the servers set to start directly.
		if (savedInstanceState == null)
			for (ServerConfig config : data.servers)
				if (config.keepAwake)
					data.startServer(this, config);
		// Runs last so the first rows reflect whatever data.running holds after the direct starts.
		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up servers added or edited in the editor activity before the rows are rebuilt.
		DataAccess.getInstance().reloadServers(this);
		refreshList();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no status broadcast reaches this activity's views
		// while they are being torn down.
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	/**
	 * Builds a fresh adapter on every call instead of updating one; a stopped telnet1 server named
	 * alpha shows as "alpha (telnet1) - stopped".
	 */
	final void refreshList() {
		DataAccess data = DataAccess.getInstance();
		ArrayList<String> rows = new ArrayList<String>();
		for (ServerConfig config : data.servers)
			rows.add(config.name + " (" + config.type + ") - " + (data.running.containsKey(config.uniqueId) ? "running" : "stopped"));
		serversList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Always opens viewServerTelnet, passing the server id (empty for a new one) and whether
	 * ServerUtils reports ARM support, which the editor reads as _isarmexecavailable.
	 */
	final void openEditor(String serverId) {
		startActivity(new Intent(this, viewServerTelnet.class).putExtra("_server_uniqueid", serverId)
				.putExtra("_isarmexecavailable", ServerUtils.isArmSupported(this)));
	}
}
