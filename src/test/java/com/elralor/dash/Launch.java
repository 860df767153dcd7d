/*
 * Prints, rather than asserts, what the app shows at start. It prints the warning's texts, the
 * dashboard after OK, the latest toast, the latest dialog if it is showing, and the dashboard
 * twice more 1.5 s apart. It reuses Dash for launch, answer, texts and idle, and destroys the
 * activity at the end so background threads stop.
 */
package com.elralor.dash;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elralor.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, Android's host here (not a test; run it with
 * mvn -q test -Dtest=Launch): the launcher starts MainActivity, the warning is shown and
 * accepted, and what the dashboard and its dialog show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Dash dash = Dash.launch();
		WarningActivity warning = dash.warning();
		print("Warning", warning.getWindow().getDecorView(), warning);
		dash.answer(warning, R.id.buttonWarningOK);
		print("Dashboard", dash.main.getWindow().getDecorView(), dash.main);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print("Dialog", dialog.getWindow().getDecorView(), dash.main);
		}
		// A debug build replays assets/MockData.txt meanwhile: one batch a second.
		for (int i = 1; i <= 2; i++) {
			long end = System.currentTimeMillis() + 1500;
			// Sleeping in 50 ms steps while idling lets updates posted by the replay thread reach
			// the views in real time.
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				Dash.idle();
			}
			print("Dashboard after " + (1.5 * i) + " s", dash.main.findViewById(android.R.id.content), dash.main);
		}
		dash.controller.destroy();
	}

	private static void print(String title, View root, Activity a) {
		System.out.println("== " + title + " ==");
		for (TextView v : Dash.texts(root)) {
			// A view with no id has getId() of View.NO_ID, which is negative, so it prints as '-'.
			String id = v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : "-";
			System.out.println(id + ": " + v.getText());
		}
	}
}
