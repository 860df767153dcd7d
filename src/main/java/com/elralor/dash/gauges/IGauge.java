/*
 * Contract each gauge keeps: take a reading, report its name and an input value.
 */
package com.elralor.dash.gauges;

public interface IGauge {
	public void setValue(Float value);
	public String getName();
	public Float getInputValue();
}
