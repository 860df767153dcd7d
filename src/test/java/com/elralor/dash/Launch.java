package com.elralor.dash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Intent warningIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, warningIntent).setup().get();
		System.out.println("== Warning ==");
		print(warning.getWindow().getDecorView(), warning);
		warning.findViewById(com.elralor.dashboard.R.id.buttonWarningOK).performClick();
		shadowOf(main.get()).receiveResult(warningIntent, shadowOf(warning).getResultCode(),
				shadowOf(warning).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Dashboard ==");
		print(main.get().getWindow().getDecorView(), main.get());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog ==");
			print(dialog.getWindow().getDecorView(), main.get());
		}
		// A debug build replays assets/MockData.txt meanwhile: one batch a second.
		for (int i = 1; i <= 2; i++) {
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== Dashboard after " + (1.5 * i) + " s ==");
			print(main.get().findViewById(android.R.id.content), main.get());
		}
		main.destroy();
	}

	private static void print(View v, Activity a) {
		if (v instanceof TextView && v.isShown() && ((TextView)v).getText().length() > 0) {
			String id = v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : "-";
			System.out.println(id + ": " + ((TextView)v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				print(((ViewGroup)v).getChildAt(i), a);
			}
		}
	}
}
