/*
 * Stand-in for the page indicator library's density helper (com.rd.utils; the library is not served by a registry
 * here): the one conversion the app calls, density-independent pixels to the screen's pixels.
 */
package com.rd.utils;

import android.content.res.Resources;

public final class DensityUtils {

    private DensityUtils() {
    }

    /** [dp] in pixels of the device's screen, rounded. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
