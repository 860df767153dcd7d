/*
 * Shows the preference screen from a resource, refuses values that are not numbers, and passes
 * each changed value straight to gauge objects held in static fields. Other code fills those
 * fields through the static setters, so each gauge must be set before a change to its preference
 * can arrive; a missing one makes the listener throw a NullPointerException. The listener follows
 * the activity lifecycle: onResume adds it and onPause removes it. As a result, gauges follow
 * edits only while this screen is in front.
 */
package com.elralor.dash;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.elralor.dash.gauges.AirSpeed;
import com.elralor.dash.gauges.Altimeter;
import com.elralor.dash.gauges.BarMeter;
import com.elralor.dash.gauges.FuelFlow;
import com.elralor.dash.gauges.OilPressure;
import com.elralor.dash.gauges.OilTemp;
import com.elralor.dash.gauges.TachoMeter;
import com.elralor.dash.gauges.VarioMeter;
import com.elralor.dash.gauges.WaterTemp;
import com.elralor.dashboard.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener
{
	/**
	 * Static fields, so the gauges are shared by every instance of this screen and outlive any one
	 * of them.
	 */
	private static Altimeter altiMeter;
	private static FuelFlow fuelFlow;
	private static AirSpeed airSpeed;
	private static VarioMeter varioMeter;
	private static OilPressure oilPress;
	private static OilTemp oilTemp;
	private static WaterTemp waterTemp;
	private static BarMeter egt1;
	private static BarMeter egt2;
	private static BarMeter cht1;
	private static BarMeter cht2;
	private static TachoMeter tacho;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Every setting is a number: each one is checked before it is stored.
		PreferenceScreen screen = getPreferenceScreen();
		// Only preferences one level inside a top-level entry get the listener. Each top-level
		// entry is cast to PreferenceGroup, so a plain preference placed at the top of the
		// resource would throw ClassCastException here.
		for (int c = 0; c < screen.getPreferenceCount(); c++) {
			PreferenceGroup group = (PreferenceGroup)screen.getPreference(c);
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				group.getPreference(i).setOnPreferenceChangeListener(this);
			}
		}
	}

	/**
	 * Refuses a value that Float.valueOf can't read, such as an empty field, so the old value stays
	 * and neither the change callback nor the next start meets it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// The cast assumes the preference stores strings, and the parsed number is thrown away
			// because only the parse matters. Float.valueOf also accepts forms such as " 2.5 "
			// with spaces, "1e3" or "NaN", so values like these pass and are stored.
			Float.valueOf((String)newValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Called only while registered, between onResume and onPause. Preferences are stored as
	 * strings and parsed with Float.valueOf; this screen stores only strings that parse. The second
	 * getString argument, the fallback that init uses too, is used only when the key has no stored
	 * value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key strings here must match the keys in the preference resource. A key with no
		// branch is ignored, so a new numeric setting needs its own branch to reach a gauge.
		if(key.equals("pref_altitudeCompensation")) {
			float compensation = Float.valueOf(sharedPreferences.getString(key, "0"));
			altiMeter.setCompensation(compensation);
		}
		if(key.equals("pref_fuelTankSize")) {
			float tankSize = Float.valueOf(sharedPreferences.getString(key, "0"));
			// The tank size becomes the maximum of the fuel gauge.
			fuelFlow.setMax(tankSize);
		}
		if(key.equals("pref_fuelFlowConstant")) {
			float K = Float.valueOf(sharedPreferences.getString(key, "0.000565"));
			fuelFlow.setK(K);
		}
		if(key.equals("pref_speed_unit")) {
			// Unit settings store a number, not a name. The gauge receives that number as its unit
			// constant; the fallback gives 1.
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			airSpeed.setUnitConstant(unit);
		}
		if(key.equals("pref_vario_unit")) {
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			varioMeter.setUnitConstant(unit);
		}
		if(key.equals("pref_altitude_unit")) {
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			altiMeter.setUnitConstant(unit);
		}
		if(key.equals("pref_oil_pressure_unit")) {
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			oilPress.setUnitConstant(unit);
		}
		if(key.equals("pref_fuel_consumption_unit")) {
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			fuelFlow.setUnitConstant(unit);
		}
		if(key.equals("pref_temperature_unit")) {
			float unit = Float.valueOf(sharedPreferences.getString(key, "1"));
			// One temperature unit is applied to six gauges: oilTemp, waterTemp and the four bars
			// egt1, egt2, cht1 and cht2.
			oilTemp.setUnitConstant(unit);
			waterTemp.setUnitConstant(unit);
			egt1.setUnitConstant(unit); 
			egt2.setUnitConstant(unit);
			cht1.setUnitConstant(unit);
			cht2.setUnitConstant(unit);
		}
		// Gauge normal ranges:
		if(key.equals("pref_speed_low")) {
			// Each range key moves only its own end of the range. The other end keeps whatever
			// value the gauge already holds.
			airSpeed.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "55")));
		}
		if(key.equals("pref_speed_high")) {
			airSpeed.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "120")));
		}
		if(key.equals("pref_rpm_low")) {
			tacho.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "2000")));
		}
		if(key.equals("pref_rpm_high")) {
			tacho.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "3500")));
		}
		if(key.equals("pref_oilpressure_low")) {
			oilPress.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "1.5")));
		}
		if(key.equals("pref_oilpressure_high")) {
			oilPress.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "4.5")));
		}
		if(key.equals("pref_oilwatertemp_low")) {
			// One pair of keys sets the same range on both oilTemp and waterTemp. The value is
			// read twice, but both reads return the same string.
			oilTemp.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "50")));
			waterTemp.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "50")));
		}
		if(key.equals("pref_oilwatertemp_high")) {
			oilTemp.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "90")));
			waterTemp.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "90")));			
		}
		if(key.equals("pref_cht_low")) {
			// cht1 and cht2 always share one range, as egt1 and egt2 do below.
			cht1.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "80")));
			cht2.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "80")));			
		}
		if(key.equals("pref_cht_high")) {
			cht1.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "220")));
			cht2.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "220")));			
		}
		if(key.equals("pref_egt_low")) {
			egt1.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "400")));
			egt2.setNormalRangeBottom(Float.valueOf(sharedPreferences.getString(key, "400")));			
		}
		if(key.equals("pref_egt_high")) {
			egt1.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "750")));
			egt2.setNormalRangeTop(Float.valueOf(sharedPreferences.getString(key, "750")));			
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
	    // The listener is removed before super.onPause, pairing with the registration in onResume.
	    // Values changed while this screen is not in front are therefore not pushed to the gauges
	    // by this listener.
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
	    // The listener is registered again on every resume. The deprecation warning comes from
	    // getPreferenceScreen on PreferenceActivity.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    super.onResume();
	}

	public static Altimeter getAltiMeter() {
		return altiMeter;
	}

	/**
	 * The setters are the only way these fields are filled here. oilPress, egt1, egt2, cht1, cht2
	 * and tacho have setters but no getters.
	 */
	public static void setAltiMeter(Altimeter altiMeter) {
		SettingsActivity.altiMeter = altiMeter;
	}

	public static FuelFlow getFuelFlow() {
		return fuelFlow;
	}
	
	public static void setFuelFlow(FuelFlow fuelFlow) {
		SettingsActivity.fuelFlow = fuelFlow;
	}

	public static AirSpeed getAirSpeed() {
		return airSpeed;
	}

	public static void setAirSpeed(AirSpeed airSpeed) {
		SettingsActivity.airSpeed = airSpeed;
	}

	public static void setOilPress(OilPressure oilPress) {
		SettingsActivity.oilPress = oilPress;
	}

	public static VarioMeter getVarioMeter() {
		return varioMeter;
	}

	public static void setVarioMeter(VarioMeter varioMeter) {
		SettingsActivity.varioMeter = varioMeter;
	}

	public static WaterTemp getWaterTemp() {
		return waterTemp;
	}

	public static void setWaterTemp(WaterTemp waterTemp) {
		SettingsActivity.waterTemp = waterTemp;
	}

	public static OilTemp getOilTemp() {
		return oilTemp;
	}

	public static void setOilTemp(OilTemp oilTemp) {
		SettingsActivity.oilTemp = oilTemp;
	}

	public static void setEgt1(BarMeter egt1) {
		SettingsActivity.egt1 = egt1;
	}
	
	public static void setEgt2(BarMeter egt2) {
		SettingsActivity.egt2 = egt2;
	}
	
	public static void setCht1(BarMeter cht1) {
		SettingsActivity.cht1 = cht1;
	}
	
	public static void setCht2(BarMeter cht2) {
		SettingsActivity.cht2 = cht2;
	}

	public static void setTacho(TachoMeter tacho) {
		SettingsActivity.tacho = tacho;
	}
}
