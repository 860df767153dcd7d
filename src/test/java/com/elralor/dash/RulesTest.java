/*
 * Checks the rules the dashboard's jobs depend on: line parsing, range colours, unit factors,
 * clamps, fuel arithmetic, calibration, settings validation, recreation and layout sizing. Most
 * tests feed lines straight to the parser on the main thread, so results can be read at once
 * without the reader thread or await; only the log test sends through the module socket. Every
 * test sets dash, and destroy relies on that.
 */
package com.elralor.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elralor.dash.gauges.AirSpeed;
import com.elralor.dash.gauges.Altimeter;
import com.elralor.dash.gauges.BarMeter;
import com.elralor.dash.gauges.FuelFlow;
import com.elralor.dash.gauges.OilTemp;
import com.elralor.dash.gauges.WaterTemp;
import com.elralor.dashboard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The rules and error paths that the jobs rest on, on the dashboard as init joins it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Dash dash;

	@After
	public void destroy() {
		dash.controller.destroy();
	}

	private void line(String line) {
		// Parses synchronously, bypassing the socket and the reader thread.
		dash.main.getIp().setGauge(line);
	}

	private int colour(int bar) {
		return Dash.colour((ProgressBar)dash.main.findViewById(bar));
	}

	@Test
	public void aLineIsNameEqualsValueWithAnOptionalUnit() {
		dash = Dash.start(true);
		// A unit after a space is ignored, and only the number is used.
		line("D10=12.6 V");
		assertEquals("Battery: 12.6V", dash.text(R.id.textBattery));
		// Each of these lines is dropped without touching the battery: an unknown name, no '=', no
		// value, a non-number and no name.
		line("D99=3.0");
		line("D10");
		line("D10=");
		line("D10=volts");
		line("=11.0");
		assertEquals("Battery: 12.6V", dash.text(R.id.textBattery));
		assertEquals(12.6f, dash.main.getIp().getGauge("D10").getInputValue(), 0f);
	}

	@Test
	public void airSpeedColoursBelowInsideAndAboveTheRange() {
		dash = Dash.start(true);
		AirSpeed airSpeed = (AirSpeed)dash.main.getIp().getGauge("D9");
		// each bound right after a colour of the other side
		int[] values = { 121, 120, 54, 55 };
		int[] colours = { Color.RED, Dash.GREEN, Color.YELLOW, Dash.GREEN };
		for (int i = 0; i < values.length; i++) {
			airSpeed.setProgress(values[i]);
			// setProgress takes the speed directly: 121 above and 54 below show red and yellow,
			// while 120 and 55 stay green.
			assertEquals("" + values[i], colours[i], colour(R.id.rangeBar2));
		}
	}

	@Test
	public void barMeterColoursBelowInsideAndAboveTheRange() {
		dash = Dash.start(true);
		// 751 is tinted red and 399.9 yellow, while 750.9 and 400 remain green.
		String[] lines = { "D3=751", "D3=750.9", "D3=399.9", "D3=400" };
		int[] colours = { Color.RED, Dash.GREEN, Color.YELLOW, Dash.GREEN };
		for (int i = 0; i < lines.length; i++) {
			line(lines[i]);
			assertEquals(lines[i], colours[i], colour(R.id.vertical_progressbar));
		}
	}

	@Test
	public void speedFactorsChooseLabelAndFace() {
		dash = Dash.start(true);
		AirSpeed airSpeed = (AirSpeed)dash.main.getIp().getGauge("D9");
		View frame = dash.main.findViewById(R.id.RelativeLayout1);
		// Factor 0.62137 selects mph, so 360 on D9 reads 66 mph.
		airSpeed.setUnitConstant(0.62137f);
		line("D9=360");
		assertEquals("66 mph", dash.text(R.id.textView1));
		assertEquals(R.drawable.airspeed_mph, Dash.face(frame));
		// no face for knots: the label changes, the face stays
		airSpeed.setUnitConstant(0.539957f);
		line("D9=360");
		assertEquals("58 kt", dash.text(R.id.textView1));
		assertEquals(R.drawable.airspeed_mph, Dash.face(frame));
	}

	@Test
	public void temperatureFactorsChooseLabelAndFaceAndScaleTheText() {
		dash = Dash.start(true);
		((BarMeter)dash.main.getIp().getGauge("D3")).setUnitConstant(1.8f);
		((WaterTemp)dash.main.getIp().getGauge("D7")).setUnitConstant(1.8f);
		((OilTemp)dash.main.getIp().getGauge("D15")).setUnitConstant(1.8f);
		// Each temperature gauge takes the factor 1.8 separately.
		line("D3=90");
		// 90 degrees times 1.8 plus 32 gives 194 F.
		assertEquals("194 F", dash.text(R.id.pb1_val));
		assertEquals(R.drawable.egt_f, Dash.face(dash.main.findViewById(R.id.relativeLayout4)));
		// 2993 reads 99.7 degrees, truncated before scaling
		line("D7=2993");
		assertEquals("210.2 F", dash.text(R.id.TextView01));
		assertEquals(R.drawable.water_oil_f, Dash.face(dash.main.findViewById(R.id.RelativeLayout03)));
		// 89 degrees
		line("D15=4350");
		assertEquals("192.2 F", dash.text(R.id.TextView02));
	}

	@Test
	public void altimeterDividesByItsFactor() {
		dash = Dash.start(true);
		Altimeter altimeter = (Altimeter)dash.main.getIp().getGauge("D12");
		altimeter.setUnitConstant(0.3048f);
		// Factor 0.3048 switches the face to feet at once, before any reading.
		assertEquals(R.drawable.altimeter_feet, Dash.face(dash.main.findViewById(R.id.LinearLayout02)));
		// the reference pressure itself is altitude 0, so the compensation is the altitude
		altimeter.setCompensation(1000f);
		line("D12=101300");
		// 1000 m divided by 0.3048 is 3280.8, shown rounded as 3281 feet.
		assertEquals("3281 feet", dash.text(R.id.TextView03));
		altimeter.setCompensation(2500f);
		line("D12=101300");
		assertEquals(90f, Dash.needle((ImageView)dash.main.findViewById(R.id.pin2)), 0.01f);
	}

	@Test
	public void fuelFlowDropsAReadingThatEmptiesTheTank() {
		Dash.prefs().edit().putString("pref_fuelLevel", "10").commit();
		dash = Dash.start(true);
		line("D1=1000");
		String shown = dash.text(R.id.textFuelFlow);
		// 20000 pulses are 11.3 L
		line("D1=20000");
		// With 10 L in the tank the reading would empty it, so the text stays and the saved level
		// keeps only the 0.565 L from the first 1000 pulses.
		assertEquals(shown, dash.text(R.id.textFuelFlow));
		assertEquals("" + (10f - 1000 * 0.000565f), Dash.prefs().getString("pref_fuelLevel", null));
	}

	@Test
	public void fuelFlowAveragesTheLastThreeSteps() {
		Dash.prefs().edit().putString("pref_fuelLevel", "50").commit();
		dash = Dash.start(true);
		((FuelFlow)dash.main.getIp().getGauge("D1")).setK(0.01f);
		// With k of 0.01, each of the three steps counts one pulse; the level text stays 50.0
		// because a few hundredths of a litre round away.
		line("D1=1");
		line("D1=2");
		line("D1=3");
		assertEquals("36.0L/h\n50.0L", dash.text(R.id.textFuelFlow));
	}

	@Test
	public void gallonsMoveTheNeedleAndSaveTheLevelInLitres() {
		// a 60 L tank holding 50 L, shown in gallons
		Dash.prefs().edit().putString("pref_fuel_consumption_unit", "3.78541").putString("pref_fuelTankSize", "60")
				.putString("pref_fuelLevel", "50").commit();
		dash = Dash.start(true);
		// The level field shows litres divided by 3.78541, so 50 L appears as about 13.21.
		assertEquals(50f / 3.78541f, Float.valueOf(dash.text(R.id.EditText01)), 0.001f);
		// 1000 pulses are 0.565 L
		line("D1=1000");
		// The level is saved in litres whichever unit is shown.
		assertEquals(50f - 0.565f, Float.valueOf(Dash.prefs().getString("pref_fuelLevel", null)), 0.001f);
		// The needle maps litres over the tank size onto 145 degrees from -72: 49.435 L of 60
		// gives about 47.47 degrees.
		assertEquals((50f - 0.565f) * 145f / 60f - 72f, Dash.needle((ImageView)dash.main.findViewById(R.id.ImageView01)), 0.01f);
	}

	@Test
	public void fuelUnitChangeConvertsTheTypedLevel() {
		dash = Dash.start(true);
		FuelFlow fuel = (FuelFlow)dash.main.getIp().getGauge("D1");
		((EditText)dash.main.findViewById(R.id.EditText01)).setText("40");
		// The typed 40 is held in one unit and divided by the factor only for display: factor 4
		// shows 10.0, and factor 1 shows 40.0 again.
		fuel.setUnitConstant(4f);
		assertEquals("10.0", dash.text(R.id.EditText01));
		fuel.setUnitConstant(1f);
		assertEquals("40.0", dash.text(R.id.EditText01));
	}

	@Test
	public void clampsKeepReadingsOnTheScale() {
		dash = Dash.start(true);
		line("D8=1000");
		// The pressure text caps at 6.3 bar and the bar at progress 62.
		assertEquals("6.3 Bar", dash.text(R.id.TextView04));
		assertEquals(62, ((ProgressBar)dash.main.findViewById(R.id.rangeBar1)).getProgress());
		line("D8=0");
		assertEquals("0.0 Bar", dash.text(R.id.TextView04));
		// The temperature falls as the input rises: a tiny input clamps to 125 °C and a huge one
		// to 0 °C.
		line("D15=1");
		assertEquals("125.0 °C", dash.text(R.id.TextView02));
		line("D15=1000000");
		assertEquals("0.0 °C", dash.text(R.id.TextView02));
		line("D7=0");
		assertEquals("125.0 °C", dash.text(R.id.TextView01));
		line("D7=1000000");
		assertEquals("0.0 °C", dash.text(R.id.TextView01));
		((AirSpeed)dash.main.getIp().getGauge("D8")).setUnitConstant(14.5038f);
		// The cast shows the pressure gauge is an AirSpeed; with 14.5038 the capped reading shows
		// as 90.6 psi.
		line("D8=1000");
		assertEquals("90.6 psi", dash.text(R.id.TextView04));
	}

	@Test
	public void stopWithAnEmptyFieldKeepsTheCalibrationRunning() {
		dash = Dash.start(true);
		// Start, then Stop with the field left empty
		for (int i = 0; i < 2; i++) {
			shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
			Dash.idle();
			dash.click("FuelFlowCalibrationDialog", DialogInterface.BUTTON_POSITIVE);
		}
		shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
		Dash.idle();
		assertEquals("Stop", ((AlertDialog)dash.dialog("FuelFlowCalibrationDialog")).getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Stop with nothing typed keeps the dialog on Stop and leaves the default constant
		// 0.000565.
		assertEquals(0.000565f, Float.valueOf(Dash.prefs().getString("pref_fuelFlowConstant", null)), 0f);
	}

	@Test
	public void settingsRefuseAValueThatIsNotANumber() {
		dash = Dash.start(true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference low = (EditTextPreference)settings.findPreference("pref_speed_low");
		// An empty entry is refused and the stored 55 stays; 60 is stored and becomes the air
		// speed gauge's lower bound.
		String[] typed = { "", "60" };
		String[] stored = { "55", "60" };
		for (int i = 0; i < typed.length; i++) {
			low.performClick(settings.getPreferenceScreen());
			low.getEditText().setText(typed[i]);
			((AlertDialog)low.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Dash.idle();
			assertEquals(stored[i], Dash.prefs().getString("pref_speed_low", null));
		}
		assertEquals(60f, ((AirSpeed)dash.main.getIp().getGauge("D9")).getNormalRangeBottom(), 0f);
	}

	@Test
	public void dialogsComeBackWhenTheSystemRecreatesTheActivity() throws Exception {
		// No module is paired, so the connection dialog is up alongside the calibration dialog.
		dash = Dash.start(false);
		// the calibration started, so its dialog says Stop
		shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
		Dash.idle();
		dash.click("FuelFlowCalibrationDialog", DialogInterface.BUTTON_POSITIVE);
		shadowOf(dash.main).clickMenuItem(R.id.action_calibrateFlowMeter);
		Dash.idle();
		// recreate destroys the activity and rebuilds it from saved state, so the fragment manager
		// restores both dialog fragments.
		dash.controller.recreate();
		Dash.idle();
		FragmentManager fragments = dash.controller.get().getSupportFragmentManager();
		AlertDialog calibration = (AlertDialog)((DialogFragment)fragments.findFragmentByTag("FuelFlowCalibrationDialog")).getDialog();
		assertEquals("Stop", calibration.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Connect on the restored dialog has to reach the new activity, which onCreateDialog
		// ensures by taking it from getActivity().
		Dash.pairModule();
		((AlertDialog)((DialogFragment)fragments.findFragmentByTag("ConnectionDialog")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dash.idle();
		assertTrue(Dash.socket().isConnected());
	}

	@Test
	public void settingsReachTheGaugesOnlyWhileShown() {
		dash = Dash.start(true);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Once the settings screen is paused, preference changes no longer reach the gauges, so
		// the EGT face stays Celsius.
		settings.pause();
		Dash.prefs().edit().putString("pref_temperature_unit", "1.8").commit();
		assertEquals(R.drawable.egt_c, Dash.face(dash.main.findViewById(R.id.relativeLayout4)));
	}

	@Test
	public void shortInputStaysInMemory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dash = Dash.start(true);
		// Two short lines stay buffered in memory, so the log file is still empty.
		dash.send("D10=12.5", "D10=12.6");
		Dash.await(() -> dash.text(R.id.textBattery).equals("Battery: 12.6V"));
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "avidash/log.txt").length());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void gaugesAreSizedFromTheDisplay() {
		// The mdpi 1280x800 qualifiers fix the display these expected pixel sizes and positions
		// are derived from.
		dash = Dash.start(true);
		assertEquals(371, dash.main.findViewById(R.id.LinearLayout02).getLayoutParams().width);
		assertEquals(185, dash.main.findViewById(R.id.ImageView02).getLayoutParams().height);
		assertEquals(92, dash.main.findViewById(R.id.pin2).getLayoutParams().height);
		View bars = dash.main.findViewById(R.id.relativeLayout4);
		assertEquals(296, bars.getLayoutParams().height);
		assertEquals(114, bars.getLayoutParams().width);
		assertEquals(205, dash.main.findViewById(R.id.vertical_progressbar).getLayoutParams().height);
		assertEquals(9f, dash.main.findViewById(R.id.vertical_progressbar).getX(), 0f);
		assertEquals(87.7f, dash.main.findViewById(R.id.ProgressBar01).getX(), 0.01f);
		assertEquals(155, dash.main.findViewById(R.id.relativeLayout2).getLayoutParams().height);
		assertEquals(275, dash.main.findViewById(R.id.relativeLayout2).getLayoutParams().width);
	}
}
