package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet the item menu opens in, in the theme's dark or light style. */
public class FeedBottomSheetDialog extends BottomSheetDialog {

    public FeedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
