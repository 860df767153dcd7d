/*
 * Turns a raw sensor reading into oil pressure in bar, scales it to the chosen unit and shows it
 * on a needle, a text label and a range bar. Max and the normal range are stored ten times larger,
 * so the integer bar carries one decimal of pressure.
 */
package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elralor.dashboard.R;

public class OilPressure extends AirSpeed{
	
	private TextView inputTw;

	public OilPressure(ProgressBar rangeBar, TextView tw, TextView twInput, ImageView iw, String name, Float pivotX, Float pivotY) {
		super(rangeBar, tw, iw, name, pivotX, pivotY);
		this.inputTw = twInput;
	}
	
	@Override
	public void setValue(Float value) {
		
		Float input = value;
		
		// For a reading of 100: 4.3918 - 0.0135 + 0.6957 = 5.07 bar. A reading of 0 divides by
		// zero, gives negative infinity, and is clamped to 0 below.
		value = (float) (4.391773701*Math.pow(10, -2)*value - 134.8025934/(value*value) + 6.957013071*Math.pow(10, -1));
		value *= unitConstant;
		
		if (value < 0f) {
			value = 0f;
		}
		if (unitConstant != 1f) {
			// getMax() holds the configured maximum times ten, so dividing by 10 gives it back in
			// bar before scaling.
			if (value > getMax()/10f*unitConstant) {
				value = getMax()/10f*unitConstant;
			}
		} else {
			if (value > getMax()/10f) {
				value = getMax()/10f;
			}
		}
		
		inputTw.setText("input: " + input);
		
		setProgress((int)(value*10f));
		getText()
			.setText(String.format("%.1f",value) + " " + unitLabel);
		
		Float prevVal = getValue();		
		this.value = value;
		
		// The needle works in bar whatever the unit, so both angles use the same scale: with angle
		// 270, max 10 and min 0, 5.07 bar ends at about 47 degrees.
		if (unitConstant != 1f) {
			value /= unitConstant;
			prevVal /= unitConstant;
		}
		// Set needle position
		ImageView iw = getPin1();
		RotateAnimation ra;
		ra = new RotateAnimation(prevVal*(angle/(max/10-min))-90,value*(angle/(max/10-min))-90,Animation.RELATIVE_TO_SELF, pivotX,Animation.RELATIVE_TO_SELF,pivotY);
		
		ra.setStartOffset(0); // Starts the animation immediate when the view is loaded
	    ra.setFillAfter(true); // Frame stop and doesnt return in the first position when it is over
	    ra.setFillEnabled(true);
	    ra.setDuration(600); // How much time does it needed to execute
	    iw.startAnimation(ra);
		
	}
	
	@Override
	public void setUnitConstant(Float unitConstant) {
		this.unitConstant = unitConstant;
		if (unitConstant == 1f) {
			unitLabel = "Bar";
			rLayout.setBackgroundResource(R.drawable.oil_bar);
		} else {
			unitLabel = "psi";
			rLayout.setBackgroundResource(R.drawable.oil_psi);
		}
		
	}
	
	@Override
	public void setMax(Float max) {
		super.setMax(max*10);
	}

	@Override
	public void setNormalRange(Float bottom, Float top) {
		super.setNormalRange(bottom*10, top*10);
	}

	@Override
	public void setNormalRangeBottom(Float normalRangeBottom) {
		super.setNormalRangeBottom(normalRangeBottom*10);
	}

	@Override
	public void setNormalRangeTop(Float normalRangeTop) {
		super.setNormalRangeTop(normalRangeTop*10);
	}

}
