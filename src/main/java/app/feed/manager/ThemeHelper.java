package app.feed.manager;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.world.news.appl.R;

/** Gives a screen the settings data's theme again (after a configuration change): the window's background. */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void apply(Activity activity) {
        boolean dark = ((ApplicationContext) activity.getApplicationContext()).themeManager.isDarkTheme();
        activity.getWindow().setBackgroundDrawableResource(dark ? R.color.main_background_dark : R.color.main_background_light);
    }
}
