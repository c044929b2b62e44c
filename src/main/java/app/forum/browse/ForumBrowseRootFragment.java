/*
 * Hosts the forum browse screens for one module. After the activity is created, it puts the
 * top-level ForumBrowseFragment into its frame through its child fragment manager.
 * ForumBrowseFragment then pushes deeper levels and topic lists into that same frame, and onResume
 * installs a back-press handler built with this fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.world.news.appl.R;

import app.core.handler.BackPressHandler;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    public long moduleId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ModuleId is read before inflating; if the arguments are missing, this throws.
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Posting with zero delay runs the transaction after the current lifecycle callback.
            // The isAdded check skips it if the fragment was detached in the meantime.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) return;

                    // The tag lookup stops a second top level from being added when the child
                    // fragment is still in the manager after a rebuild.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment browseFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        browseFragment.setArguments(args);
                        // The top level is retained, so its loadTask and adapter survive
                        // recreation and are rebound without reloading.
                        browseFragment.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0L);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            ((MainActivity) getActivity()).setBackPressHandler(new BackPressHandler((MainActivity) getActivity(), this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
