/*
 * Gives code that holds an activity one way to read the current wifi connection details, through
 * the application context's wifi service.
 */
package com.seldetra.sshserver;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

final class ActivityHelper {

	final Activity activity;

	ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public final WifiInfo getWifiInfo() {
		return ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}
}
