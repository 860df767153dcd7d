/*
 * Same logarithmic temperature mapping as OilTemp, but also echoes the raw reading into a separate
 * TextView and starts value at zero, so the first needle animation begins at -90 degrees. setValue
 * clamps to 0..getMax(), animates from the last stored value and writes text and progress using
 * the unit state chosen by setUnitConstant.
 */
package com.elralor.dash.gauges;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elralor.dashboard.R;

public class WaterTemp extends AirSpeed {

    private TextView twInput;

    // Added after scaling: F = °C * 1.8 + 32.
    private Float unitOffset = 0f;

    public WaterTemp(ProgressBar pb, TextView tw, TextView twInput, ImageView iw, String name,
            Float pivotX, Float pivotY) {
        super(pb, tw, iw, name, pivotX, pivotY);
        this.value = 0.0f;
        this.twInput = twInput;
    }

    @Override
    public void setValue(Float inputValue) {
        // Shows the raw input before conversion and clamping.
        twInput.setText("input: " + inputValue);
        Float val = (float) (-25.99897568 * Math.log(inputValue)
                + 127.8145549) + 180;

        if (val < 0.0f)
            val = 0.0f;

        if (val > getMax())
            val = getMax();

        Float prevVal = getValue();
        this.value = val;

        ImageView pi = getPin1();

        // Angles are the scaled value minus 90, turning opposite to OilTemp's needle.
        RotateAnimation ra = new RotateAnimation(prevVal
                * (angle / (max - min)) - 90, val * (angle / (max - min)) - 90,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF,
                pivotY);
        ra.setStartOffset(0);
        ra.setFillAfter(true);
        ra.setFillEnabled(true);
        ra.setDuration(600);
        pi.startAnimation(ra);
        // Truncated before scaling, so 99.7 at 1.8 shows 210.2.
        getText().setText(
                String.format("%.1f", (val.intValue() * unitConstant + unitOffset)) + " " + unitLabel);
        // Progress omits unitOffset: 99.7 at 1.8 gives 178.
        setProgress((int) (val.intValue() * unitConstant));

    }

    public void setUnitConstant(Float unitConstant) {
        this.unitConstant = unitConstant;
        // Only exactly 1.0 or 1.8 update label, offset and background; other factors are stored
        // but change nothing else.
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
