/*
 * Shows a long "BT connection lost" toast; BTReader posts it through runOnUiThread, so it runs on
 * the UI thread.
 */
package com.elralor.dash;

import android.widget.Toast;

public class MessageUpdater extends Thread {
	private MainActivity mac = null;
	
	public MessageUpdater(MainActivity activity) {
		mac = activity;
	}
	
	@Override
	public void run() {
		Toast.makeText(mac, "BT connection lost", Toast.LENGTH_LONG).show();
	}
}
