package app.core.helper;

import android.content.Context;

public final class TitleFormatter {

    private TitleFormatter() {
    }

    /** A title as the bars show it: trimmed, and the app's name when there is none. */
    public static String format(Context context, String title) {
        if (title == null || title.trim().isEmpty()) {
            return context.getString(com.world.news.appl.R.string.app_name);
        }
        return title.trim();
    }
}
