/*
 * Keeps a list of gauges under each name and gives the value from each name=value line to every
 * gauge in the matching list; lines for unregistered names change nothing.
 */
package com.elralor.dash;

import com.elralor.dash.gauges.IGauge;

import java.util.HashMap;
import java.util.List;

public class InstrumentPanel {
	private HashMap<String, List<IGauge>> gauges = new HashMap<String, List<IGauge>>();
	
	/**
	 * Example: "rpm=2450 x" gives name "rpm" and 2450f, since text after the first space is
	 * dropped. A line without "=" or with a non-numeric value is caught and printed.
	 */
	public void setGauge(String line) {
		Float val = null;
		
		try {
			String[] parts = line.split("=");
			String name = parts[0];
			if(parts[1].contains(" ")) {
				val = Float.parseFloat(parts[1].split(" ")[0]);
			} else {
				val = Float.parseFloat(parts[1]);
			}
			List<IGauge> gList = gauges.get(name);
			if(gList != null) {
				for(IGauge g : gList) {
					g.setValue(val);
				}
			}
		} catch(Exception ex) {
			if(line != null) {
				System.out.println("Error parsing value: " + line + " " + ex.getMessage() + " val=" + val + "input: " + line);
			}
		}		
	}
	
	/**
	 * Replaces any list already stored under the same name.
	 */
	public void addGauge(String name, List<IGauge> g) {
		gauges.put(name, g);
	}
	
	/**
	 * The name must have a non-empty list registered, or this throws.
	 */
	public IGauge getGauge(String name) {
		return gauges.get(name).get(0);
	}
}
