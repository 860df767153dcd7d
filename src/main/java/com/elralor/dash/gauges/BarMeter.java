/*
 * Drives a ProgressBar and a text label from a reading, tinting the bar by where the reading falls
 * in the normal range. setrLayout and setBackgroundResourceIds must come before setUnitConstant,
 * which picks the label, the offset and the background. The normal range and the unit constant
 * must be set before the first setValue.
 */
package com.elralor.dash.gauges;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Bar gauge: the bar follows the raw value, and the text shows the value times unitConstant, plus
 * 32 in F.
 */
public class BarMeter implements IGauge {
		
	protected ProgressBar rangeBar;
	protected TextView dispText;
	protected String name;
	private RelativeLayout rLayout;
	private Float normalRangeBottom;
	private Float normalRangeTop;
	protected int max;
	protected int min;
	private Float unitConstant;
	private String unitLabel;
	/**
	 * Added after scaling: 0 for °C and 32 for F.
	 */
	private Float unitOffset = 0f;
	private int backgroundResourceId_C;
	private int backgroundResourceId_F;
	
	public void setrLayout(RelativeLayout rLayout) {
		this.rLayout = rLayout;
	}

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

	public BarMeter(ProgressBar pb, String name, TextView tw){
		this.rangeBar = pb;
		this.name = name;
		this.dispText = tw;
	}

	@Override
	public void setValue(Float value) {
		
		// The bar and its colour take the integer part of the raw reading, not the converted one.
		setProgress(value.intValue());
		
		// For example, 90 with unitConstant 1.8 shows "194".
		dispText.setText(String.format("%.0f",value*unitConstant+unitOffset) + " " + unitLabel);
		
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the bar's progress, which is the truncated last raw reading, as a Float.
	 */
	@Override
	public Float getInputValue() {
		return (float)rangeBar.getProgress();
	}

	/**
	 * Only 1 and 1.8 switch the label, offset and background; any other constant is stored, but
	 * the previous label and offset stay.
	 */
	public void setUnitConstant(Float unitConstant) {
		this.unitConstant = unitConstant;
		if (unitConstant == 1f) {
			unitLabel = "°C";
			unitOffset = 0f;
			rLayout.setBackgroundResource(backgroundResourceId_C);
		} else if (unitConstant == 1.8f) {
			unitLabel = "F";
			unitOffset = 32f;
			rLayout.setBackgroundResource(backgroundResourceId_F);
		}
	}
	
	/**
	 * Limits are compared in raw units and are inclusive for green: with a range of 60 to 110, 115
	 * turns the bar red and 59 turns it yellow.
	 */
	public void setProgress(int value) {
		rangeBar.setProgress(value);
		if (value < normalRangeBottom) {
				rangeBar.getProgressDrawable().setColorFilter(
						Color.YELLOW,
	                    PorterDuff.Mode.MULTIPLY);
		}
		if (value >= normalRangeBottom && value <= normalRangeTop) {
			rangeBar.getProgressDrawable().setColorFilter(
					Color.rgb(0, 128, 0),
                    PorterDuff.Mode.MULTIPLY);		
		}
		if (value > normalRangeTop) {
			rangeBar.getProgressDrawable().setColorFilter(
					Color.RED,
                    PorterDuff.Mode.MULTIPLY);		
		}
	}

	public void setNormalRange(Float bottom, Float top) {
		this.normalRangeBottom = bottom;
		this.normalRangeTop = top;
	}

	public void setBackgroundResourceIds(int backgroundResourceId_C, int backgroundResourceId_F) {
		this.backgroundResourceId_C = backgroundResourceId_C;
		this.backgroundResourceId_F = backgroundResourceId_F;
	}



}
