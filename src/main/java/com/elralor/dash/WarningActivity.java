/*
 * Shows a warning screen and returns the launching intent to the caller with a boolean "accepted"
 * extra: true from acceptClick and false from denyClick.
 */
package com.elralor.dash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralor.dashboard.R;

public class WarningActivity extends Activity {

	private Intent data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);
		// Both buttons report RESULT_OK, so the caller must read the extra to tell them apart.
		getIntent().putExtra("accepted", false);
		data = getIntent();
	}

	public void acceptClick(View v) {
		data.putExtra("accepted", true);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	public void denyClick(View v) {
		data.putExtra("accepted", false);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
