/*
 * Shows a reading given in minutes as hh:mm text after the title, reusing the voltage gauge's
 * fields.
 */
package com.elralor.dash.gauges;

import android.widget.TextView;

public class Duration extends BatteryVoltage{
	
	public Duration(String name, TextView tw, String title){
		super(name, tw, title);
	}

	@Override
	public void setValue(Float value) {
		// Minutes to seconds, shown as hh:mm
		value *= 60f;
		this.value = value;
		// For 125.5 minutes: 7530 seconds gives 2 hours with 330 left, which is 5 minutes, so the
		// text is "02:05". The stored value, and getInputValue, is in seconds.
		int hours = this.value.intValue() / 3600;
        int minutes = (this.value.intValue() % 3600) / 60;
        String timeString = String.format("%02d:%02d", hours, minutes);
		tw.setText(title + ": " + timeString);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Float getInputValue() {
		return value;
	}
}
