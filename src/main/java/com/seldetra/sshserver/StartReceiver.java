package com.seldetra.sshserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Starts the servers with "Start on boot" after boot, and those bound to a wifi network when it
 * connects; stops those when it is gone.
 */
public final class StartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DataAccess data = DataAccess.getInstance();
		data.reloadServers(context);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			for (ServerConfig config : data.servers)
				if (config.startOnBoot)
					data.startServer(context, config);
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			for (ServerConfig config : data.servers) {
				if (!config.autoRestart)
					continue;
				// getSSID gives a UTF-8 name in double quotes; the field may hold it with or without them.
				if (network != null && network.isConnected() && (config.bindAddress.equals(wifi.getSSID())
						|| ("\"" + config.bindAddress + "\"").equals(wifi.getSSID()) || config.bindAddress.equals(wifi.getBSSID())))
					data.startServer(context, config);
				else
					data.stopServer(config.uniqueId);
			}
		}
	}
}
