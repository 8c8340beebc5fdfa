/*
 * Converts density-independent pixels to screen pixels by multiplying by the display's density
 * factor. The int overload rounds that product to the nearest whole pixel.
 */
package app.game;

import android.content.Context;

public class DensityUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dpToPx(context, (float) dp));
    }
}
