/*
 * Converts dp to pixels by the system display density, rounded: 10 dp at density 2.75 gives 28.
 */
package com.daltevo.voicechanger;

import android.content.res.Resources;

public class SplashScreen {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
