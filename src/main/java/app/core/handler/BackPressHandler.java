package app.core.handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Set by a screen that nests its own levels: Back first goes up one of them, then leaves the screen. */
public class BackPressHandler {

    private final MainActivity activity;
    private final Fragment fragment;

    public BackPressHandler(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** True when Back went up a level inside the fragment. */
    public boolean handleBackPress() {
        if (!fragment.isAdded() || activity.isFinishing()) return false;
        FragmentManager fm = fragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
