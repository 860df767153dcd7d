package com.elralor.dash.gauges;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralor.dash.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fuel gauge: turns the reading into a quantity through K, shows average flow and remaining fuel,
 * and points the needle at the remaining level.
 */
public class FuelFlow extends AirSpeed {
	
	private Float K = 0.000565f;
	private EditText level;
	private MainActivity mac;
	private Float input;
	private List<Float> buffer = new ArrayList<Float>();
	private TextView inputTw;
	
	public FuelFlow(MainActivity mac, TextView tw, TextView twInput, ImageView iw, String name, Float pivotX, Float pivotY) {
		super(null, tw, iw, name, pivotX, pivotY);
		this.inputTw = twInput;
		this.mac = mac;
		
	}
	

	@Override
	public void setValue(Float value) {
		
		input = value;
		Float Mdot = value * K;		
		Mdot = Mdot / unitConstant;
		// Readings that would take the remaining fuel below zero are dropped; only input changes.
		if (getLevel() - Mdot < 0) {
			return;
		}
		
		Float prevVal = getValue();		
		// Mdot works as a running total: remaining = level - Mdot. The step per reading is Mdot
		// minus the previous total.
		Float avgMdot = Mdot - prevVal;
		this.value = Mdot;
		buffer.add(avgMdot);
		
		// Average over the last three readings
		if (buffer.size() > 3) {
			buffer.remove(0);
		}
		
		Float sum = 0f;
		int i = 0;
		for (Float f: buffer) {
			sum += f;
			i++;
		}
		avgMdot = sum / i;
		// Scaled by 3600 to a rate per hour; for example, an average step of 0.01 shows 36.0.
		avgMdot = avgMdot * 3600f;
		
		inputTw.setText("input: " + input);
		// unitLabel must contain "/"; the part before it ("L" or "Gal") is the unit for the
		// remaining fuel.
		text.setText(String.format("%.1f", avgMdot) + unitLabel + "\n"
		          	+ String.format("%.1f",getLevel() - Mdot)
		          	+ unitLabel.substring(0, unitLabel.indexOf("/")));
		
		Float levelPrev = prevVal * unitConstant;
		Mdot = Mdot * unitConstant;
		// The level is typed in display units
		Float levelBase = getLevel() * unitConstant;
		
		// Set needle position
		ImageView iw = getPin1();
		RotateAnimation ra;
		// The needle follows the remaining fuel in base units, offset by -72 degrees.
		ra = new RotateAnimation((levelBase-levelPrev)*(angle/(getMax()-min))-72,(levelBase-Mdot)*(angle/(getMax()-min))-72,Animation.RELATIVE_TO_SELF, pivotX,Animation.RELATIVE_TO_SELF,pivotY);
	    ra.setStartOffset(0); // Starts the animation immediate when the view is loaded
	    ra.setFillAfter(true); // Frame stop and doesnt return in the first position when it is over
	    ra.setFillEnabled(true);
	    ra.setDuration(600); // How much time does it needed to execute
	    iw.startAnimation(ra);
	    
	    // The activity gets the remaining fuel in base units, as init reads it back before
	    // setUnitConstant converts it; the level field is not rewritten here.
	    mac.setFuelLevel(levelBase-Mdot);
		
	}

	public void setLevel(EditText level) {
		this.level = level;
	}
	/**
	 * Empty or non-numeric text is logged and read as 0, so every positive reading is then dropped
	 * by the check in setValue.
	 */
	public Float getLevel() {
		Float f = 0f;
		try {
			f = Float.valueOf(level.getText().toString());
		} catch (NumberFormatException e) {
			Log.d("repulos", "LEVEL = "+level.getText().toString());
		}
		return f;
	}
	private void setLevel(Float lev) {
		level.setText(lev.toString());
	}

	@Override
	public Float getValue() {
		return value;
	}

	@Override
	public Float getK() {
		return K;
	}

	@Override
	public void setK(Float k) {
		this.K = k;
	}
	
	@Override
	public void setUnitConstant(Float unitConstant) {
		Float oldUnitConstant = this.unitConstant;
		// Converts the typed level when the unit changes. Leaving 1f divides by the new constant;
		// any other change multiplies by the old one. With 4, for example, 40 becomes 10 and then
		// back to 40.
		if (oldUnitConstant == 1f && unitConstant != 1f) {
			setLevel(getLevel()/unitConstant);
		} else {
			setLevel(getLevel()*oldUnitConstant);
		}
		this.unitConstant = unitConstant;
		if (unitConstant == 1f) {
			unitLabel = "L/h";
		} else {
			unitLabel = "Gal/h";
		}
	}
	
	public Float getInput() {
		return input;
	}
	
	
}
