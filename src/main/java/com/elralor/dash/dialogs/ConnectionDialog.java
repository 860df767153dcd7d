/*
 * Builds an alert dialog from the connection_dialog layout: Connect asks MainActivity to reconnect
 * Bluetooth, and the negative button cancels the dialog. The activity reference is taken from
 * getActivity() each time the dialog is built. So both a fragment made with the constructor and
 * one the system restored send Connect to the activity that currently holds it.
 */
package com.elralor.dash.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.elralor.dash.MainActivity;
import com.elralor.dashboard.R;

/**
 * Dialog shown when no HC-06 module is connected: Connect tries again through the activity,
 * Cancel closes it.
 */
public class ConnectionDialog extends DialogFragment {

	/**
	 * Target of reconnectBT when Connect is pressed; the constructor sets it, but onCreateDialog
	 * always replaces it.
	 */
	private MainActivity mac;

	public ConnectionDialog() {
		super();
	}

	public ConnectionDialog(MainActivity mac) {
		super();
		this.mac = mac;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog that the system restored has only its activity
		mac = (MainActivity)getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.connection_dialog, null))
				.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mac.reconnectBT();
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ConnectionDialog.this.getDialog().cancel();
							}
						});
		return builder.create();
	}

}
