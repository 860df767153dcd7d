/*
 * Shows a reading as text in the form "title: valueV" and keeps the Float it was given;
 * getInputValue returns null until the first setValue.
 */
package com.elralor.dash.gauges;

import android.widget.TextView;

public class BatteryVoltage implements IGauge{
	protected Float value;
	protected TextView tw;
	protected String name;
	protected String title;
	
	public BatteryVoltage(String name, TextView tw, String title){
		this.name = name;
		this.tw = tw;
		this.title = title;
	}

	@Override
	public void setValue(Float value) {
		this.value = value;
		this.tw.setText(title + ": " + value + "V");
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Float getInputValue() {
		return value;
	}
	
}
