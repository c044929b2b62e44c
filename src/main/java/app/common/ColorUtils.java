package app.common;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour made darker by the fraction amount (0 to 1). */
    public static int darken(int color, double amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) (hsv[2] * (1 - amount));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
