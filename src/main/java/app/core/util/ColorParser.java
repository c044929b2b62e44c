package app.core.util;

import android.graphics.Color;

public final class ColorParser {

    private ColorParser() {
    }

    /** White for text on a dark background, black on a light one. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int parseContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }
}
