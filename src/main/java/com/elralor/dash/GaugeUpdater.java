/*
 * Holds one received line and, when posted through runOnUiThread, passes it to
 * MainActivity.updateDisplay on the UI thread.
 */
package com.elralor.dash;

public class GaugeUpdater implements Runnable {
	private MainActivity mac = null;
	private String curLine = null;

	public GaugeUpdater(MainActivity activity, String line) {
		mac = activity;
		curLine = line;
	}
	
	@Override
	public void run() {
		mac.updateDisplay(curLine);
	}
}
