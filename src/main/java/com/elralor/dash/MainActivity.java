/*
 * Shows a warning screen first and builds the instrument panel only once the user accepts it. init
 * sizes the gauge layouts from the display's width and height. It then creates each gauge with
 * ranges and unit constants read from shared preferences, registers it in an InstrumentPanel under
 * a key such as "D12", and hands most gauges to SettingsActivity through static setters.
 * updateDisplay passes each input string to the panel and restarts a five-second timer. If that
 * timer fires, the reader is stopped and a reconnect dialog is shown. The fuel level, the airspeed
 * zero and the fuel flow constant are saved to preferences as strings.
 */
package com.elralor.dash;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elralor.dash.communication.BTReader;
import com.elralor.dash.communication.MockReader;
import com.elralor.dash.dialogs.ConnectionDialog;
import com.elralor.dash.dialogs.FuelFlowCalibrationDialog;
import com.elralor.dash.gauges.AirSpeed;
import com.elralor.dash.gauges.Altimeter;
import com.elralor.dash.gauges.BarMeter;
import com.elralor.dash.gauges.BatteryVoltage;
import com.elralor.dash.gauges.Duration;
import com.elralor.dash.gauges.FuelFlow;
import com.elralor.dash.gauges.IGauge;
import com.elralor.dash.gauges.OilPressure;
import com.elralor.dash.gauges.OilTemp;
import com.elralor.dash.gauges.TachoMeter;
import com.elralor.dash.gauges.VarioMeter;
import com.elralor.dash.gauges.WaterTemp;
import com.elralor.dashboard.BuildConfig;
import com.elralor.dashboard.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity
{

	/**
	 * Holds the lists of gauges registered by key; updateDisplay and setZeroAltitude both read
	 * from it, so replacing it through setIp detaches the gauges that init registered.
	 */
	private InstrumentPanel ip = new InstrumentPanel();
	private TextView tw;

	private SharedPreferences sharedPrefs;
	private BTReader btReader;
	private MockReader mr;
	private FuelFlow fuelFlowMeter;
	private AirSpeed airSpeedMeter;
	/**
	 * Passed to the calibration dialog so it opens in the state last reported to
	 * calibrateFuelFlowMeter; it stays "NOT_SET" until the first report.
	 */
	private String fuelFlowCalibrationState = "NOT_SET";
	/**
	 * The fuel flow meter's input at the start of calibration; the finishing call subtracts it to
	 * get the pulses counted in between.
	 */
	private float fuelPulses;
	/**
	 * Replaced on every updateDisplay call, because a cancelled java.util.Timer cannot schedule
	 * new tasks.
	 */
	private Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// No layout is set here; the content view appears only when init runs after the warning
		// screen returns.
		super.onCreate(savedInstanceState);

		// save default values into SharedPreferences, setup preferences
		// false: default values will be set only the first time when this application is launched
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Request code 1 is also used for the settings screen opened from the menu, so both
		// results go through the same branch in onActivityResult.
		Intent i = new Intent(this, WarningActivity.class);
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1)
		{
			Log.d("repulos", "resultCode: " + resultCode);
			// With any other result, such as the user backing out, neither init nor finish runs,
			// and the activity stays without a layout.
			if (resultCode == RESULT_OK)
			{
				// The "accepted" extra must be present, because a null Boolean throws when it is
				// unboxed in the next test.
				Boolean accepted = (Boolean)data.getExtras().get("accepted");
				if (accepted)
				{
					init();
				}
				else
				{
					finish();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		System.out.println("*************ONDESTROY************");
		super.onDestroy();
		// The reader threads exist only after init, so each one is checked for null; cancelling
		// the timer stops a pending reconnect watchdog.
		if (btReader != null)
		{
			btReader.cancel();
			btReader.interrupt();
		}
		if (mr != null)
		{
			mr.interrupt();
		}
		timer.cancel();
	}

	public void setZeroAltitude(View v)
	{
		EditText et = (EditText)findViewById(R.id.editText1);
		// Takes the raw input of the gauge returned for "D12", divides it by 100 and truncates it
		// to an int, so an input of 101325 writes "1013" into the field that both D12 gauges were
		// given through setEt.
		et.setText(String.valueOf((int)(ip.getGauge("D12").getInputValue() / 100)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_settings:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivityForResult(i, 1);
				return true;
			case R.id.action_calibrateFlowMeter:
				FuelFlowCalibrationDialog ffcd = new FuelFlowCalibrationDialog(this, fuelFlowCalibrationState);
				ffcd.show(getSupportFragmentManager(), "FuelFlowCalibrationDialog");
				return true;
			case R.id.action_setZeroAirSpeed:
				// Shifts K by the current reading. For example, with K -144 and a reading of 3,
				// the new K is -147.
				Float K = airSpeedMeter.getK() - airSpeedMeter.getValue();
				airSpeedMeter.setK(K);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Stored as a string, because init reads this key back with Float.valueOf on the
				// string preference.
				editor.putString("pref_airspeedCompensation",  "" + K);
				editor.commit();
				return true;
			case R.id.action_exit:
				// There is no return after finish, so control falls through to the default branch
				// and returns the superclass result.
				finish();
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	public InstrumentPanel getIp()
	{
		return ip;
	}

	public void setIp(InstrumentPanel ip)
	{
		this.ip = ip;
	}

	public TextView getTw()
	{
		return tw;
	}

	public void setTw(TextView tw)
	{
		this.tw = tw;
	}

	@SuppressLint("NewApi")
	public void init()
	{
		setContentView(R.layout.activity_main);

		DisplayMetrics mDisplay = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplay);
		final int mDisplayWidth = mDisplay.widthPixels;
		final int mDisplayHeight = mDisplay.heightPixels;

		Log.d("repulos", "dispWidth: " + mDisplayWidth + "\n" + "dispHeight: " + mDisplayHeight);
		// Three gauge widths plus margins fit across the screen. For example, a 1280 px width
		// gives round(1280 / 3.45) = 371, with needle images at 185 and 92.
		int gaugeSize = (int)Math.round(mDisplayWidth / 3.45);

		RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.LinearLayout02);
		rl1.getLayoutParams().height = gaugeSize;
		rl1.getLayoutParams().width = gaugeSize;
		ImageView iv1 = (ImageView)findViewById(R.id.ImageView02);
		iv1.getLayoutParams().height = gaugeSize / 2;
		ImageView iv2 = (ImageView)findViewById(R.id.pin2);
		iv2.getLayoutParams().height = gaugeSize / 4;

		RelativeLayout rl11 = (RelativeLayout)findViewById(R.id.RelativeLayout1);
		rl11.getLayoutParams().height = gaugeSize;
		rl11.getLayoutParams().width = gaugeSize;
		ImageView iv3 = (ImageView)findViewById(R.id.imageView1);
		iv3.getLayoutParams().height = gaugeSize / 2;

		RelativeLayout rl12 = (RelativeLayout)findViewById(R.id.relativeLayout3);
		rl12.getLayoutParams().height = gaugeSize;
		rl12.getLayoutParams().width = gaugeSize;
		ImageView iv4 = (ImageView)findViewById(R.id.imageView3);
		iv4.getLayoutParams().height = gaugeSize / 2;

		RelativeLayout rl13 = (RelativeLayout)findViewById(R.id.relativeLayout4);
		// The bar meter boxes scale with the height instead. An 800 px height gives a 296 px box
		// 114 px wide and 205 px bars, placed at x = 114 / 12 = 9 (integer division) and x = 114 /
		// 1.3 ≈ 87.7.
		rl13.getLayoutParams().height = (int)Math.round(mDisplayHeight / 2.7);
		rl13.getLayoutParams().width = mDisplayHeight / 7;
		ProgressBar pb1 = (ProgressBar)findViewById(R.id.vertical_progressbar);
		pb1.getLayoutParams().height = (int)Math.round(mDisplayHeight / 3.9);
		pb1.setX(rl13.getLayoutParams().width / 12);
		ProgressBar pb2 = (ProgressBar)findViewById(R.id.ProgressBar01);
		pb2.getLayoutParams().height = (int)Math.round(mDisplayHeight / 3.9);
		pb2.setX((float)(rl13.getLayoutParams().width / 1.3));

		RelativeLayout rl14 = (RelativeLayout)findViewById(R.id.RelativeLayout01);
		rl14.getLayoutParams().height = (int)Math.round(mDisplayHeight / 2.7);
		rl14.getLayoutParams().width = mDisplayHeight / 7;
		ProgressBar pb3 = (ProgressBar)findViewById(R.id.ProgressBar03);
		pb3.getLayoutParams().height = (int)Math.round(mDisplayHeight / 3.9);
		pb3.setX(rl14.getLayoutParams().width / 12);
		ProgressBar pb4 = (ProgressBar)findViewById(R.id.ProgressBar02);
		pb4.getLayoutParams().height = (int)Math.round(mDisplayHeight / 3.9);
		pb4.setX((float)(rl14.getLayoutParams().width / 1.3));

		RelativeLayout rl15 = (RelativeLayout)findViewById(R.id.relativeLayout2);
		// The smaller gauges are fractions of gaugeSize; with 371 they get a height of
		// round(154.6) = 155 and a width of round(274.8) = 275.
		rl15.getLayoutParams().height = (int)Math.round(gaugeSize / 2.4);
		rl15.getLayoutParams().width = (int)Math.round(gaugeSize / 1.35);
		ImageView iv5 = (ImageView)findViewById(R.id.imageView4);
		iv5.getLayoutParams().height = gaugeSize / 2;

		RelativeLayout rl16 = (RelativeLayout)findViewById(R.id.relativeLayout1);
		rl16.getLayoutParams().height = (int)Math.round(gaugeSize / 2.4);
		rl16.getLayoutParams().width = (int)Math.round(gaugeSize / 1.35);
		ImageView iv6 = (ImageView)findViewById(R.id.imageView2);
		iv6.getLayoutParams().height = gaugeSize / 2;

		RelativeLayout rl17 = (RelativeLayout)findViewById(R.id.RelativeLayout02);
		rl17.getLayoutParams().height = (int)Math.round(gaugeSize / 2.4);
		rl17.getLayoutParams().width = (int)Math.round(gaugeSize / 1.35);
		ImageView iv7 = (ImageView)findViewById(R.id.ImageView01);
		iv7.getLayoutParams().height = gaugeSize / 2;

		RelativeLayout rl18 = (RelativeLayout)findViewById(R.id.RelativeLayout03);
		rl18.getLayoutParams().height = (int)Math.round(gaugeSize / 2.4);
		rl18.getLayoutParams().width = (int)Math.round(gaugeSize / 1.35);
		ImageView iv8 = (ImageView)findViewById(R.id.ImageView03);
		iv8.getLayoutParams().height = gaugeSize / 2;
		ImageView iv9 = (ImageView)findViewById(R.id.ImageView04);
		iv9.getLayoutParams().height = gaugeSize / 2;
		ProgressBar pb5 = (ProgressBar)findViewById(R.id.rangeBar4);
		// These two bars and the two texts below are the ones later given to WaterTemp and
		// OilTemp, so these x offsets position those gauges.
		pb5.setX((float)(rl18.getLayoutParams().width / 3.3));
		ProgressBar pb6 = (ProgressBar)findViewById(R.id.rangeBar5);
		pb6.setX((float)(rl18.getLayoutParams().width / 1.6));
		TextView tv1 = (TextView)findViewById(R.id.TextView01);
		tv1.setX(gaugeSize / 16);
		TextView tv2 = (TextView)findViewById(R.id.TextView02);
		tv2.setX(gaugeSize / 12);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final EditText fuelLevel = (EditText)findViewById(R.id.EditText01);
		fuelLevel.setText(sharedPrefs.getString("pref_fuelLevel", "0"));
		// String.format uses the default locale, which may write a comma as the decimal separator.
		// Replacing it keeps the text parseable by Float.valueOf, so "12.345" shows as "12.3" in
		// any locale.
		fuelLevel.setText(String.format("%.1f", Float.valueOf(fuelLevel.getText().toString())).replace(",", "."));

		// The altimeter and the vario share the key "D12" and are registered together in one list,
		// so both receive the same input.
		Altimeter altimeter = new Altimeter((TextView)findViewById(R.id.textView02),
						(ImageView)findViewById(R.id.ImageView02), "D12", 0.5f, 1.0f);
		altimeter.setMin(0.0f);
		altimeter.setMax(1000.0f);
		altimeter.setAngle(360.0f);
		altimeter.setEt((EditText)findViewById(R.id.editText1));
		altimeter.setAltText((TextView)findViewById(R.id.TextView03));
		altimeter.setPin2((ImageView)findViewById(R.id.pin2));
		// Every preference is kept as a string and parsed with Float.valueOf, so a stored value
		// that is not a number throws NumberFormatException and stops init at that point.
		altimeter.setCompensation(Float.valueOf(sharedPrefs.getString("pref_altitudeCompensation","0")));
		altimeter.setLayout((RelativeLayout)findViewById(R.id.LinearLayout02));
		altimeter.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_altitude_unit", "1")));
		List<IGauge> d12List = new ArrayList<IGauge>();
		d12List.add(altimeter);
		VarioMeter varioMeter = new VarioMeter((TextView)findViewById(R.id.textView3),
						(ImageView)findViewById(R.id.imageView3), "D12", 0.5f, 1.0f);
		varioMeter.setEt((EditText)findViewById(R.id.editText1));
		varioMeter.setMin(0.0f);
		varioMeter.setMax(15.0f);
		varioMeter.setAngle(180.0f);
		varioMeter.setLayout((RelativeLayout)findViewById(R.id.relativeLayout3));
		varioMeter.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_vario_unit", "1")));
		SettingsActivity.setVarioMeter(varioMeter);
		d12List.add(varioMeter);
		ip.addGauge("D12", d12List);

		varioMeter.setValue(101300.0f);

		SettingsActivity.setAltiMeter(altimeter);

		AirSpeed airSpeed = new AirSpeed((ProgressBar)findViewById(R.id.rangeBar2),
						(TextView)findViewById(R.id.textView1), (ImageView)findViewById(R.id.imageView1),
						"D9", 0.5f, 1.0f);
		airSpeed.setMin(0.0f);
		airSpeed.setMax(200.0f);
		airSpeed.setAngle(360.0f);
		airSpeed.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_speed_low", "55")), Float.valueOf(sharedPrefs.getString("pref_speed_high","120")));
		List<IGauge> airSpeedList = new ArrayList<IGauge>();
		airSpeedList.add(airSpeed);
		ip.addGauge(airSpeed.getName(), airSpeedList);
		airSpeed.setLayout((RelativeLayout)findViewById(R.id.RelativeLayout1));
		airSpeed.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_speed_unit", "1")));
		// Uses -144 until the menu's zero action stores a new compensation under this key.
		airSpeed.setK(Float.valueOf(sharedPrefs.getString("pref_airspeedCompensation", "-144")));
		SettingsActivity.setAirSpeed(airSpeed);
		// The menu's zero-airspeed action works on this reference, so it depends on init having
		// run.
		airSpeedMeter = airSpeed;

		TachoMeter tacho = new TachoMeter((ProgressBar)findViewById(R.id.rangeBar3),
						(TextView)findViewById(R.id.textView2), (ImageView)findViewById(R.id.imageView4),
						"D2", 0.5f, 1.0f);
		tacho.setMin(0.0f);
		tacho.setMax(5000.0f);
		tacho.setAngle(180.0f);
		tacho.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_rpm_low", "2000")), Float.valueOf(sharedPrefs.getString("pref_rpm_high","3500")));
		SettingsActivity.setTacho(tacho);
		List<IGauge> tachoList = new ArrayList<IGauge>();
		tachoList.add(tacho);
		ip.addGauge(tacho.getName(), tachoList);
		tacho.setValue(0.0f);

		// The four bar meters reuse the progress bars sized above. Both EGT meters share one box
		// and one pair of range preferences, and both CHT meters share the other box and pair.
		BarMeter egt1 = new BarMeter(pb1, "D3", (TextView)findViewById(R.id.pb1_val));
		egt1.setrLayout((RelativeLayout)findViewById(R.id.relativeLayout4));
		egt1.setBackgroundResourceIds(R.drawable.egt_c, R.drawable.egt_f);
		egt1.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_egt_low", "400")), Float.valueOf(sharedPrefs.getString("pref_egt_high","750")));
		egt1.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		SettingsActivity.setEgt1(egt1);
		List<IGauge> egt1List = new ArrayList<IGauge>();
		egt1List.add(egt1);
		ip.addGauge(egt1.getName(), egt1List);

		BarMeter egt2 = new BarMeter(pb2, "D4", (TextView)findViewById(R.id.pb2_val));
		egt2.setrLayout((RelativeLayout)findViewById(R.id.relativeLayout4));
		egt2.setBackgroundResourceIds(R.drawable.egt_c, R.drawable.egt_f);
		egt2.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_egt_low", "400")), Float.valueOf(sharedPrefs.getString("pref_egt_high","750")));
		egt2.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		SettingsActivity.setEgt2(egt2);
		List<IGauge> egt2List = new ArrayList<IGauge>();
		egt2List.add(egt2);
		ip.addGauge(egt2.getName(), egt2List);

		BarMeter cht1 = new BarMeter(pb3, "D5", (TextView)findViewById(R.id.pb3_val));
		cht1.setrLayout((RelativeLayout)findViewById(R.id.RelativeLayout01));
		cht1.setBackgroundResourceIds(R.drawable.cht_c, R.drawable.cht_f);
		cht1.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_cht_low", "80")), Float.valueOf(sharedPrefs.getString("pref_cht_high","220")));
		cht1.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		SettingsActivity.setCht1(cht1);
		List<IGauge> cht1List = new ArrayList<IGauge>();
		cht1List.add(cht1);
		ip.addGauge(cht1.getName(), cht1List);

		BarMeter cht2 = new BarMeter(pb4, "D6", (TextView)findViewById(R.id.pb4_val));
		cht2.setrLayout((RelativeLayout)findViewById(R.id.RelativeLayout01));
		cht2.setBackgroundResourceIds(R.drawable.cht_c, R.drawable.cht_f);
		cht2.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_cht_low", "80")), Float.valueOf(sharedPrefs.getString("pref_cht_high","220")));
		cht2.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		SettingsActivity.setCht2(cht2);
		List<IGauge> cht2List = new ArrayList<IGauge>();
		cht2List.add(cht2);
		ip.addGauge(cht2.getName(), cht2List);

		BatteryVoltage bv = new BatteryVoltage("D10", (TextView)findViewById(R.id.textBattery), "Battery");
		List<IGauge> bvList = new ArrayList<IGauge>();
		bvList.add(bv);
		ip.addGauge(bv.getName(), bvList);
		
		Duration dur = new Duration("D18", (TextView)findViewById(R.id.textViewDuration), "Total Time");
		List<IGauge> durList = new ArrayList<IGauge>();
		durList.add(dur);
		ip.addGauge(dur.getName(), durList);

		FuelFlow fuelFlow = new FuelFlow(this, (TextView)findViewById(R.id.textFuelFlow), (TextView)findViewById(R.id.textView4),
						(ImageView)findViewById(R.id.ImageView01), "D1", 0.5f, 1.0f);
		fuelFlow.setMin(0.0f);
		// The tank size defaults to "0", so the fuel gauge's maximum is zero until the preference
		// is set.
		fuelFlow.setMax(Float.valueOf(sharedPrefs.getString("pref_fuelTankSize","0")));
		fuelFlow.setLevel(fuelLevel);
		fuelFlow.setAngle(145.0f);
		// The default matches the worked example in calibrateFuelFlowMeter; a finished calibration
		// overwrites this key.
		fuelFlow.setK(Float.valueOf(sharedPrefs.getString("pref_fuelFlowConstant","0.000565")));
		fuelFlow.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_fuel_consumption_unit", "1")));
		List<IGauge> ffList = new ArrayList<IGauge>();
		ffList.add(fuelFlow);
		ip.addGauge(fuelFlow.getName(), ffList);
		fuelFlow.setValue(0.0f);

		// calibrateFuelFlowMeter reads the pulse input and sets the new constant through this
		// reference.
		fuelFlowMeter = fuelFlow;

		SettingsActivity.setFuelFlow(fuelFlow);

		fuelLevel.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// After each edit, the level is handed to the gauge again and its current value
			// re-applied, so the display follows the new level. Any NumberFormatException from
			// these calls is swallowed, so the listener never throws back into the text field.
			public void afterTextChanged(Editable s)
			{
				try
				{
					fuelFlow.setLevel(fuelLevel);
					fuelFlow.setValue(fuelFlow.getValue());
					Log.d("repulos", "feullevel: " + fuelLevel.getText().toString());
				}
				catch (NumberFormatException nfe)
				{}
			}

		});

		WaterTemp wt = new WaterTemp((ProgressBar)findViewById(R.id.rangeBar4),
						(TextView)findViewById(R.id.TextView01), (TextView)findViewById(R.id.TextView05),
						(ImageView)findViewById(R.id.ImageView04), "D7", 0.5f, 1.0f);
		wt.setMin(0.0f);
		wt.setMax(125.0f);
		wt.setAngle(90.0f);
		wt.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_oilwatertemp_low", "50")), Float.valueOf(sharedPrefs.getString("pref_oilwatertemp_high","90")));
		List<IGauge> wtList = new ArrayList<IGauge>();
		wtList.add(wt);
		ip.addGauge(wt.getName(), wtList);
		wt.setLayout((RelativeLayout)findViewById(R.id.RelativeLayout03));
		wt.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		// Water and oil temperature share one layout and the same low and high preferences, and
		// each starts from the same initial value before any input.
		wt.setValue(200000.0f);
		SettingsActivity.setWaterTemp(wt);

		OilTemp ot = new OilTemp((ProgressBar)findViewById(R.id.rangeBar5),
						(TextView)findViewById(R.id.TextView02), (ImageView)findViewById(R.id.ImageView03),
						"D15", 0.5f, 1.0f);
		ot.setMin(0.0f);
		ot.setMax(125.0f);
		ot.setAngle(90.0f);
		ot.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_oilwatertemp_low", "50")), Float.valueOf(sharedPrefs.getString("pref_oilwatertemp_high","90")));
		List<IGauge> otList = new ArrayList<IGauge>();
		otList.add(ot);
		ip.addGauge(ot.getName(), otList);
		ot.setLayout((RelativeLayout)findViewById(R.id.RelativeLayout03));
		ot.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_temperature_unit", "1")));
		ot.setValue(200000.0f);
		SettingsActivity.setOilTemp(ot);

		OilPressure op = new OilPressure((ProgressBar)findViewById(R.id.rangeBar1),
						(TextView)findViewById(R.id.TextView04), (TextView)findViewById(R.id.textView5),
						(ImageView)findViewById(R.id.imageView2), "D8", 0.5f, 1.0f);
		op.setMin(0.0f);
		op.setMax(6.25f);
		op.setAngle(180.0f);
		op.setNormalRange(Float.valueOf(sharedPrefs.getString("pref_oilpressure_low","1.5")), Float.valueOf(sharedPrefs.getString("pref_oilpressure_high","4.5")));
		op.setLayout((RelativeLayout)findViewById(R.id.relativeLayout1));
		op.setUnitConstant(Float.valueOf(sharedPrefs.getString("pref_oil_pressure_unit","1")));
		SettingsActivity.setOilPress(op);
		List<IGauge> opList = new ArrayList<IGauge>();
		opList.add(op);
		ip.addGauge(op.getName(), opList);
		op.setValue(10.749f);

		// Connect to BT device if available
		btReader = new BTReader(this);
		// The reader thread is started only when a connection already exists. Otherwise a debug
		// build starts the mock reader, and both build types show the connection dialog, so a
		// release build receives no input until it connects.
		if (btReader.isConnected())
		{
			btReader.start();
		}
		else
		{
			// A debug build replays the recorded data meanwhile
			if (BuildConfig.DEBUG)
			{
				mr = new MockReader(this);
				mr.start();
			}
			// connectionDialog
			ConnectionDialog cd = new ConnectionDialog(this);
			cd.show(getSupportFragmentManager(), "ConnectionDialog");
		}
	}

	public void setFuelLevel(float fuelLevel)
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Written with "" + float, so 12.5 becomes "12.5", the form init reads back and reformats.
		editor.putString("pref_fuelLevel", "" + fuelLevel);
		editor.commit();
		Log.d("repulos", "saved fuel level: " + fuelLevel);
	}

	public void showMessage(String msg)
	{
		// Expects init to have created btReader; the reader is interrupted before the toast is
		// shown.
		btReader.interrupt();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void calibrateFuelFlowMeter(String consumedFuel, String state)
	{
		// The calibration runs in two calls. "IN_PROGRESS" records the current pulse count, and
		// any other state divides the entered fuel by the pulses counted since then. A
		// consumedFuel value that is not a number is caught below and leaves K unchanged.
		fuelFlowCalibrationState = state;
		if (state.equals("IN_PROGRESS"))
		{
			fuelPulses = fuelFlowMeter.getInput();
		}
		else
		{
			try
			{
				Float fuel = Float.valueOf(consumedFuel);
				Float impulse = fuelFlowMeter.getInput() - fuelPulses;
				// For example, 2.0 units of fuel over 3540 pulses gives 2.0 / 3540 = 0.000565, the
				// default constant. With no pulses counted there is no constant, and the old one stays.
				if (impulse == 0)
				{
					return;
				}
				Float fuelFlowConstant = fuel / impulse;
				Log.d("repulos", "Fuel Flow Constant: " + fuelFlowConstant);
				fuelFlowMeter.setK(fuelFlowConstant);
				// Automatically save new K to Preferences
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("pref_fuelFlowConstant", fuelFlowConstant.toString());
				editor.commit();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void showRangeInputDialog(View v)
	{
		Log.d("repulos", "showRangeInputDialog");
	}

	public void showReconnectDialog()
	{
		// Uses the same fragment tag as the dialog shown from init.
		ConnectionDialog cd = new ConnectionDialog(this);
		// The watchdog may fire while the activity is in the background, after its state was saved.
		getSupportFragmentManager().beginTransaction().add(cd, "ConnectionDialog").commitAllowingStateLoss();
	}

	public void reconnectBT()
	{
		// The old reader is stopped before a new one replaces the field, so only one reader thread
		// keeps running.
		if (btReader != null)
		{
			btReader.cancel();
			btReader.interrupt();
		}
		
		btReader = new BTReader(this);
		if (btReader.isConnected())
		{
			btReader.start();
		}
		else
		{
			// A failed attempt shows the dialog again, so the user can keep retrying through it.
			showReconnectDialog();
		}
	}
	
	public void updateDisplay(String input)
	{
		// Each input cancels the pending watchdog and schedules a new one, so it fires only after
		// 5000 ms with no call here.
		timer.cancel();
		getIp().setGauge(input);
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			// Runs on the Timer's own thread, so the reader and the dialog are handed to the UI thread.
			@Override
			public void run() {
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						// Reads the btReader field when the task runs, so it stops whichever
						// reader reconnectBT installed most recently.
						btReader.cancel();
						btReader.interrupt();
						showReconnectDialog();
					}
				});
			}

		}, 5000);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
