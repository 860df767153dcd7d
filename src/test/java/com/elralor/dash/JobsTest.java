/*
 * Starts the app through the launcher and the warning, then checks each job a user sees. The jobs
 * covered are gauges fed by module lines, the connection dialog, the silence watchdog, logging,
 * replay without a module, settings, calibration and the menu actions. Each test builds its own
 * Dash. destroy runs after every test on whatever Dash was left; tests that destroy it themselves
 * null the field so it is not destroyed twice.
 */
package com.elralor.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelUuid;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elralor.dash.communication.MockReader;
import com.elralor.dashboard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** One test for each job of the app, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Dash dash;

	@After
	public void destroy() {
		if (dash != null) {
			dash.controller.destroy();
		}
	}

	@Test
	public void launchShowsTheSafetyWarning() {
		dash = Dash.launch();
		// MainActivity starts the warning for a result with request code 1.
		assertEquals(1, shadowOf(dash.main).peekNextStartedActivityForResult().requestCode);
		WarningActivity warning = dash.warning();
		String text = warning.getString(R.string.warning);
		assertTrue(text.contains("not a certified flight instrument"));
		// The warning text must be the first shown, non-empty text under the content view, so no
		// other label may come before it.
		assertEquals(text, Dash.texts(warning.findViewById(android.R.id.content)).get(0).getText().toString());
		assertEquals("OK", ((Button)warning.findViewById(R.id.buttonWarningOK)).getText().toString());
		assertEquals("Cancel", ((Button)warning.findViewById(R.id.buttonWarningCancel)).getText().toString());
	}

	@Test
	public void acceptShowsTheDashboardAsThePreferencesSay() {
		// Preferences are written before start so the dashboard reads them when it is created:
		// 0.62137 selects the mph face, and 12 appears as 12.0 in the level field.
		Dash.prefs().edit().putString("pref_speed_unit", "0.62137").putString("pref_fuelLevel", "12").commit();
		dash = Dash.start(true);
		// Each name is a line prefix the parser must route; getGauge gives null for a name that
		// has no gauge.
		for (String key : new String[] { "D1", "D2", "D3", "D4", "D5", "D6", "D7", "D8", "D9", "D10", "D12", "D15", "D18" }) {
			assertNotNull(key, dash.main.getIp().getGauge(key));
		}
		assertEquals(R.drawable.airspeed_mph, Dash.face(dash.main.findViewById(R.id.RelativeLayout1)));
		assertEquals("0.0 °C", dash.text(R.id.TextView01));
		assertEquals("0.0 °C", dash.text(R.id.TextView02));
		assertEquals(R.drawable.oil_bar, Dash.face(dash.main.findViewById(R.id.relativeLayout1)));
		assertEquals("12.0", dash.text(R.id.EditText01));
		assertFalse(dash.main.isFinishing());
	}

	@Test
	public void denyLeaves() {
		dash = Dash.launch();
		dash.answer(dash.warning(), R.id.buttonWarningCancel);
		assertTrue(dash.main.isFinishing());
	}

	@Test
	public void linesFromTheModuleReachTheGauges() throws Exception {
		dash = Dash.start(true);
		// The module was paired before start, so accepting the warning connects its socket and no
		// connection dialog appears.
		assertTrue(Dash.socket().isConnected());
		assertFalse(dash.showing("ConnectionDialog"));
		dash.send("D2=2450");
		// The line passes through the pipe and the reader thread before reaching the view, so the
		// check polls instead of reading once.
		Dash.await(() -> dash.text(R.id.textView2).equals("2450"));
	}

	@Test
	public void everyGaugeShowsItsLine() throws Exception {
		Dash.prefs().edit().putString("pref_fuelLevel", "50").commit();
		dash = Dash.start(true);
		dash.send("D12=95000", "D9=355", "D2=2450", "D3=650", "D4=640", "D5=160", "D6=158", "D10=13.8",
				"D18=90.5", "D1=1000", "D7=5300", "D15=4350", "D8=64 bar");
		// D8 is the last line sent, so once its input text shows, every earlier line has been
		// applied.
		Dash.await(() -> dash.text(R.id.textView5).equals("input: 64.0"));
		// Default preferences apply here: pressure 95000 gives 538 m, 355 on D9 gives 103 km/h,
		// and 90.5 on D18 shows as 01:30.
		assertEquals("D12=950.0", dash.text(R.id.textView02));
		assertEquals("538 m", dash.text(R.id.TextView03));
		assertEquals("538.3 m/s", dash.text(R.id.textView3));
		assertEquals("103 km/h", dash.text(R.id.textView1));
		assertEquals("2450", dash.text(R.id.textView2));
		assertEquals("650 °C", dash.text(R.id.pb1_val));
		assertEquals("640 °C", dash.text(R.id.pb2_val));
		assertEquals("160 °C", dash.text(R.id.pb3_val));
		assertEquals("158 °C", dash.text(R.id.pb4_val));
		assertEquals("Battery: 13.8V", dash.text(R.id.textBattery));
		assertEquals("Total Time: 01:30", dash.text(R.id.textViewDuration));
		// 1000 pulses at the default 0.000565 L each take 50 L down to 49.435 L, shown as 49.4.
		assertEquals("1017.0L/h\n49.4L", dash.text(R.id.textFuelFlow));
		assertEquals("84.0 °C", dash.text(R.id.TextView01));
		assertEquals("89.0 °C", dash.text(R.id.TextView02));
		assertEquals("3.5 Bar", dash.text(R.id.TextView04));
		// 103 km/h at 1.8 degrees each; 2450 rpm at 180 degrees for 5000, from -90
		assertEquals(-174.6f, Dash.needle((ImageView)dash.main.findViewById(R.id.imageView1)), 0.01f);
		assertEquals(-1.8f, Dash.needle((ImageView)dash.main.findViewById(R.id.imageView4)), 0.01f);
		// Both readings lie inside their ranges, so both bars are tinted GREEN.
		assertEquals(Dash.GREEN, Dash.colour((ProgressBar)dash.main.findViewById(R.id.rangeBar3)));
		assertEquals(Dash.GREEN, Dash.colour((ProgressBar)dash.main.findViewById(R.id.vertical_progressbar)));
	}

	@Test
	public void withoutAModuleTheConnectionDialogConnects() throws Exception {
		// another paired device is not the module
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setUuids(new ParcelUuid[] { new ParcelUuid(Dash.SERIAL) });
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		// Only the phone is bonded, so no HC-06 is found and the connection dialog opens.
		dash = Dash.start(false);
		assertTrue(dash.showing("ConnectionDialog"));
		// The module is paired only now, so a connected socket afterwards can come only from
		// Connect calling reconnectBT.
		Dash.pairModule();
		dash.click("ConnectionDialog", DialogInterface.BUTTON_POSITIVE);
		assertTrue(Dash.socket().isConnected());
		assertFalse(dash.showing("ConnectionDialog"));
	}

	@Test
	public void connectionDialogCancelClosesIt() {
		dash = Dash.start(false);
		dash.click("ConnectionDialog", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dash.showing("ConnectionDialog"));
	}

	@Test
	public void silenceForFiveSecondsAsksToReconnect() throws Exception {
		dash = Dash.start(true);
		BluetoothSocket socket = Dash.socket();
		// After this one line the module stays silent; await's 12 s outlasts the five seconds of
		// silence, by which time the dialog has to show and the socket has to be closed.
		dash.send("D2=2450");
		Dash.await(() -> dash.showing("ConnectionDialog"));
		assertFalse(socket.isConnected());
	}

	@Test
	public void silenceInTheBackgroundAsksToReconnectOnReturn() throws Exception {
		dash = Dash.start(true);
		BluetoothSocket socket = Dash.socket();
		dash.send("D2=2450");
		Dash.await(() -> dash.text(R.id.textView2).equals("2450"));
		// pause, saveInstanceState and stop is the order Android uses to send an activity to the
		// background; the socket must close while the activity is stopped.
		dash.controller.pause().saveInstanceState(new Bundle()).stop();
		Dash.await(() -> !socket.isConnected());
		// Returning to the foreground must bring up the dialog once the looper has run.
		dash.controller.restart().start().resume();
		Dash.idle();
		assertTrue(dash.showing("ConnectionDialog"));
	}

	@Test
	public void aBrokenLinkSaysSo() throws Exception {
		dash = Dash.start(true);
		PipedOutputStream module = shadowOf(Dash.socket()).getInputStreamFeeder();
		// The module's side ends: the next read finds its writer dead.
		Thread sender = new Thread(() -> {
			try {
				module.write("D2=2450\n".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// join makes sure the writer thread is dead before the reader asks for more, so the read
		// after this line fails as a broken pipe.
		sender.start();
		sender.join();
		Dash.await(() -> "BT connection lost".equals(ShadowToast.getTextOfLatestToast()));
		// The line written before the break still reached its gauge.
		assertEquals("2450", dash.text(R.id.textView2));
	}

	@Test
	public void everyLineIsLogged() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dash = Dash.start(true);
		File log = new File(Environment.getExternalStorageDirectory(), "avidash/log.txt");
		// Each line is 9 bytes, so 1200 lines make 10800 bytes, just past the 10000-byte check;
		// the values cycle from 10.5 to 14.5.
		String[] lines = new String[1200];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "D10=" + (10 + i % 5) + ".5";
		}
		dash.send(lines);
		Dash.await(() -> log.length() > 10000);
		String logged = new String(Files.readAllBytes(log.toPath()));
		// Lines are logged unchanged and in arrival order.
		assertTrue(logged.startsWith("D10=10.5\nD10=11.5\n"));
	}

	@Test
	public void aDebugBuildReplaysRecordedDataUntilDestroyed() throws Exception {
		dash = Dash.start(false);
		// Without a module the dashboard shows recorded data; seeing 13.8 and then 13.9 proves the
		// replay advances.
		Dash.await(() -> dash.text(R.id.textBattery).equals("Battery: 13.8V"));
		Dash.await(() -> dash.text(R.id.textBattery).equals("Battery: 13.9V"));
		assertEquals("D12=949.6", dash.text(R.id.textView02));
		dash.controller.destroy();
		dash = null;
		// Every live MockReader thread must end within 5 s of destroy.
		for (Thread replay : Thread.getAllStackTraces().keySet()) {
			if (replay instanceof MockReader) {
				replay.join(5000);
				assertFalse(replay.isAlive());
			}
		}
	}

	@Test
	public void settingsReachTheLiveGauges() {
		dash = Dash.start(true);
		// The settings item starts SettingsActivity for a result, and the settings screen is built
		// from that intent.
		shadowOf(dash.main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(dash.main).getNextStartedActivityForResult().intent).setup().get();
		assertNotNull(settings.findPreference("pref_oilpressure_low"));
		// While the settings screen is shown, committed changes reach the live gauges: factor 1.8
		// switches the EGT face to Fahrenheit, and the low oil pressure bound moves to 3.5.
		Dash.prefs().edit().putString("pref_temperature_unit", "1.8").putString("pref_oilpressure_low", "3.5").commit();
		assertEquals(R.drawable.egt_f, Dash.face(dash.main.findViewById(R.id.relativeLayout4)));
		// 3.2 bar is below the new range of 3.5 to 4.5
		dash.main.getIp().setGauge("D8=58");
		assertEquals("3.2 Bar", dash.text(R.id.TextView04));
		// A reading below the range tints the bar yellow.
		assertEquals(Color.YELLOW, Dash.colour((ProgressBar)dash.main.findViewById(R.id.rangeBar1)));
	}

	@Test
	public void calibrationSetsAndSavesTheFuelFlowConstant() throws Exception {
		dash = Dash.start(true);
		// 1000 pulses at Start and 4540 at Stop mean 3540 pulses counted during the calibration.
		dash.main.getIp().setGauge("D1=1000");
		shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
		Dash.idle();
		// On first opening, the dialog offers Start.
		assertEquals("Start", ((AlertDialog)dash.dialog("FuelFlowCalibrationDialog")).getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dash.click("FuelFlowCalibrationDialog", DialogInterface.BUTTON_POSITIVE);
		dash.main.getIp().setGauge("D1=4540");
		shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
		Dash.idle();
		((EditText)dash.dialog("FuelFlowCalibrationDialog").findViewById(R.id.editTextFuelFlowCalibration)).setText("2.0");
		// Stop divides the litres typed in by the counted pulses, stores the result as the
		// constant and applies it to the fuel flow gauge.
		dash.click("FuelFlowCalibrationDialog", DialogInterface.BUTTON_POSITIVE);
		// 2.0 over 3540 pulses
		assertEquals(String.valueOf(2f / 3540f), Dash.prefs().getString("pref_fuelFlowConstant", null));
		assertEquals(2f / 3540f, SettingsActivity.getFuelFlow().getK(), 0f);
	}

	@Test
	public void zeroAirSpeedMovesAndSavesTheOffset() throws Exception {
		dash = Dash.start(true);
		dash.main.getIp().setGauge("D9=360");
		float shown = SettingsActivity.getAirSpeed().getValue();
		shadowOf(dash.main).clickMenuItem(R.id.action_setZeroAirSpeed);
		// After zeroing, the stored compensation cancels the speed shown before, so the same
		// reading shows 0 km/h.
		assertEquals("" + (-144f - shown), Dash.prefs().getString("pref_airspeedCompensation", null));
		dash.main.getIp().setGauge("D9=360");
		assertEquals("0 km/h", dash.text(R.id.textView1));
	}

	@Test
	public void zeroAltitudeTakesTheReferencePressure() throws Exception {
		dash = Dash.start(true);
		dash.main.getIp().setGauge("D12=101325");
		// This dashboard view shares the id buttonWarningOK. Clicking it takes the current
		// pressure as the reference, so 101325 Pa appears as 1013.
		dash.main.findViewById(R.id.buttonWarningOK).performClick();
		assertEquals("1013", dash.text(R.id.editText1));
	}

	@Test
	public void typingTheFuelLevelUpdatesAndSavesIt() {
		dash = Dash.start(true);
		((EditText)dash.main.findViewById(R.id.EditText01)).setText("40");
		// Typing sets the level and saves it at once; no pulses have come in, so the flow reads
		// 0.0.
		assertEquals("0.0L/h\n40.0L", dash.text(R.id.textFuelFlow));
		assertEquals("40.0", Dash.prefs().getString("pref_fuelLevel", null));
	}

	@Test
	public void showMessageStopsTheReaderAndShowsTheText() throws Exception {
		dash = Dash.start(true);
		BluetoothSocket socket = Dash.socket();
		// The message shows as a toast, and the reader's socket closes in the background.
		dash.main.showMessage("Check the module");
		assertEquals("Check the module", ShadowToast.getTextOfLatestToast());
		Dash.await(() -> !socket.isConnected());
	}

	@Test
	public void exitFinishesAndDisarmsTheWatchdog() throws Exception {
		dash = Dash.start(true);
		dash.send("D2=2450");
		Dash.await(() -> dash.text(R.id.textView2).equals("2450"));
		// Exit finishes the activity. After destroy the test watches for 6 s, longer than the 5 s
		// silence limit, to see that no thread throws.
		shadowOf(dash.main).clickMenuItem(R.id.action_exit);
		assertTrue(dash.main.isFinishing());
		dash.controller.destroy();
		dash = null;
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught exception on any thread lands in thrown, and the previous handler is put
		// back even if the wait is interrupted.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		try {
			for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end && thrown.get() == null;) {
				Thread.sleep(50);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(thrown.get());
	}
}
