/*
 * Splits clicks into single and double clicks for subclasses: a click less than 300 ms after the
 * previous one counts as a double, any other as a single.
 */
package com.evrevio.presenters;

import android.view.View;

public abstract class ProfileDoubleTapPresenter implements View.OnClickListener {
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        // Set on every click, so three quick taps give single, double, double.
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);
}
