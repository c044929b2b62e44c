package app.feed.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.core.util.DimenUtils;

/** A menu as a sheet of rows (one row per item, its id the item's id); a tap hands the item to the listener. */
public class MenuSheetView extends LinearLayout {

    public enum Type { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, Type type, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        textColor = dark ? Color.WHITE : Color.BLACK;
        setOrientation(VERTICAL);
        if (title != null) addRow(title).setTypeface(null, android.graphics.Typeface.BOLD);
    }

    /** Inflates the menu resource into rows, leaving out the hidden ids and items the menu hides. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = addRow(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = DimenUtils.dpToPx(getContext(), 16);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(textColor);
        row.setText(text);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
