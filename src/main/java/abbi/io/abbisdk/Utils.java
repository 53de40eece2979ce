/*
 * Gives the current time in milliseconds and converts dp to pixels with the system display
 * density.
 */
package abbi.io.abbisdk;

import android.content.res.Resources;

public final class Utils {
    private Utils() {}

    public static long now() {
        return System.currentTimeMillis();
    }

    public static int dpToPx(int dp) {
        // For example, 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
