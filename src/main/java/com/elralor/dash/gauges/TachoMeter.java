/*
 * Shows an unclamped reading on a needle gauge: the integer part goes to the text and progress
 * bar, and the needle rotates linearly from the previous stored value to the new one.
 */
package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TachoMeter extends AirSpeed{

	public TachoMeter(ProgressBar pb, TextView tw, ImageView iw, String name, Float pivotX, Float pivotY){
		super(pb, tw, iw, name, pivotX, pivotY);
	}

	@Override
    public void setValue(Float val)
	{
		getText().setText("" + val.intValue());
		setProgress(val.intValue());
        // Read before value is overwritten so the animation starts where the last one ended.
        Float prevVal = getValue();
		this.value = val;
		
		ImageView pi = getPin1();
		RotateAnimation ra = new RotateAnimation(prevVal * (angle / (max-min)) - 90, getValue()*(angle / (max-min)) -90, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		ra.setStartOffset(0);
		ra.setFillAfter(true);
		ra.setFillEnabled(true);
		ra.setDuration(600);
		pi.startAnimation(ra);
	}

}
