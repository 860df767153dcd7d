package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralor.dashboard.R;

/**
 * Altimeter that works from a pressure reading and the reference pressure typed into the EditText.
 * It drives two needles: one fine, one per thousand.
 */
public class Altimeter extends AirSpeed{
	
	protected EditText et = null;
	protected ImageView pin2;
	private float compensation = 0f;
	private TextView altText;
	
	
	public Altimeter(TextView tw, ImageView iw, String name, Float pivotX, Float pivotY){
		// There is no range bar, so AirSpeed.setMax leaves the bar alone.
		super(null, tw, iw, name, pivotX, pivotY);
	}
	
	@Override
	public void setValue(Float value) {
		
		inputValue = value;
		
		// Reference pressure entered by the user
		Float h = getEtFloatValue();
		
		// Barometric altitude from the measured pressure (Pa -> hPa), converted from feet to metres
		value = (float) ((Math.pow(10,(Math.log10(value/100f/h)/5.2558797))-1)/(-6.8755856*Math.pow(10, -6))*0.3048f)+compensation;
		
		// Display the result
		Float prevVal = getValue();	
		
		// compensation is added after the feet-to-metres step, so it is in metres.
		this.value = value;
	
		// Set text label value show
		getText()
			.setText(name + "=" + inputValue/100);
		
		// Divides by unitConstant, where AirSpeed multiplies. With 0.3048, for example, 1000 m
		// shows as 3281.
		getAltText()
			.setText(String.format("%.0f",value.intValue()/unitConstant) + " " + unitLabel);
		
		ImageView iw = getPin1();
		RotateAnimation ra;
		// Unlike AirSpeed, the needle uses the full float value rather than a truncated one.
		ra = new RotateAnimation(prevVal*(angle/(max-min)),getValue()*(angle/(max-min)),Animation.RELATIVE_TO_SELF, pivotX,Animation.RELATIVE_TO_SELF,pivotY);
		// 0 degrees is the east direction and 90 degrees is the south direction.
	    
		ra.setStartOffset(0); // Starts the animation immediate when the view is loaded
	    ra.setFillAfter(true); // Frame stop and doesnt return in the first position when it is over
	    ra.setFillEnabled(true);
	    ra.setDuration(600); // How much time does it needed to execute
	    iw.startAnimation(ra);
	    
	    // Set needle position
	  	ImageView pin2 = getPin2();		
	  	// Second needle turns angle/10 per 1000 units. With angle 360, for example, 2500 turns it
	  	// 90 degrees.
	  	ra = new RotateAnimation((prevVal/1000)*(angle/10),(getValue()/1000)*(angle/10),Animation.RELATIVE_TO_SELF, pivotX,Animation.RELATIVE_TO_SELF,pivotY);
	  	// 0 degrees is the east direction and 90 degrees is the south direction.
	  	ra.setStartOffset(0); // Starts the animation immediate when the view is loaded
	  	ra.setFillAfter(true); // Frame stop and doesnt return in the first position when it is over
	  	ra.setFillEnabled(true);
	  	ra.setDuration(600); // How much time does it needed to execute
	  	pin2.startAnimation(ra);
	  			
		
	 }

	public ImageView getPin2() {
		return pin2;
	}

	public void setPin2(ImageView pin2) {
		this.pin2 = pin2;
	}

	/**
	 * Float.parseFloat throws NumberFormatException on empty or non-numeric text. There is no
	 * fallback here, unlike FuelFlow.getLevel.
	 */
	private Float getEtFloatValue() {
		return Float.parseFloat(getEt().getText().toString());
	}

	public EditText getEt() {
		return et;
	}

	public void setEt(EditText et) {
		this.et = et;
	}

	public float getCompensation() {
		return compensation;
	}

	public void setCompensation(float compensation) {
		this.compensation = compensation;
	}

	@Override
	public void setUnitConstant(Float unitConstant) {
		this.unitConstant = unitConstant;
		// Any value other than exactly 1f selects feet.
		if (unitConstant == 1f) {
			unitLabel = "m";
			rLayout.setBackgroundResource(R.drawable.altimeter_m);
		} else {
			unitLabel = "feet";
			rLayout.setBackgroundResource(R.drawable.altimeter_feet);
		}
	}

	public TextView getAltText() {
		return altText;
	}

	public void setAltText(TextView altText) {
		this.altText = altText;
	}
	
	
}
