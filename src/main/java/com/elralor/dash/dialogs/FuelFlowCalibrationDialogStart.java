/*
 * Dialog fragment that keeps the main activity it was given; the empty constructor leaves that
 * reference null.
 */
package com.elralor.dash.dialogs;

import android.support.v4.app.DialogFragment;

import com.elralor.dash.MainActivity;

public class FuelFlowCalibrationDialogStart extends DialogFragment {
	
	private MainActivity mac;

	public FuelFlowCalibrationDialogStart() {
		super();
	}

	public FuelFlowCalibrationDialogStart(MainActivity mac) {
		super();
		this.mac = mac;
	}
}
