/*
 * Drives MainActivity through Robolectric. launch builds it from a launcher intent, and warning
 * and answer play the WarningActivity round trip back into it. start adds the OK answer,
 * optionally after pairing the shadow module. Module bytes enter through the shadow socket's input
 * feeder in send. The checks read views, dialogs by fragment tag, preferences, bar tints,
 * background resource ids and needle angles. The reader runs on its own thread, so await polls in
 * real time while draining the main looper so that posted UI updates land.
 */
package com.elralor.dash;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The tests' start: the launcher starts MainActivity and the warning is answered, as Android does
 * it. The HC-06 module is Robolectric's Bluetooth shadows: a bonded device named HC-06 whose
 * connected socket takes the lines the module would send.
 */
class Dash {
	/**
	 * The UUID the paired device advertises and the one socket() asks for, so both reach the same
	 * shadow socket.
	 */
	static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final String ADDRESS = "00:14:03:05:59:7A";
	/** The gauges' colour for a reading inside its range. */
	static final int GREEN = Color.rgb(0, 128, 0);

	final ActivityController<MainActivity> controller;
	final MainActivity main;

	private Dash(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.main = controller.get();
	}

	/** MainActivity started from the launcher, showing the warning. */
	static Dash launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the whole start-up sequence, so MainActivity has already asked for the
		// warning when this returns.
		return new Dash(Robolectric.buildActivity(MainActivity.class, launcher).setup());
	}

	/** The dashboard after OK on the warning, with or without a paired module. */
	static Dash start(boolean module) {
		if (module) {
			// Pairing comes before launch so the module is bonded when OK is answered; a module
			// paired later is only reached through the Connect button.
			pairModule();
		}
		Dash dash = launch();
		dash.answer(dash.warning(), com.elralor.dashboard.R.id.buttonWarningOK);
		return dash;
	}

	static void pairModule() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName("HC-06");
		shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(SERIAL) });
		// Replaces the adapter's bonded set, so any device bonded earlier in the same test is
		// dropped.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/** The module's socket: the shadows hand the same one to every caller. */
	static BluetoothSocket socket() throws IOException {
		return ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(SERIAL);
	}

	/** The warning that MainActivity started, on the screen. */
	WarningActivity warning() {
		// The warning is built from the very intent MainActivity started for a result, so it sees
		// what the real one would.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
	}

	/** Clicks a button of the warning and hands its result back to MainActivity. */
	void answer(WarningActivity warning, int button) {
		warning.findViewById(button).performClick();
		// receiveResult matches the warning's intent to the pending request and delivers the
		// result code and data to MainActivity.
		shadowOf(main).receiveResult(warning.getIntent(), shadowOf(warning).getResultCode(),
				shadowOf(warning).getResultIntent());
		// Runs whatever MainActivity posted in response before the caller checks anything.
		idle();
	}

	/** Sends lines from the module, as the test's thread, which stays alive. */
	void send(String... lines) throws IOException {
		// socket() always yields the same socket, so this feeder is the pipe MainActivity's reader
		// reads. A PipedInputStream reports a broken pipe once its writer thread is dead and the
		// buffer is empty, which is why the writing thread must stay alive.
		PipedOutputStream module = shadowOf(socket()).getInputStreamFeeder();
		for (String line : lines) {
			module.write((line + "\n").getBytes());
		}
		// Flushing wakes the reading side so the lines are available at once.
		module.flush();
	}

	/** The text views under a view that are shown and not empty, in the order of the layout. */
	static List<TextView> texts(View v) {
		List<TextView> texts = new ArrayList<TextView>();
		// isShown needs the view and all its ancestors visible and attached, so hidden labels and
		// empty ones are skipped.
		if (v instanceof TextView && v.isShown() && ((TextView)v).getText().length() > 0) {
			texts.add((TextView)v);
		}
		// Depth-first over children in index order, which yields layout order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup)v).getChildAt(i)));
		}
		return texts;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	Dialog dialog(String tag) {
		return ((DialogFragment)main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	boolean showing(String tag) {
		// The fragment is checked first because dialog() would fail with a NullPointerException
		// when no fragment has the tag.
		return main.getSupportFragmentManager().findFragmentByTag(tag) != null && dialog(tag).isShowing();
	}

	/**
	 * button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; idling afterwards lets the
	 * dismissal and any posted work run.
	 */
	void click(String tag, int button) {
		((AlertDialog)dialog(tag)).getButton(button).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	/** Waits, in real time and for at most 12 s, until the condition holds on the main thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Uses the wall clock, not Robolectric's paused clock, because the reader and other
		// background threads run in real time.
		long end = System.currentTimeMillis() + 12000;
		while (System.currentTimeMillis() < end) {
			// Idling before each check lets updates posted by those threads run first; a condition
			// that already holds returns without any sleep.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in 12 s");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour a range bar is tinted with. */
	static int colour(ProgressBar bar) {
		// Layer 0 of the progress drawable is the track. The tint sits on the nine-patch's paint
		// or on the drawable itself, and the cast expects a PorterDuffColorFilter either way.
		Drawable track = ((LayerDrawable)bar.getProgressDrawable()).getDrawable(0);
		ColorFilter filter = track instanceof NinePatchDrawable
				? ((NinePatchDrawable)track).getPaint().getColorFilter() : track.getColorFilter();
		return ((PorterDuffColorFilter)filter).getColor();
	}

	/** The drawable a view's background was made from. */
	static int face(View v) {
		// Robolectric records the resource id each drawable was loaded from, so faces are compared
		// by id rather than by pixels.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The angle where a needle's rotation ends, in degrees. */
	static float needle(ImageView v) {
		Animation a = v.getAnimation();
		// Runs the animation to just past its end from a fixed start time, so the transformation
		// holds its final rotation whatever the real clock says.
		a.initialize(10, 10, 10, 10);
		a.setStartTime(0);
		Transformation t = new Transformation();
		a.getTransformation(a.getDuration() + 1, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// For a rotation by θ the matrix holds cos θ at MSCALE_X and sin θ at MSKEW_Y, so atan2
		// returns the end angle between -180 and 180 degrees.
		return (float)Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
	}
}
