package com.elralor.dash.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.elralor.dash.MainActivity;
import com.elralor.dashboard.R;

/**
 * Dialog that starts a fuel flow meter calibration or stops it with an entered quantity; the state
 * passed in decides which button and field are shown.
 */
public class FuelFlowCalibrationDialog extends DialogFragment {

	private MainActivity mac;
	private String state;
	
	public FuelFlowCalibrationDialog() {
		super();
	}

	public FuelFlowCalibrationDialog(MainActivity mac, String state) {
		super();
		this.mac = mac;
		this.state = state;
		// Kept as an argument too, for the dialog that the system restores
		Bundle arguments = new Bundle();
		arguments.putString("state", state);
		setArguments(arguments);
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog that the system restored has only its activity and arguments
		mac = (MainActivity)getActivity();
		state = getArguments().getString("state");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View v;
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		v = inflater.inflate(R.layout.fuelflow_cal_layout, null);
		String buttonTitle;
		// The quantity can only be entered once the calibration has been started
		if (state.equals("NOT_SET")) {
			buttonTitle = "Start";
			((EditText)v.findViewById(R.id.editTextFuelFlowCalibration)).setFocusable(false);
			((EditText)v.findViewById(R.id.editTextFuelFlowCalibration)).setEnabled(false);
		} else {
			buttonTitle = "Stop";
			((EditText)v.findViewById(R.id.editTextFuelFlowCalibration)).setFocusable(true);
			((EditText)v.findViewById(R.id.editTextFuelFlowCalibration)).setEnabled(true);
		}
		builder.setView(v)
		// Add action buttons
				.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String value = null;
						// Start moves "NOT_SET" to "IN_PROGRESS" and sends a null value. Stop with
						// an empty field keeps the state, so the calibration stays running.
						if (state.equals("NOT_SET")) {
							state = "IN_PROGRESS";
						} else {
							value = ((EditText)v.findViewById(R.id.editTextFuelFlowCalibration)).getText().toString();
							if (value.length() > 0) {
								state = "NOT_SET";
							}
						}
						// Called on every positive press, so the activity always gets the current
						// state, even with a null or empty value.
						mac.calibrateFuelFlowMeter(value, state);
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel sends nothing to the activity, so the calibration state
								// is left as it was.
								FuelFlowCalibrationDialog.this.getDialog().cancel();
							}
						});
		return builder.create();
	}

}
