/*
 * Stand-in for MPAndroidChart 3.0.x (not served by Maven Central): the base of the chart's axes.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected float mAxisMinimum;
    protected boolean mDrawGridLines = true;

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }
}
