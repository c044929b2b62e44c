package com.appyet.manager;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorParser;

/** The theme of the settings data: dark or light, and the bars' colours. */
public class ThemeManager {

    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDarkTheme;
    }

    public MetadataTheme getThemeConfig() {
        return theme;
    }

    /** Gives the snackbar the action bar's colour, with readable text and action. */
    public void styleSnackbar(Snackbar snackbar) {
        int bg = Color.parseColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(bg);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) text.setTextColor(ColorParser.getContrastColor(bg));
        snackbar.setActionTextColor(ColorParser.getContrastColor(bg));
    }
}
