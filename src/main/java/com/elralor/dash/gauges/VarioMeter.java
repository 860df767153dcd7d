/*
 * Shows vertical speed from pressure readings: each setValue converts pressure to altitude against
 * a reference read from the EditText, displays the change since the previous altitude scaled by
 * unitConstant, and swings the needle from the last change to the new one. setEt must supply the
 * reference field before the first reading.
 */
package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralor.dashboard.R;

public class VarioMeter extends AirSpeed {

    protected Float prevDiff = 0.0f;

    protected EditText et = null;

    public VarioMeter(TextView tw, ImageView iw, String name,
            Float pivotX, Float pivotY) {
        // No progress bar is passed, and setValue never calls setProgress.
        super(null, tw, iw, name, pivotX, pivotY);
    }

    public void setValue(Float newPressure) {
        // Keeps the previous altitude in inputValue before value is replaced.
        this.inputValue = this.value;
        // Indicated altitude in meters
        Float indicatedAltitude = (float) ((Math.pow(10, Math.log10(newPressure / 100 / getEtFloatValue()) / 5.2558797) - 1) / (-6.8755856 * Math.pow(10, -6))) * 0.3048f;

        Float prevVal = getValue();
        this.value = indicatedAltitude;
        // Change between two consecutive calls; nothing divides it by elapsed time.
        Float diff = indicatedAltitude - prevVal;

        getText().setText(String.format("%.1f", (diff * unitConstant)) + " " + unitLabel);

        ImageView pi = getPin1();

        RotateAnimation ra = new RotateAnimation(prevDiff * (angle / (max - min)) - 90, diff * (angle / (max - min)) - 90, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);

        ra.setStartOffset(0);
        ra.setFillAfter(true);
        ra.setFillEnabled(true);
        ra.setDuration(600);
        pi.startAnimation(ra);
        // Saved last so the next animation starts at this needle angle.
        prevDiff = diff;
    }

    private Float getEtFloatValue() {
        // Throws NumberFormatException if the field text is not a number.
        return Float.parseFloat(getEt().getText().toString());
    }

    public EditText getEt() {
        return et;
    }

    public void setEt(EditText et) {
        this.et = et;
    }

    public void setUnitConstant(Float unitConstant) {
        this.unitConstant = unitConstant;
        if (unitConstant == 1.0f) {
            unitLabel = "m/s";
            rLayout.setBackgroundResource(R.drawable.verticalspeed_kph);
        } else if (unitConstant == 196.848f) {
            unitLabel = "ft/min";
            rLayout.setBackgroundResource(R.drawable.verticalspeed_ftm);
        }
    }
}
