package com.seldetra.sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, the Android host here: launches the launcher activity and,
 * given -Dtelnet.port, does the user's part on the real screens (Add, name, port, custom shell
 * /bin/sh -i, an optional user, Save, tap the new row). Then it prints each status line as it
 * comes, for -Drun.seconds (default 3600) or until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		ActivityController<viewMain> controller = Robolectric.buildActivity(viewMain.class).setup();
		viewMain launcher = controller.get();
		String port = System.getProperty("telnet.port");
		if (port != null) {
			((ViewGroup) launcher.topButtonBar.getChildAt(1)).getChildAt(0).performClick();
			viewServerTelnet editor = Robolectric.buildActivity(viewServerTelnet.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
			String name = System.getProperty("telnet.name", "telnet");
			editor.serverNameEdit.setText(name);
			editor.portEdit.setText(port);
			editor.customShellCheck.setChecked(true);
			editor.shellCommandEdit.setText("/bin/sh");
			editor.shellArgsEdit.setText("-i");
			if (System.getProperty("telnet.user") != null) {
				DataAccess.getInstance().addUser(editor);
				ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
				((EditText) fields.getChildAt(1)).setText(System.getProperty("telnet.user"));
				((EditText) fields.getChildAt(3)).setText(System.getProperty("telnet.password", ""));
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			editor.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().resume();
			for (int i = 0; i < DataAccess.getInstance().servers.size(); i++)
				if (DataAccess.getInstance().servers.get(i).name.equals(name))
					launcher.serversList.performItemClick(null, i, i);
		}

		long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 3600);
		int printed = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String status = launcher.statusText.getText().toString();
			System.out.print(status.substring(printed));
			System.out.flush();
			printed = status.length();
			Thread.sleep(200);
		}
	}
}
