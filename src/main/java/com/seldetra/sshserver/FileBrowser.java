package com.seldetra.sshserver;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file picker: listView shows ".." and then the folders and files of the current folder.
 */
final class FileBrowser {

	public ListView listView;
	private File currentDir;
	private final ArrayList<File> entries = new ArrayList<File>();

	public final AlertDialog.Builder createDialog(Context context, String title, String startDir) {
		listView = new ListView(context);
		currentDir = new File(startDir);
		fill(context);
		return new AlertDialog.Builder(context).setTitle(title).setView(listView);
	}

	/**
	 * Opens the tapped folder (or the parent for "..") in place and returns null; for a file it
	 * returns its absolute path.
	 */
	public final String getPath(int position, Context context) {
		File file = position == 0 ? currentDir.getParentFile() : entries.get(position - 1);
		if (file == null)
			return null;
		if (file.isDirectory()) {
			currentDir = file;
			fill(context);
			return null;
		}
		return file.getAbsolutePath();
	}

	private void fill(Context context) {
		entries.clear();
		File[] files = currentDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				if (file.isDirectory())
					entries.add(file);
			for (File file : files)
				if (!file.isDirectory())
					entries.add(file);
		}
		ArrayList<String> rows = new ArrayList<String>();
		rows.add("..");
		for (File file : entries)
			rows.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}
}
