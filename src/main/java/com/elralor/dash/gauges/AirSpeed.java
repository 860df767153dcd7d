/*
 * Turns a raw pressure reading into an airspeed and shows it three ways: a rotating needle image,
 * a text label and a coloured range bar. The stored value stays in km/h, and unitConstant only
 * scales what is shown. Angle, min, max, unit constant, layout and normal range must all be set
 * before the first non-zero reading, because setValue and setProgress use them directly.
 * Altimeter, FuelFlow and OilPressure extend this class and reuse its fields; the first two pass a
 * null bar.
 */
package com.elralor.dash.gauges;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elralor.dashboard.R;

public class AirSpeed implements IGauge{
	protected String name;
	protected Float value = 0f;
	protected Float inputValue = 0f;
	protected Float min;
	protected Float max;
	protected ImageView image;
	protected Float angle;
	protected Float pivotX;
	protected Float pivotY;
	protected TextView text;
	protected Float unitConstant = 1f;
	protected String unitLabel;
	/**
	 * Offset added to the doubled pitot speed; it is zero unless setK changes it.
	 */
	private Float K = 0f;
	protected ProgressBar rangeBar; 
	protected Float normalRangeBottom;
	protected Float normalRangeTop;
	protected RelativeLayout rLayout;
	protected LinearLayout lLayout;
	
	public Float getNormalRangeBottom() {
		return normalRangeBottom;
	}

	public void setNormalRangeBottom(Float normalRangeBottom) {
		this.normalRangeBottom = normalRangeBottom;
	}

	public Float getNormalRangeTop() {
		return normalRangeTop;
	}

	public void setNormalRangeTop(Float normalRangeTop) {
		this.normalRangeTop = normalRangeTop;
	}

	public AirSpeed(ProgressBar rangeBar, TextView tw, ImageView iw, String name, Float pivotX, Float pivotY){
		this.text = tw;
		this.image = iw;
		this.name = name;
		setPivotX(pivotX);
		setPivotY(pivotY);
		this.rangeBar = rangeBar;
	}
	
	/**
	 * A reading of exactly zero only records inputValue and leaves the needle, text and bar as
	 * they were.
	 */
	@Override
	public void setValue(Float value) {
		
		inputValue = value;
		
		if (value != 0f) {
			// Speed from the differential (pitot) pressure: v = sqrt(2 * p / density) m/s, then * 3.6 for km/h
			float ro0 = 1.246f;
			float m = 0.0029325513f;
			// For a reading of 300: 300*m/3 = 0.2933, then (0.2933-0.2)/0.2 = 0.4663, times
			// 2000/1.246 = 748.4, root 27.36, times 3.6 = 98.5. Readings below about 204.6 make
			// the root argument negative, so the result is NaN, whose intValue is 0.
			Float pitotSpeed = (float) Math.sqrt(((m*value/3f-0.2f)/0.2f)*1000f*2f/ro0)*3.6f;
			Float speed = (pitotSpeed*2) + K;
			// Display the result
			Float prevVal = getValue();	
			
			value = speed;
			this.value = value;
			
		
			// Set needle position
			ImageView iw = getPin1();
			RotateAnimation ra;
			// Both angles take the integer part of the old and new speed times angle/(max-min)
			// degrees, so each animation starts where the last reading left the needle.
			ra = new RotateAnimation(prevVal.intValue()*(angle/(max-min)),getValue().intValue()*(angle/(max-min)),Animation.RELATIVE_TO_SELF, pivotX,Animation.RELATIVE_TO_SELF,pivotY);
			// 0 degrees is the east direction and 90 degrees is the south direction.
		    ra.setStartOffset(0); // Starts the animation immediate when the view is loaded
		    ra.setFillAfter(true); // Frame stop and doesnt return in the first position when it is over
		    ra.setFillEnabled(true);
		    ra.setDuration(600); // How much time does it needed to execute
		    iw.startAnimation(ra);
			
			// Set text value show
			getText()
				.setText(String.format("%.0f",value.intValue()*unitConstant) + " " + unitLabel);
			// Text and bar get the truncated speed in display units: 98 km/h with 0.62137 shows
			// "61 mph".
			setProgress((int)(value.intValue()*unitConstant));
		}
	}
	
	
	public Float getValue() {
		return value;
	}
	
	public Float getMin() {
		return min;
	}

	public void setMin(Float min) {
		this.min = min;
	}

	public Float getMax() {
		return max;
	}

	public void setMax(Float max) {
		this.max = max;
		// Subclasses built with a null bar skip this sync.
		if (rangeBar != null) {
			rangeBar.setMax(max.intValue());
		}
	}

	public ImageView getPin1() {
		return image;
	}

	public void setImage(ImageView image) {
		this.image = image;
	}

	public TextView getText() {
		return text;
	}

	public void setText(TextView text) {
		this.text = text;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Float getAngle() {
		return angle;
	}

	public void setAngle(Float angle) {
		this.angle = angle;
	}

	public Float getPivotX() {
		return pivotX;
	}

	public void setPivotX(Float pivotX) {
		this.pivotX = pivotX;
	}

	public Float getPivotY() {
		return pivotY;
	}

	public void setPivotY(Float pivotY) {
		this.pivotY = pivotY;
	}

	@Override
	public Float getInputValue() {
		return inputValue;
	}

	public Float getUnitConstant() {
		return unitConstant;
	}

	/**
	 * Units are matched by exact float equality, and setLayout(RelativeLayout) must run first for
	 * the km/h and mph cases. Any other constant gets the "kt" label and leaves the background as
	 * it was.
	 */
	public void setUnitConstant(Float unitConstant) {
		this.unitConstant = unitConstant;
		if (unitConstant == 1f) {
			unitLabel = "km/h";
			rLayout.setBackgroundResource(R.drawable.airspeed_kph);
		} else if (unitConstant == 0.62137f) {
			unitLabel = "mph";
			rLayout.setBackgroundResource(R.drawable.airspeed_mph);
		} else {
			unitLabel = "kt";
		}
	}

	public Float getK() {
		return K;
	}

	public void setK(Float k) {
		this.K = k;
	}

	public void setLayout(RelativeLayout relativeLayout) {
		this.rLayout = relativeLayout;
	}

	public void setLayout(LinearLayout linearLayout) {
		this.lLayout = linearLayout;
		
	}
	
	public void setNormalRange(Float bottom, Float top) {
		this.normalRangeBottom = bottom;
		this.normalRangeTop = top;
	}
	
	/**
	 * Callers pass display units, so both limits are scaled by unitConstant before comparing. A
	 * value equal to either limit counts as normal and turns green; below the range is yellow and
	 * above it is red.
	 */
	public void setProgress(int value) {
		rangeBar.setProgress(max.intValue());
		if (value < (normalRangeBottom * unitConstant)) {
				rangeBar.getProgressDrawable().setColorFilter(
						Color.YELLOW,
	                    PorterDuff.Mode.MULTIPLY);
		}
		if (value >= (normalRangeBottom * unitConstant) && value <= (normalRangeTop * unitConstant)) {
			rangeBar.getProgressDrawable().setColorFilter(
					Color.rgb(0, 128, 0),
                    PorterDuff.Mode.MULTIPLY);		
		}
		if (value > (normalRangeTop * unitConstant)) {
			rangeBar.getProgressDrawable().setColorFilter(
					Color.RED,
                    PorterDuff.Mode.MULTIPLY);		
		}
	}
}
