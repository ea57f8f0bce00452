package com.seldetra.sshserver;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ServerUtils {

	private static final String CONFIG_FILE = "servers.ser";

	/**
	 * Splits on the literal delimiter, not a regular expression.
	 */
	public static String[] split(String text, String delimiter) {
		return text.split(Pattern.quote(delimiter));
	}

	/**
	 * Reads the stored list; a new empty list when there is none or it can't be read.
	 */
	public static ConfigList loadConfigList(Context context) {
		File file = new File(getDataDir(context), CONFIG_FILE);
		if (!file.exists())
			return new ConfigList();
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (ConfigList) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new ConfigList();
		}
	}

	public static void saveConfigList(Context context, ConfigList configList) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getDataDir(context), CONFIG_FILE)));
			try {
				out.writeObject(configList);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			showAlert(context, "Error", "The settings could not be saved: " + e.getMessage());
		}
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * True when ip is the entry itself, or starts with it where the entry is not a whole IPv4
	 * address: "192.168.1." admits 192.168.1.20, "10.0.0.1" admits only 10.0.0.1.
	 */
	public static boolean ipMatches(String ip, String entry) {
		return ip.equals(entry) || (entry.split("\\.").length < 4 && ip.startsWith(entry));
	}

	public static boolean isPortAvailable(int port) {
		try {
			ServerSocket socket = new ServerSocket(port);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String generateUniqueId() {
		return UUID.randomUUID().toString();
	}

	public static String getDataDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static boolean isArmSupported(Context context) {
		return Build.CPU_ABI.startsWith("arm");
	}
}
