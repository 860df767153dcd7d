/*
 * Turns a raw sensor reading into a clamped temperature on a needle gauge: setValue maps it
 * through a logarithmic curve, animates the needle from the last stored value and writes scaled
 * text and progress, using the unitConstant, unitOffset and label that setUnitConstant sets.
 */
package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elralor.dashboard.R;

public class OilTemp extends AirSpeed {

    // Added after scaling: F = °C * 1.8 + 32.
    private Float unitOffset = 0f;

    public OilTemp(ProgressBar pb, TextView tw, ImageView iw, String name,
            Float pivotX, Float pivotY) {
        super(pb, tw, iw, name, pivotX, pivotY);
    }

    @Override
    public void setValue(Float inputValue) {
        // Input 1 gives 307.81 before clamping; input 0 gives infinity, which is clamped to the
        // maximum; a negative input gives NaN, which passes both checks.
        Float val = (float) (-25.99897568 * Math.log(inputValue)
                + 127.8145549) + 180;

        if (val < 0.0f)
            val = 0.0f;

        if (val > getMax())
            val = getMax();

        Float prevVal = getValue();
        this.value = val;

        ImageView pi = getPin1();

        // Angles are 90 minus the scaled value, so this needle turns opposite to WaterTemp's.
        RotateAnimation ra = new RotateAnimation(90
                - (prevVal * (angle / (max - min))), 90
                - (val * (angle / (max - min))), Animation.RELATIVE_TO_SELF,
                pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        ra.setStartOffset(0);
        ra.setFillAfter(true);
        ra.setFillEnabled(true);
        ra.setDuration(600);
        pi.startAnimation(ra);
        getText().setText(
                String.format("%.1f", (val.intValue() * unitConstant + unitOffset)) + " " + unitLabel);
        setProgress((int) (val.intValue() * unitConstant));

    }

    public void setUnitConstant(Float unitConstant) {
        this.unitConstant = unitConstant;
        // Other factors are stored but keep the previous label, offset and background.
        if (unitConstant == 1.0f) {
            unitLabel = "°C";
            unitOffset = 0f;
            rLayout.setBackgroundResource(R.drawable.water_oil_c);
        } else if (unitConstant == 1.8f) {
            unitLabel = "F";
            unitOffset = 32f;
            rLayout.setBackgroundResource(R.drawable.water_oil_f);
        }
    }
}
