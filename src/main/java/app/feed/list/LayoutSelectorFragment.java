/*
 * Shows the list layouts as a single-choice dialog and pre-checks the module's current layout. A
 * tap saves the chosen value for moduleId on a background task, passes it to the callbacks at once
 * without waiting for the save, and dismisses. The caller sets moduleId, module and callbacks
 * directly on the instance before showing it, and can watch the dismissal through
 * setOnDismissListener.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.world.news.appl.R;

import app.core.helper.BackgroundTask;
import app.feed.dialog.LayoutCallbacks;

/** Offers the list layouts; the choice is kept for the module and handed to the callbacks. */
public class LayoutSelectorFragment extends DialogFragment {

    /** The host of the selector: asked to close the panel it may have open over the list, and first about the back key. */
    public interface HostCallbacks {
        void onDismissRequested();

        boolean onBackPressed();
    }

    public Long moduleId;
    public Module module;
    public LayoutCallbacks callbacks;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutSelectorFragment newInstance() {
        return new LayoutSelectorFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        // Stays -1, which checks nothing, when module is null or its layout matches no value.
        int checked = -1;
        for (int i = 0; i < layouts.length; i++) {
            if (module != null && layouts[i].equals(module.getLayout())) checked = i;
        }
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    // The application context is taken on the main thread, while the fragment is
                    // still attached, and only that object is used on the worker.
                    final ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
                    final String layout = layouts[which];
                    new BackgroundTask<Void, Void, Void>() {
                        @Override
                        public Void doInBackground(Void... params) {
                            app.database.setModuleLayout(moduleId, layout);
                            return null;
                        }
                    }.execute();
                    // The callback gets the new layout before the database write is known to have
                    // finished.
                    if (callbacks != null) callbacks.onLayoutSelected(layout);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal, and whether a tap or another action closed the dialog.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
