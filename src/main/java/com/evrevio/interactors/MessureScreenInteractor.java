package com.evrevio.interactors;

import android.content.Context;

/**
 * Screen measures the layouts need at run time.
 */
public class MessureScreenInteractor {

    /**
     * Height in pixels of the status bar, read from the platform's own dimension; 0 when the
     * resource is not found.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
